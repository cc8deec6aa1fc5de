package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import library.Sharedpref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Info, SemuaMenu and Website, which no screen opens: the host starts them from their manifest entries. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void infoListsTheNewsAndCopiesOne() throws Exception {
        JSONObject news = new JSONObject(Standin.get("http://info.host.example/pulsa.php?h=info&k="));
        host.logIn();
        Info info = (Info) host.start(new Intent(app, Info.class));
        ListView list = info.findViewById(R.id.ls_history);
        int count = Integer.parseInt(news.getString("jk")) - 1;
        host.waitUntil("the news", 30, () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        for (int i = 0; i < count; i++) {
            assertEquals(Html.fromHtml(news.getJSONObject(String.valueOf(i + 1)).getString("n")).toString(), list.getAdapter().getItem(i).toString());
        }
        // a long press copies the line
        TextView line = (TextView) list.getAdapter().getView(1, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, line, 1, 1);
        assertEquals(line.getText().toString(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allEmoneyOpensTheChosenProduct() throws Exception {
        JSONArray emoney = new JSONObject(Standin.get("https://app-server.example/android/emoney?kode=" + AppHost.KODE)).getJSONArray("hrg");
        host.logIn();
        SemuaMenu menu = (SemuaMenu) host.start(new Intent(app, SemuaMenu.class));
        assertEquals("EMONEY", host.text(menu, R.id.page_title));
        RecyclerView grid = menu.findViewById(R.id.rv_main);
        host.waitUntil("the products", 30, () -> grid.getAdapter().getItemCount() == emoney.length());
        JSONObject chosen = emoney.getJSONObject(1);
        View tile = host.shown(grid, 1);
        assertEquals(chosen.getString("nama"), ((TextView) tile.findViewById(R.id.tv_kode)).getText().toString());
        tile.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(id.com.melvono.javapay.emoney.Konfirmasi.class.getName(), opened.getComponent().getClassName());
        assertEquals(chosen.getString("nama"), opened.getStringExtra("keterangan"));
        assertEquals(chosen.getString("kode_bayar"), opened.getStringExtra("kode_bayar"));
        assertEquals(chosen.getString("label"), opened.getStringExtra("label"));
    }

    @Test
    public void websiteShowsTheProfileAndReloadsOnAPull() throws Exception {
        host.logIn();
        Website website = (Website) host.start(new Intent(app, Website.class));
        WebView page = website.findViewById(R.id.mybrowser);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(new Sharedpref(app).getBaseUrl() + "profil?kode=" + AppHost.KODE + "&imei="));
        assertTrue(Standin.get(url).contains(Standin.agent().getString("nama")));

        // a pull on the page shown reloads it, and the spinner stops when it has loaded
        SwipeRefreshLayout pull = website.findViewById(R.id.swlayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertNotNull(listener.get(pull));
        WebViewClient before = shadowOf(page).getWebViewClient();
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        host.step();
        assertNotSame(before, shadowOf(page).getWebViewClient());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertFalse(pull.isRefreshing());
    }
}
