/*
 * Tests Home after host.logIn: the balance, commission, points and name it shows, and the screen
 * each grid tile, navigation item, menu action and banner asks for. A further test covers the menu
 * kept in tb_menu and refetched by date. Others cover the forced PIN and password change and the
 * logout. Most taps are checked through the shadow application's queue of started intents: next()
 * takes them off in order, so each check must read the intent its own tap produced. The screens a
 * test waits for are opened through the host instead.
 */
package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import database.dbHelper;

import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Login.UpdatePassword;
import id.com.melvono.javapay.Setting.GantiPin;
import id.com.melvono.javapay.Setting.Setting;

import java.util.LinkedHashMap;
import java.util.Map;

import library.Sharedpref;
import library.format;
import library.sessionXMPP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * This is the same application whose Sharedpref, database and started-activity queue every
     * test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /** The screen each grid tag opens (library/RecyclerViewAdaptermenuhome). */
    private static final Map<String, Class<?>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("gsm", id.com.melvono.javapay.pulsa.Gsm.class);
        SCREENS.put("inet", id.com.melvono.javapay.paketinet.Inet.class);
        SCREENS.put("payment", id.com.melvono.javapay.payment.Payment.class);
        SCREENS.put("game", id.com.melvono.javapay.game.Payment.class);
        SCREENS.put("pdam", id.com.melvono.javapay.pdam.Payment.class);
        SCREENS.put("emoney", id.com.melvono.javapay.emoney.Payment.class);
        SCREENS.put("denom", id.com.melvono.javapay.denom.Payment.class);
        SCREENS.put("voucher", id.com.melvono.javapay.vcr.Payment.class);
        SCREENS.put("struk", Struk.class);
        SCREENS.put("daftarharga", Daftar_harga.class);
        SCREENS.put("admin", id.com.melvono.javapay.lain.Lain.class);
        SCREENS.put("train", id.com.melvono.javapay.train.Train.class);
    }

    @Test
    public void homeShowsTheAccountAndOpensItsScreens() throws Exception {
        JSONObject agent = Standin.agent();
        Home home = host.logIn();
        format money = new format();
        // The expected text is built with the same library.format the screen is compared against,
        // so the test does not hard-code any grouping of digits.
        String saldo = "Rp " + money.getMoneyformat(agent.getString("saldo"));
        host.waitUntil("the balance " + saldo, 30, () -> host.text(home, R.id.txtsaldojp).equals(saldo));
        assertEquals("Rp " + money.getMoneyformat(agent.getString("komisi")), host.text(home, R.id.txtkomisi));
        assertEquals("MyPoints " + money.getMoneyformat(agent.getString("poin")), host.text(home, R.id.catatsaldo));
        assertEquals(agent.getString("nama"), host.text(home, R.id.jdl2));

        // the grid holds the server's menu, and each tile opens the screen its tag names
        JSONArray menu = new JSONObject(Standin.get(new Sharedpref(app).getBaseUrl() + "x_menu?kode=" + AppHost.KODE)).getJSONArray("menu");
        RecyclerView grid = home.findViewById(R.id.rv_main);
        // The adapter must hold every server item before tapping by index. Otherwise a position
        // could have no tile yet.
        host.waitUntil("the menu grid", 30, () -> grid.getAdapter().getItemCount() == menu.length());
        for (int i = 0; i < menu.length(); i++) {
            JSONObject item = menu.getJSONObject(i);
            // Each tap's intent is taken off the queue here, so the next iteration reads only its
            // own tile's intent.
            Intent opened = tap(grid, i);
            assertEquals(item.getString("nama"), opened.getStringExtra("keterangan"));
            assertEquals(SCREENS.get(item.getString("sa")).getName(), opened.getComponent().getClassName());
            assertEquals(item.getString("sa"), opened.getStringExtra("sa"));
        }

        // the navigation: History, Profil, the points, the settings menu and Chat
        BottomNavigationView nav = home.findViewById(R.id.btm_nav);
        // Each selection queues one started intent, which next() pops right away so the following
        // check sees the next screen.
        nav.setSelectedItemId(R.id.nav_histori);
        assertEquals(History.class.getName(), next().getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_profile);
        assertEquals(Profil.class.getName(), next().getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_poin);
        assertEquals(id.com.melvono.javapay.poin.TukarPoints.class.getName(), next().getComponent().getClassName());
        // The shadow activity calls the options-menu handler as if the item were chosen.
        shadowOf(home).clickMenuItem(R.id.action_setting);
        assertEquals(Setting.class.getName(), next().getComponent().getClassName());
        home.findViewById(R.id.iv_icon).performClick();
        assertEquals(Chat.class.getName(), next().getComponent().getClassName());

        // a banner of the hot-sale slider opens Promo
        JSONArray banners = new JSONObject(Standin.get(new Sharedpref(app).getBaseUrl() + "hotsale?kode=" + AppHost.KODE)).getJSONArray("hrg");
        ViewPager slider = home.findViewById(R.id.viewPager);
        // The adapter is set only after the banners load, so the count is checked only once it is
        // non-null.
        host.waitUntil("the banners", 30, () -> slider.getAdapter() != null && slider.getAdapter().getCount() == banners.length());
        host.waitUntil("a banner page", 10, () -> slider.findViewById(R.id.imageView) != null);
        slider.findViewById(R.id.imageView).performClick();
        Promo promo = host.waitFor(Promo.class, 10);
        // The JSON text is compared after turning every "\/" back into "/", so the intent's url
        // can match character for character inside its quotes.
        assertTrue(banners.toString().replace("\\/", "/").contains("\"" + promo.getIntent().getStringExtra("url") + "\""));
    }

    @Test
    public void menuIsKeptForTheDayItWasFetched() throws Exception {
        Home home = host.logIn();
        RecyclerView grid = home.findViewById(R.id.rv_main);
        host.waitUntil("the menu grid", 30, () -> grid.getAdapter().getItemCount() > 0);
        int tiles = grid.getAdapter().getItemCount();

        // fetched today: the next start shows the kept rows (here one renamed), not the server's
        SQLiteDatabase db = new dbHelper(app).getWritableDatabase();
        // Stamping the rows with the current time makes them count as fetched today. If the server
        // were read again, the renamed gsm tile would lose "Pulsa Kemarin".
        db.execSQL("UPDATE tb_menu SET deskripsi = 'Pulsa Kemarin', tgl_entri = datetime('now') WHERE sa = 'gsm'");
        Home again = restart(home);
        assertTrue(host.describe(), host.rows(again.findViewById(R.id.rv_main)).contains("Pulsa Kemarin"));
        // The same count shows that the grid came from the kept rows without dropping or doubling
        // any.
        assertEquals(tiles, host.rows(again.findViewById(R.id.rv_main)).size());

        // fetched yesterday: the next start fetches the menu again and keeps it with today's date
        db.execSQL("UPDATE tb_menu SET tgl_entri = datetime('now', '-1 day')");
        // With every row one day old, date(tgl_entri) no longer equals date('now'), which is what
        // makes this start refetch.
        Home third = restart(again);
        assertFalse(host.rows(third.findViewById(R.id.rv_main)).contains("Pulsa Kemarin"));
        assertTrue(host.rows(third.findViewById(R.id.rv_main)).contains("Pulsa"));
        // Counting today's rows after the refetch shows one fresh row per tile. For example, 12
        // tiles must give 12 rows dated today.
        android.database.Cursor today = db.rawQuery("SELECT COUNT(*) FROM tb_menu WHERE date(tgl_entri) = date('now')", null);
        today.moveToFirst();
        assertEquals(tiles, today.getInt(0));
        today.close();
    }

    @Test
    public void homeAsksForTheStandardPasswordAndTheResetPinToBeChanged() {
        host.logIn();
        // a member's first password (JM8...) and a PIN that equals the reset code (LupaPin's OTP)
        Sharedpref prefs = new Sharedpref(app);
        prefs.setPassword("JM81234");
        prefs.setOTP(AppHost.PIN);
        prefs.setCommit();
        host.launch();
        GantiPin gantiPin = host.waitFor(GantiPin.class, 30);
        assertEquals("0", gantiPin.getIntent().getStringExtra("id"));
        EditText oldPin = gantiPin.findViewById(R.id.et_pinlama);
        assertEquals(AppHost.PIN, oldPin.getText().toString());
        assertFalse(oldPin.isEnabled());

        // The standard-password message is shown over GantiPin. Its positive button leads on to
        // UpdatePassword.
        assertEquals(host.describe(), "Password masih standart, anda akan di arahkan ke ganti password", host.message());
        host.press(DialogInterface.BUTTON_POSITIVE);
        UpdatePassword update = host.waitFor(UpdatePassword.class, 10);
        assertEquals("0", update.getIntent().getStringExtra("id"));
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLogin() {
        Home home = host.logIn();
        // the background session has logged in (Services), as it does once Home opens
        host.waitUntil("the background login", 30, () -> new Sharedpref(app).getKonekjb());
        host.settle(1);
        host.waitUntil("the session", 30, () -> sessionXMPP.getConnection().isAuthenticated());
        shadowOf(home).clickMenuItem(R.id.action_keluar);
        assertEquals("Anda ingin Logout?", host.message());
        host.press(DialogInterface.BUTTON_POSITIVE);
        // This is checked straight after the press, so the logout button's handler ends the
        // session before returning.
        assertFalse(sessionXMPP.getConnection().isAuthenticated());
        host.waitFor(Loginr.class, 30);
        assertTrue(home.isFinishing());
        Sharedpref prefs = new Sharedpref(app);
        assertFalse(prefs.getKeeplogin());
        // The username, password and PIN are reset to empty strings, not null.
        assertEquals("", prefs.getUsername());
        assertEquals("", prefs.getPassword());
        assertEquals("", prefs.getPin());
    }

    /** Starts the app again, as its icon does, and returns the new Home once its grid is filled. */
    private Home restart(Home old) {
        host.launch();
        // The old Home may still be current at first, so the wait needs a different Home instance.
        host.waitUntil("a new Home", 30, () -> host.current() instanceof Home && host.current() != old);
        Home home = (Home) host.current();
        RecyclerView grid = home.findViewById(R.id.rv_main);
        host.waitUntil("the menu grid", 30, () -> grid.getAdapter().getItemCount() > 0);
        return home;
    }

    /** Taps a grid tile and returns the screen it asks for, which is left unopened. */
    private Intent tap(RecyclerView grid, int position) {
        host.shown(grid, position).performClick();
        return next();
    }

    private Intent next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A tap that started nothing fails here with a clear assertion instead of a later
        // NullPointerException.
        assertNotNull(intent);
        return intent;
    }
}
