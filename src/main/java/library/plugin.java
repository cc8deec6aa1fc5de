/*
 * Helpers an Android screen calls for toasts, a progress spinner, dialogs, clipboard copies,
 * Volley form posts, a blocking GET, a two-level JSON reader, device details and a connectivity
 * check. Dialogs never return the user's choice: their button and cancel handlers write it into
 * valueDialog, and the caller reads it later through getValueDialog. The JSON reader keeps state
 * between calls, so setDecode_json must run before setDecode_json2, and each must run before its
 * matching getter. setProgresdialog must run before stopProgresdialog, setprogdialog or
 * getProgresdialogshow, which all use the dialog it stores.
 */
package library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.sdk.R;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plugin {
    /**
     * Holds only the latest spinner; a second setProgresdialog call replaces it, so the earlier
     * one can no longer be dismissed through this instance.
     */
    private ProgressDialog progressDialog;
    private Toast msg;
    private AlertDialog.Builder alertDialog;
    private EditText input;
    /**
     * Shared result slot for every dialog here: "1", "2", "c", a list item, typed text, "-0-" or
     * "". It keeps its old value until a handler overwrites it, so a caller may read a stale
     * answer if it reads before the user acts.
     */
    private String valueDialog,token;
    private Sharedpref sp;
    /**
     * dj holds the parsed top-level object and dj2 one nested object picked from it.
     */
    private JSONObject dj=null,dj2=null,dj3=null,dj4=null,dj3a=null,dj3b=null;
    private ClipboardManager myClipboard;
    private ClipData myClip;
    private NotificationManager notificationManager;
    private Notification notification;

    public void setToast(Context context,String msgP){
        msg=Toast.makeText(context,msgP,Toast.LENGTH_LONG);
        msg.show();
    }

    /**
     * The spinner cannot be cancelled by back or an outside tap, so it stays until
     * stopProgresdialog is called.
     */
    public void setProgresdialog(Context contextP,String titleP,String MessageP){
            progressDialog = new ProgressDialog(contextP, R.style.Theme_AppCompat_Light_Dialog);
            Sprite doubleBounce = new DoubleBounce();
            doubleBounce.setColor(Color.parseColor("#FC4A02"));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(doubleBounce);
            progressDialog.setTitle(titleP);
            progressDialog.setMessage(MessageP);
            progressDialog.show();
    }


    /**
     * Shared by every instance, since it is static.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, made on first use from the application context, so its
     * dispatcher threads are started once and no screen is held by it.
     */
    public static synchronized RequestQueue getRequestQueue(Context contextP) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(contextP.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Sends the array's JSON text as the form field "username". Responses and errors are ignored.
     */
    public void volleyTiket(Context contextP,String urlnye,JSONArray jarray) {
        // The form field "username" carries the whole array as JSON text, e.g. [{"a":1}] is sent
        // as that exact string.
        RequestQueue queue = getRequestQueue(contextP);
        JSONObject jsonBody = new JSONObject();
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlnye,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when Volley builds the body, which it sends form-encoded.
                params.put("username", jarray.toString());
                return params;
            }
        };
        queue.add(postRequest);
    }



    /**
     * Posts one object with kode_reseller, tujuan and kode_produk inside an array, using the same
     * "username" field as volleyTiket; nothing from the response reaches the caller.
     */
    public void volleyPost(Context contextP,String urlnye,String a,String b,String c) {
        RequestQueue queue = getRequestQueue(contextP);
        JSONObject jsonBody = new JSONObject();
        final JSONArray jarray=new JSONArray();
        try {
            // jsonBody.put returns the same object, so all three puts store that one object at
            // index 0 and the array ends with one element holding all three keys, e.g.
            // [{"kode_reseller":"R1","tujuan":"0812","kode_produk":"P5"}].
            jarray.put(0, jsonBody.put("kode_reseller", a));
            jarray.put(0, jsonBody.put("tujuan", b));
            jarray.put(0, jsonBody.put("kode_produk", c));
        }catch (JSONException e){}
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlnye,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                     params.put("username", jarray.toString());
                return params;
            }
        };
        queue.add(postRequest);
    }

    /**
     * Single-button notice that cannot be dismissed without pressing OK, so valueDialog always
     * becomes "1" once it closes.
     */
    public void setDialog(Context contextP,String message){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(contextP, id.com.melvono.javapay.R.style.AlertDialogTheme);
        builder.setIcon(id.com.melvono.javapay.R.drawable.logon);
        builder.setCancelable(false);
        builder.setTitle("Javapay");
        // Each "[]" marker becomes a blank line, e.g. "Done[]Balance 5" shows as "Done", an empty
        // line, then "Balance 5".
        builder.setMessage(message.replace("[]","\n\n"));
        builder.setPositiveButton("OK", (dialog, which) -> {
            setValueDialog("1");
        });
        builder.show();
    }

    /**
     * isCancel is unboxed, so it must not be null. When it is false the dialog only closes through
     * its buttons.
     */
    public void setYesNoDialog(Context contextP,String msg,String yesMSG,String NoMSG,Boolean isCancel){
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(contextP, id.com.melvono.javapay.R.style.AlertDialogTheme);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(id.com.melvono.javapay.R.drawable.logon);
        if(!isCancel) {
            alertDialog.setCancelable(false);
        }
        alertDialog.setPositiveButton(yesMSG, (dialog, which) -> {
            setValueDialog("1");
        });
        alertDialog.setNegativeButton(NoMSG, (dialog, which) -> {
            setValueDialog("2");
        });
        // Back or an outside tap, allowed only when isCancel is true, stores "c" so it can be told
        // apart from the "1" and "2" buttons.
        alertDialog.setOnCancelListener(dialog -> {
            setValueDialog("c");
        });
        alertDialog.show();
    }

    /**
     * Stores the tapped item's own text, not its index, so two equal entries cannot be told apart
     * afterwards.
     */
    public void setListDialog(Context contextP,String[] data){
        alertDialog = new AlertDialog.Builder(contextP);
        alertDialog
                .setItems(data, (dialog, which) -> {
                    setValueDialog(data[which]);
                });
        alertDialog.setOnCancelListener(dialog -> {
            setValueDialog("c");
        });
        alertDialog.show();

    }

    /**
     * Input is capped at 10 characters. OK stores the text, or "-0-" when it is empty, and "Batal"
     * stores "", so an empty string means the user cancelled.
     */
    public void setInputDialog2(Context contextP,String msg,String yesMSG, Boolean isPassword, Boolean isNumeric) {
        alertDialog = new AlertDialog.Builder(contextP);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        input = new EditText(contextP);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if(isPassword) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if(isNumeric) {
            // Replaces the text class set just above, so numeric mode takes digits only.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        input.requestFocus();
        alertDialog.setView(input);
        alertDialog.setPositiveButton(yesMSG, (dialog, which) -> {
            String quickpiss;
            quickpiss =input.getEditableText().toString();
            // The "-0-" marker keeps an empty confirmation distinct from the "" that "Batal"
            // stores.
            if(quickpiss.equals("")){quickpiss ="-0-";}
            setValueDialog(quickpiss);
        });
        alertDialog.setNegativeButton("Batal", (dialog, which) -> {
            setValueDialog("");
        });
        final AlertDialog alert = alertDialog.create();
        // Throws if the dialog has no window yet, before the soft-input mode is set on it.
        Objects.requireNonNull(alert.getWindow());
        // Asks for the keyboard to open as soon as the dialog shows.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Same as setInputDialog2 but without a cancel button; as it is also not cancelable, the only
     * way out is the confirm button, so the result is the text or "-0-".
     */
    public void setInputDialog(Context contextP,String msg,String yesMSG, Boolean isPassword, Boolean isNumeric) {
        alertDialog = new AlertDialog.Builder(contextP);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        input = new EditText(contextP);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if(isPassword) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if(isNumeric) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        input.requestFocus();
        alertDialog.setView(input);
        alertDialog.setPositiveButton(yesMSG, (dialog, which) -> {
            String quickpiss;
            quickpiss =input.getEditableText().toString();
            if(quickpiss.equals("")){quickpiss ="-0-";}
            setValueDialog(quickpiss);
        });



        final AlertDialog alert = alertDialog.create();
        Objects.requireNonNull(alert.getWindow());
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }




    /**
     * Argument order tells this short toast apart from the long one above, and the toast is not
     * kept in a field.
     */
    public void setToast(String msg,Context contextP){
        Toast.makeText(contextP, msg, Toast.LENGTH_SHORT).show();

    }

    /**
     * Needs setProgresdialog to have run, or progressDialog is null.
     */
    public void stopProgresdialog(){
        progressDialog.dismiss();
    }
    public void setprogdialog(String msg){
        progressDialog.setMessage(msg);
    }

    public void setCopy(Context contextP,String teks) {
        myClipboard = (ClipboardManager) contextP.getSystemService(Context.CLIPBOARD_SERVICE);
        myClip = ClipData.newPlainText("text", teks);
        myClipboard.setPrimaryClip(myClip);
    }


    /**
     * Blocks the calling thread for second * 1000 milliseconds, e.g. 3 gives 3000 ms. The product
     * is an int, so values above 2147483 seconds overflow. An interrupt ends the wait early.
     */
    public void setDelay(int second){
        try {
            Thread.sleep(second*1000);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by every dialog handler above; callers may also set it directly, for example to clear
     * an old answer before showing a new dialog.
     */
    public void setValueDialog(String msg){
        valueDialog=msg;
    }
    public String getValueDialog(){
        return valueDialog;
    }

    /**
     * Needs setProgresdialog first, for the same null reason as stopProgresdialog.
     */
    public Boolean getProgresdialogshow(){
        return progressDialog.isShowing();
    }

    /**
     * Blocking network call. Android throws if it runs on the main thread. Both http and https
     * URLs work. Each line is returned with a trailing "\n", and any IOException gives "xxx".
     */
    public String getURL(String url){
        StringBuilder sb= new StringBuilder();
        try {
            URL mUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

                String line;
                // Line breaks are rebuilt as "\n", e.g. a body "a" CRLF "b" becomes "a\nb\n"; an
                // empty body gives "".
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");

                }
            } catch (IOException e) {
                // HttpURLConnection throws IOException from getInputStream for status codes of 400
                // and up, so server errors also end up as "xxx".
                sb= new StringBuilder("xxx");
            }

        return sb.toString();
    }

    /**
     * Bad JSON leaves dj as an empty object, so later getDecode_json calls return "" instead of
     * failing.
     */
    public void setDecode_json(String dataObject) {
        try {
            dj = new JSONObject(dataObject);
        } catch (JSONException ex) {
            dj = new JSONObject();
            ex.printStackTrace();
        }
    }

    /**
     * Needs setDecode_json first, or dj is null. When the key is missing or not an object, dj2
     * keeps its previous value.
     */
    public void setDecode_json2(String dataArray) {
        try {
            dj2 = dj.getJSONObject(dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key gives "". getString also turns numbers and booleans into text, e.g.
     * {"saldo":500} gives "500".
     */
    public String getDecode_json(String data){
        String result = "";
        try {
            result = dj.getString(data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Reads from the object chosen by setDecode_json2. A null dj2 throws NullPointerException,
     * which this catch does not handle.
     */
    public String getDecode_json2(String data){
        String result = "";
        try {
            result = dj2.getString(data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Two result formats: with READ_PHONE_STATE it returns the device identifier or, failing that,
     * Build.SERIAL. Without it, or on any exception, it returns an upper-case UUID string.
     */
    public String getImei(Context contextP) {
        String IMEI;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) contextP.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(contextP,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                IMEI = "";
                // getImei exists from API 26; older releases use getDeviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    IMEI = telephonyManager.getImei();
                } else {
                    IMEI = telephonyManager.getDeviceId();
                }
                // Build.SERIAL is the fallback when the telephony call gives nothing.
                if (IMEI == null || IMEI.isEmpty()) {
                    IMEI = Build.SERIAL;
                }
                return IMEI;
            }
        } catch (Exception e) {
            // Falls through to the ID derived from build properties below
        }
        // Without permission or on failure, derive a stable ID from build properties
        IMEI = "35"
                + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        // May be null, and Objects.hashCode then gives 0.
        String outRIL = Build.getRadioVersion();
        // Each int hash is widened to a long for one half of the UUID, so equal build properties
        // and radio version always give the same 36-character result. Each of the 12 digits is a
        // length mod 10, e.g. a BRAND of length 6 adds "6".
        UUID uuid = new UUID(IMEI.hashCode(), Objects.hashCode(outRIL));
        IMEI = uuid.toString().toUpperCase();
        return IMEI;
    }
    /**
     * Returns true below API 23 or when both permissions are held. Otherwise it starts the request
     * and returns false, and the answer arrives later in the activity's permission callback with
     * request code 4.
     */
    public boolean setIjin(Context contextP, Activity act) {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // A negative check result is PERMISSION_DENIED.
            if (ContextCompat.checkSelfPermission(contextP, Manifest.permission.READ_CONTACTS) < 0 || ContextCompat.checkSelfPermission(contextP, Manifest.permission.READ_PHONE_STATE) < 0) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, 4);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Spaces become hyphens in both parts, e.g. "Maker A" and "Model 5" give "Maker-A-Model-5".
     */
    public String getPhonemodel() {
        return Build.MANUFACTURER.replace(" ","-")+"-"+Build.MODEL.replace(" ","-");
    }

    public String getOperator(Context contextP) {
        TelephonyManager telephonyManager = (TelephonyManager) contextP.getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased so names compare without regard to case.
        return telephonyManager.getNetworkOperatorName().toUpperCase();
    }


    /**
     * A null context or a missing ConnectivityManager gives false.
     */
    public boolean isNetworkAvailable(final Context context) {
        if (context == null) return false;

        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 only the active network's transports count: cellular, Wi-Fi or
                // Ethernet give true, and any other transport or no active network gives false.
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork() );
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR )) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI )) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET )) {
                        return true;
                    }
                }
            } else {
                try {
                    // Older releases rely on the deprecated NetworkInfo; any exception it throws
                    // is swallowed and gives false.
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
