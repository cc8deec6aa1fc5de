/*
 * Checks with Robolectric that the history table, opened in a database whose name is set on
 * dbHelper first, returns inserted transactions in order and in their read-back forms, and counts
 * pending orders per destination; each test uses its own database name.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TbHistoryTest {

    @Test
    public void storesAndReadsBackTransactionsInTheAccountsDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        dbHelper.setDb_name("K0001");
        tbHistory history = new tbHistory(context);
        history.open();
        history.insertHistory2("2026-12-16 10:00:00", "S10", "1", "081234567890");
        history.insertHistory2("2026-12-16 10:05:00", "TSEL5", "1", "081298765432");

        history.selectHistoryall();

        // newest first, each as the query string that History sends for it
        assertEquals(Arrays.asList("081298765432", "081234567890"), history.getAlTujuan());
        assertEquals("&kode_produk=TSEL5&tujuan=081298765432&tgl_entri=2026-12-16 10:05:00",
                history.getAlMessage().get(0));
        assertEquals(Arrays.asList("TSEL5", "S10"), history.getAlmsg());
        history.close();
        // The database file takes the name set on dbHelper, K0001 here.
        assertTrue(context.getDatabasePath("K0001").exists());
    }

    @Test
    public void counterCountsOnlyPendingOrdersToTheSameDestination() {
        dbHelper.setDb_name("K0002");
        tbHistory history = new tbHistory(RuntimeEnvironment.getApplication());
        history.open();
        // an order stays pending while its date lies ahead of now
        history.insertHistory("2999-01-01 00:00:00", "S10.081234567890.pin", "1");
        // A duplicate of the row above is counted again, not merged.
        history.insertHistory("2999-01-01 00:00:00", "S10.081234567890.pin", "1");
        history.insertHistory("2000-01-01 00:00:00", "S10.081234567890.pin", "1");
        history.insertHistory("2999-01-01 00:00:00", "S10.081299999999.pin", "1");

        // Both future rows for 081234567890 count; the 2000 row is past and the last row has
        // another destination, so the result is 2.
        assertEquals(2, history.getCounter(".081234567890"));
        // A destination with no rows counts zero.
        assertEquals(0, history.getCounter(".081200000000"));
        history.close();
    }
}
