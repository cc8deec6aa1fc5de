/*
 * Lists info messages fetched from a remote page in a ListView, and a long press copies an entry's
 * text. setInfo shows a progress dialog and fetches the page on a background thread, touching
 * views only through runOnUiThread. On failure it shows a dialog and waits for it to report 1
 * before finishing; on success it fills msg and attaches the adapter.
 */
package id.com.melvono.javapay;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import database.tbHistory;

import java.util.ArrayList;

import library.format;
import library.plugin;
import library.MyXMPP;

public class Info extends Activity {

    private plugin p;
    private format f;
    private tbHistory th;
    private ListView ls_history;
    private MyXMPP ym;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ls_history = findViewById(R.id.ls_history);
        ym=new MyXMPP();
        ym.isLogin();
        f= new format();
        f= new format();
        p = new plugin();
        setInfo();
    }
    /**
     * Filled by the background thread before the adapter is created on the UI thread.
     */
    ArrayList msg = new ArrayList();

    private void setInfo() {
        p.setProgresdialog(this, "", "mohon tunggu..");
        Thread t = new Thread() {
            public void run() {
                String infonya="http://info.host.example/pulsa.php?h=info&k=";
                final String getUrl=p.getURL(infonya);
                // "xxx" marks a failed request
                if (getUrl.equals("xxx")==true){
                    p.stopProgresdialog();
                    p.setValueDialog("-");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            p.setDialog(Info.this, "PERIKASA KONEKSI JARINGAN ANDA");
                        }
                    });
                    // Checks once per delay step until the dialog reports value 1, then finishes
                    // the activity.
                    while (true) {
                        p.setDelay(1);
                        if (p.getValueDialog().equals("1") == true) {
                            finish();
                            break;
                        }
                    }
                }else{
                    p.setDecode_json(getUrl);
                    // The loop reads keys 1 through jk-1, so a jk of 4 yields three entries from
                    // keys 1, 2 and 3, each rendered from the HTML in field n.
                    int jar=Integer.valueOf(p.getDecode_json("jk"));
                    for (int ulang=1; ulang<jar; ulang++){
                        p.setDecode_json2(String.valueOf(ulang));
                        msg.add(ulang-1,Html.fromHtml(p.getDecode_json2("n")));
                    }
                    Info.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayAdapter adapter = new ArrayAdapter<>(Info.this,R.layout.tv_history, msg);
                            ls_history.setAdapter(adapter);
                            addListenerListView();

                        }
                    });
                    p.stopProgresdialog();
                }
            }
        };
        t.start();

    }

    private void addListenerListView() {

        ls_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View data, int pos, long arg3) {
                TextView txt = (TextView) data;
                p.setCopy(Info.this, String.valueOf(txt.getText()));
                p.setToast(getBaseContext(),"Copy");
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }


}
