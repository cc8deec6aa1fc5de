package id.com.melvono.javapay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.zxing.client.android.Intents;

import id.com.melvono.javapay.Setting.CaptureActivityPortrait;

import org.robolectric.shadows.ShadowContentResolver;

/** What the phone's other apps do for the shop screens (contacts, scanner), and what the shop tests wait for. */
public final class Shop {
    private Shop() {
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
}
