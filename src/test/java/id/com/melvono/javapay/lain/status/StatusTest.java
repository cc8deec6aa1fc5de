/*
 * Checks how the center's status answers become TableLayout rows, with rows() flattening each row
 * to its cells joined by " | ". The first test runs on data reset to today. It passes through the
 * Tcektransaksi, Tcekrekap and Tcekmutasi result screens via their forms, which cek submits after
 * checking that today is preselected. The second test writes an answer directly into Sharedpref
 * and opens the result screens by intent with no request. That way it checks which lines become
 * rows, how a negative amount is split and that an answer is drawn only once.
 */
package id.com.melvono.javapay.lain.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.AdminSteps;

import library.Sharedpref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The center's status answers drawn as tables: Cektransaksi, Cekrekap, Cekmutasi and their result screens. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /** The table's rows, each as its cells joined by " | ". */
    static List<String> rows(Activity screen) {
        TableLayout table = screen.findViewById(R.id.tb_status);
        List<String> rows = new ArrayList<>();
        // Every child must be a TableRow and every cell a TextView, or the casts fail; a
        // three-cell header gives "JAM | KETERANGAN | JUMLAH".
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                b.append(c == 0 ? "" : " | ").append(((TextView) row.getChildAt(c)).getText());
            }
            rows.add(b.toString());
        }
        return rows;
    }

    /** On a request form: today's date is preselected; sends it with the destination, if any. */
    private static <T extends Activity> T cek(AppHost host, Activity form, String tujuan, Class<T> result) {
        Spinner day = form.findViewById(R.id.s_tanggal);
        // The label has the day unpadded and the month padded to two digits: 5 March 2026 reads
        // "5/03/2026".
        assertEquals(LocalDate.now().getDayOfMonth() + "/" + String.format("%02d/%d", LocalDate.now().getMonthValue(), LocalDate.now().getYear()),
                day.getSelectedItem().toString());
        if (tujuan != null) {
            ((EditText) form.findViewById(R.id.et_tujuan)).setText(tujuan);
        }
        form.findViewById(R.id.b_cek).performClick();
        // A null result class means the caller expects a dialog rather than a result screen, so
        // nothing is waited for.
        return result == null ? null : host.waitFor(result, 30);
    }

    @Test
    public void statusRecapAndMutationOfTodayAreDrawnAsTables() {
        AppHost host = new AppHost();
        // the reset dates the seeded transactions from now, so that "today" is the day this test reads
        Standin.admin("reset");
        Home home = host.logIn();
        Tcektransaksi status = AdminSteps.open(host, home, Tcektransaksi.class, "Cek Status Transaksi", null);
        status.findViewById(R.id.b_update).performClick();
        // b_update opens the Cektransaksi form, and submitting it opens a new Tcektransaksi, hence
        // the reassignment.
        status = cek(host, host.waitFor(Cektransaksi.class, 10), null, Tcektransaksi.class);
        List<String> rows = rows(status);
        assertEquals("PRODUK | TUJUAN | HARGA | JAM | STATUS | SN", rows.get(0));
        assertTrue(rows.toString(), rows.contains("X25 | 081999990022 | 25.050 | 09:10 | SUKSES | 5560021934410023"));
        assertTrue(rows.toString(), rows.contains("DN50 | 085699990044 | 50.700 | 10:45 | GAGAL | -"));
        status.findViewById(R.id.b_update).performClick();
        Cektransaksi form = host.waitFor(Cektransaksi.class, 10);
        // Destination "0800" has no transactions, so the answer comes as a dialog and no result
        // screen opens.
        cek(host, form, "0800", null);
        assertTrue(host.waitMessage("TIDAK ADA TRANSAKSI KE 0800", 30).startsWith("TIDAK ADA"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The same form is reused after the dialog is dismissed; filtering on one destination
        // leaves the header plus one row.
        status = cek(host, form, "081999990022", Tcektransaksi.class);
        assertEquals(2, rows(status).size());
        status.finish();

        // Finishing the result screen returns to the Lain menu, which the next AdminSteps.open
        // starts from.
        host.waitFor(id.com.melvono.javapay.lain.Lain.class, 10);
        Tcekrekap rekap = AdminSteps.open(host, home, Tcekrekap.class, "Rekap Transaksi", null);
        rekap.findViewById(R.id.b_update).performClick();
        rekap = cek(host, host.waitFor(Cekrekap.class, 10), null, Tcekrekap.class);
        rows = rows(rekap);
        // Recap rows are status, count and amount; the regexes require a count of at least 1
        // without a leading zero, and SUKSES also has a fourth "(-)" cell.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("GAGAL \\| [1-9]\\d* \\| [\\d.]+")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("SUKSES \\| [1-9]\\d* \\| [\\d.]+ \\| \\(-\\)")));

        // Cekmutasi has no tile here, so it is started directly by intent.
        Cekmutasi mutasi = (Cekmutasi) host.start(new Intent(RuntimeEnvironment.getApplication(), Cekmutasi.class));
        Tcekmutasi table = cek(host, mutasi, null, Tcekmutasi.class);
        rows = rows(table);
        assertEquals("JAM | KETERANGAN | JUMLAH", rows.get(0));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("09:10 | TRX X25.081999990022 #") && r.endsWith(" | -25.050")));
        // The GERMANY locale groups thousands with dots, matching the screen: 1225000 is formatted
        // as "1.225.000".
        assertTrue(rows.toString(), rows.contains("SALDO AKHIR | RP " + String.format(java.util.Locale.GERMANY, "%,d", Standin.saldo())));
        // yesterday (the form offers this month's days only) ends with the seed's S10 of 19:30, before today's
        // seeded 10.950 + 25.050 + 189.000 left the seeded 1.000.000
        if (LocalDate.now().getDayOfMonth() > 1) {
            // Spinner position 0 is day 1, so dayOfMonth − 2 is yesterday: on the 15th, position
            // 13 is the 14th.
            mutasi = (Cekmutasi) host.start(new Intent(RuntimeEnvironment.getApplication(), Cekmutasi.class));
            ((Spinner) mutasi.findViewById(R.id.s_tanggal)).setSelection(LocalDate.now().getDayOfMonth() - 2);
            mutasi.findViewById(R.id.b_cek).performClick();
            rows = rows(host.waitFor(Tcekmutasi.class, 30));
            // 1.000.000 + 10.950 + 25.050 + 189.000 = 1.225.000, yesterday's closing balance.
            assertTrue(rows.toString(), rows.contains("SALDO AKHIR | RP 1.225.000"));
        }
    }

    @Test
    public void tablesTakeTheBarLinesOnlyAndMarkANegativeCell() {
        AppHost host = new AppHost();
        Sharedpref prefs = new Sharedpref(RuntimeEnvironment.getApplication());
        // The header line "REKAP TRANSAKSI" and the trailer "SELESAI" have no bar, so only the two
        // bar lines become rows, and the screen's own header makes three.
        prefs.setMsg("REKAP TRANSAKSI\nTRANSFER|2|-1.000|5.000\nDEPOSIT|1|3.000\nSELESAI");
        prefs.setTemp("3/12/2026");
        // The answer and date are committed before the screen starts, because the screen reads
        // them when it is created.
        prefs.setCommit();
        Tcekrekap rekap = (Tcekrekap) host.start(new Intent(RuntimeEnvironment.getApplication(), Tcekrekap.class));
        assertEquals("3/12/2026", host.text(rekap, R.id.tv_tanggal));
        List<String> rows = rows(rekap);
        assertEquals(3, rows.size());
        // A leading minus is moved out of the amount: "-1.000" becomes the cell "1.000" followed
        // by a "(-)" cell, so four parts give five cells.
        assertEquals("TRANSFER | 2 | 1.000 | (-) | 5.000", rows.get(1));
        assertEquals("DEPOSIT | 1 | 3.000", rows.get(2));
        TableRow row = (TableRow) ((TableLayout) rekap.findViewById(R.id.tb_status)).getChildAt(1);
        // The count cell is centered and the amount cell is right-aligned; masking with the
        // constant ignores the other gravity bits.
        assertEquals(Gravity.CENTER, ((TextView) row.getChildAt(1)).getGravity() & Gravity.CENTER);
        assertEquals(Gravity.RIGHT, ((TextView) row.getChildAt(2)).getGravity() & Gravity.RIGHT);

        prefs.setMsg("MUTASI\n08:00|DEPOSIT|+50.000\ntanpa garis\nSELESAI");
        prefs.setCommit();
        Tcekmutasi mutasi = (Tcekmutasi) host.start(new Intent(RuntimeEnvironment.getApplication(), Tcekmutasi.class));
        // "tanpa garis" has no bar and is dropped; the header is the mutation screen's fixed one,
        // not taken from the answer.
        assertEquals(List.of("JAM | KETERANGAN | JUMLAH", "08:00 | DEPOSIT | +50.000"), rows(mutasi));
        // drawn once: the answer is cleared, a second opening shows no old rows
        Tcektransaksi again = (Tcektransaksi) host.start(new Intent(RuntimeEnvironment.getApplication(), Tcektransaksi.class));
        // Only the header row remains, and the date falls back to "-".
        assertEquals(1, rows(again).size());
        assertEquals("-", host.text(again, R.id.tv_tanggal));
    }
}
