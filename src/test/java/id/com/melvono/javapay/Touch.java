package id.com.melvono.javapay;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * What a user's finger and eyes do on the app's screens (tap a list row by its text, answer a
 * dialog, read a list), and what a WebView would load from the stand-in.
 */
public final class Touch {
    private Touch() {
    }

    /** Scrolls the list to the first row with a line equal to the text and taps it. */
    public static void row(AppHost host, RecyclerView list, String text) {
        host.waitUntil("a row \"" + text + "\"", 30, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = shown(host, list, i);
            if (row != null && Arrays.asList(texts(row).split("\n")).contains(text)) {
                row.performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"; on screen: " + host.describe());
    }

    /** The texts of every row of the list, each row's texts joined by a space. */
    public static List<String> rows(AppHost host, RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = shown(host, list, i);
            rows.add(row == null ? "" : texts(row).trim().replace('\n', ' '));
        }
        return rows;
    }

    private static View shown(AppHost host, RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.step();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Waits for a showing dialog whose texts contain the words, and returns it. */
    public static Dialog dialog(AppHost host, String words, int seconds) {
        host.waitUntil("a dialog with \"" + words + "\"", seconds, () -> host.dialog() != null && texts(host.dialog().getWindow().getDecorView()).contains(words));
        return host.dialog();
    }

    /** Presses a dialog button: android.R.id.button1 (positive) or button2 (negative). */
    public static void press(AppHost host, Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        host.step();
    }

    /** Types into the dialog's input field and presses its positive button. */
    public static void answer(AppHost host, Dialog dialog, String text) {
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        press(host, dialog, android.R.id.button1);
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** GETs a stand-in page as the app's WebView would load it. */
    public static String page(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("stand-in page failed: " + url, e);
        }
    }

    /** A number of the seeded agent's state in the stand-in: saldo, poin, koin... */
    public static long agent(String key) {
        try {
            return new JSONObject(Standin.admin("agent", "kode", AppHost.KODE)).getLong(key);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Today's transaction of the seeded agent to a destination, as the stand-in lists it (get_json_trx), or null. */
    public static JSONObject trx(String tujuan) {
        try {
            org.json.JSONArray all = new JSONObject(page("https://reports.example/android/get_json_trx?kd=" + AppHost.KODE)).getJSONArray("trx");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("tujuan").equals(tujuan)) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
