package id.com.melvono.javapay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import id.com.melvono.javapay.Login.Inputpassword;
import id.com.melvono.javapay.Login.Inputpin;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Login.Validasi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the app under Robolectric, and no more: a phone (it has a radio
 * version and the app is installed signed) that starts the activities and services the app asks
 * for, runs the main looper while the app's worker threads wait on the network, and tears down
 * what the app finishes. Like Android, it creates the content providers the manifest declares
 * when the app's process starts.
 */
public final class AppHost {
    /** The agent that stubs/backend/seed.json seeds. */
    public static final String PHONE = "081234500001";
    public static final String PASSWORD = "rahasia123";
    public static final String PIN = "123456";
    public static final String KODE = "JP0001";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int starts;
    /** Intents for other apps (WhatsApp, SMS, the browser, the dialer...), which this host only records. */
    public final List<Intent> outside = new ArrayList<>();
    private long lastStep = System.currentTimeMillis();

    /** The services the previous host (an earlier test) started. */
    private static final List<ServiceController<? extends Service>> previousServices = new ArrayList<>();

    public AppHost() {
        // A new host is a new process: the services of the previous one run no more.
        for (ServiceController<? extends Service> controller : previousServices) {
            controller.destroy();
        }
        previousServices.clear();
        ShadowBuild.setRadioVersion("M8996-1.0");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("308201a2308201")};
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher entry, as a tap on its icon does. */
    public Activity launch() {
        return start(new Intent(app, Splash.class));
    }

    public Activity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Logs the seeded agent in from the app's start, as a user does: Loginr (phone), Inputpassword
     * (password) when the server asks for it, Validasi when this device is new (the text is sent
     * by WhatsApp through the stand-in's admin path), Inputpin (PIN). Returns Home.
     */
    public Home logIn() {
        launch();
        Activity screen = waitFor(Loginr.class, 30);
        ((EditText) screen.findViewById(R.id.et_nomorhp)).setText(PHONE);
        screen.findViewById(R.id.b_cari).performClick();
        waitUntil("the password or PIN screen", 30, () -> current() instanceof Inputpassword || current() instanceof Inputpin);
        if (current() instanceof Inputpassword) {
            screen = current();
            ((EditText) screen.findViewById(R.id.et_nomorhp)).setText(PASSWORD);
            screen.findViewById(R.id.b_cari).performClick();
            screen = waitFor(Inputpin.class, 30);
        }
        screen = current();
        ((EditText) screen.findViewById(R.id.et_pin)).setText(PIN);
        screen.findViewById(R.id.b_cari).performClick();
        waitUntil("Home or Validasi", 30, () -> current() instanceof Home || current() instanceof Validasi);
        if (current() instanceof Validasi) {
            Activity validasi = current();
            Standin.admin("wa", "from", PHONE, "text", ((EditText) validasi.findViewById(R.id.txt_pesan)).getText().toString());
            waitUntil("the validation", 30, () -> validasi.findViewById(R.id.btnlanjutkan).isShown());
            // Validasi hands the PIN on, and Inputpin sends it at once.
            validasi.findViewById(R.id.btnlanjutkan).performClick();
        }
        return waitFor(Home.class, 30);
    }

    /** Runs the main looper once and does what the app asked the host for meanwhile. */
    public void step() {
        // The looper's clock follows the real one, so that delayed messages come when they are due.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                start(started);
            } else {
                outside.add(started);
            }
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) classOf(started);
            // Like Android, a service that runs already gets the new start, not a second instance.
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> controller : services) {
                running = type.isInstance(controller.get()) ? controller : running;
            }
            if (running != null) {
                running.withIntent(started).startCommand(0, ++starts);
                continue;
            }
            services.add(Robolectric.buildService(type, started).create().startCommand(0, ++starts));
            previousServices.add(services.get(services.size() - 1));
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds; fails after the given seconds. */
    public void waitUntil(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; on screen: " + describe());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until an activity of the given type is the newest one still open, and returns it. */
    public <T extends Activity> T waitFor(Class<T> type, int seconds) {
        waitUntil(type.getSimpleName(), seconds, () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Steps for the given seconds and reports the screen the app rests on. */
    public void settle(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The dialog the app shows last, if it is still showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts visible on the current screen, and in the showing dialog. */
    public String describe() {
        Activity activity = current();
        StringBuilder text = new StringBuilder(activity == null ? "(none)" : activity.getClass().getName());
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), text);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("\n[dialog]");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
