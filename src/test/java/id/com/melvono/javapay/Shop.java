package id.com.melvono.javapay;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import id.com.melvono.javapay.Setting.CaptureActivityPortrait;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.json.JSONObject;

/** What a user does on the shop screens (grid tiles, product rows, dialogs), for the shop tests. */
public final class Shop {
    private Shop() {
    }

    /** Taps the row of a list whose texts include the given one (once the list shows it). */
    public static void tap(AppHost host, Activity screen, int list, String text) {
        host.waitUntil("a row \"" + text + "\"", 20, () -> row(screen.findViewById(list), text) != null);
        row(screen.findViewById(list), text).performClick();
        host.step();
    }

    private static View row(RecyclerView rv, String text) {
        if (rv == null || rv.getAdapter() == null) {
            return null;
        }
        rv.requestLayout();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (has(rv.getChildAt(i), text)) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of all rows of a list, one line each. */
    public static String rows(Activity screen, int list) {
        RecyclerView rv = screen.findViewById(list);
        row(rv, "\u0000");
        StringBuilder out = new StringBuilder();
        texts(rv, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The message of the dialog showing now, waiting for one whose message holds the text. */
    public static String message(AppHost host, String part) {
        host.waitUntil("a dialog with \"" + part + "\"", 40, () -> {
            Dialog d = host.dialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(part);
        });
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (android.R.id.button1 positive, button2 negative) of the dialog showing now. */
    public static void press(AppHost host, int button) {
        host.dialog().findViewById(button).performClick();
        host.step();
    }

    /** Types into the input dialog showing now (waiting for one with that message) and presses its positive button. */
    public static void answer(AppHost host, String message, String text) {
        message(host, message);
        Dialog d = host.dialog();
        EditText input = find(d.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        press(host, android.R.id.button1);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the system's fingerprint prompt: a known finger, or the prompt's "PIN Manual" button. */
    public static void fingerprint(AppHost host, boolean known) {
        host.waitUntil("the fingerprint prompt", 20, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (known) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "PIN Manual");
        }
        host.step();
    }

    /** Presses buy on a confirmation screen once it is enabled, and answers the fingerprint prompt with "PIN Manual" and the PIN. */
    public static void buyWithPin(AppHost host, Activity screen, int button, String pin) {
        host.waitUntil("the buy button", 20, () -> screen.findViewById(button).isEnabled());
        screen.findViewById(button).performClick();
        fingerprint(host, false);
        answer(host, "MASUKKAN PIN", pin);
    }

    /** Answers the contacts app the screen opened for a pick with a contact holding that number. */
    public static void pickContact(AppHost host, Activity screen, String number) {
        host.waitUntil("the contacts app", 10, () -> !host.outside.isEmpty()
                && Intent.ACTION_PICK.equals(host.outside.get(host.outside.size() - 1).getAction()));
        Intent pick = host.outside.remove(host.outside.size() - 1);
        MatrixCursor row = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        row.addRow(new Object[] {number});
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return row; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        host.step();
    }

    /** Answers the barcode scanner the screen opened with a scanned text; the scanner closes. */
    public static void scan(AppHost host, Activity screen, String contents) {
        host.waitUntil("the scanner", 10, () -> host.current() instanceof CaptureActivityPortrait);
        Activity scanner = host.current();
        shadowOf(screen).receiveResult(scanner.getIntent(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        scanner.finish();
        host.step();
    }

    /** Waits for the History screen the app opens after an order, showing the order's destination. */
    public static void inHistory(AppHost host, String tujuan) {
        host.waitFor(History.class, 40);
        host.waitUntil("the order to " + tujuan + " in History", 20, () -> host.describe().contains(tujuan));
    }

    /** A number no other test in this stand-in run uses. */
    public static String number(String prefix) {
        return prefix + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** GETs a path of the app's backend API (https://reports.example/android/<path>) from the stand-in. */
    public static String api(String path) {
        try (InputStream in = new URL("https://reports.example/android/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The agent's balance in the stand-in. */
    public static long saldo() {
        return agent().optLong("saldo");
    }

    /** The agent's state in the stand-in (balance, transactions...). */
    public static JSONObject agent() {
        try {
            return new JSONObject(Standin.admin("agent", "kode", AppHost.KODE));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
