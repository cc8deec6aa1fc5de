package id.com.melvono.javapay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.DialogInterface;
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

import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.Login.Inputpassword;
import id.com.melvono.javapay.Login.Inputpin;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Login.Validasi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the app under Robolectric: a phone (it has a radio version and the
 * app is installed signed) that starts the activities and services the app asks for, runs the
 * main looper while the app's worker threads wait on the network, and tears down what the app
 * finishes. Like Android, it creates the content providers the manifest declares when the app's
 * process starts. It also does what a user's eyes and fingers do on the screens: read texts and
 * list rows, tap rows, answer dialogs and the fingerprint prompt.
 */
public final class AppHost {
    /** The agent that stubs/backend/seed.json seeds. */
    public static final String PHONE = "081234500001";
    public static final String PASSWORD = "rahasia123";
    public static final String PIN = "123456";
    public static final String KODE = "JP0001";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The screens that others cover, which are paused and stopped. */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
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

    /** Starts the screen over the current one, which Android pauses and stops while it is covered. */
    public Activity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        ActivityController<? extends Activity> covered = top();
        boolean cover = covered != null && !covered.get().isFinishing();
        if (cover) {
            covered.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (cover) {
            covered.stop();
            stopped.add(covered);
        }
        activities.add(controller);
        return controller.get();
    }

    /**
     * Logs the seeded agent in from the app's start, as a user does: Loginr (phone), Inputpassword
     * (password) when the server asks for it, Validasi when this device is new (the text is sent
     * by WhatsApp through the stand-in's admin path), Inputpin (PIN). Returns Home.
     */
    public Home logIn() {
        return pinToHome(toPin(PHONE, PASSWORD), PHONE, PIN);
    }

    /** Loginr (phone) and, on a device the server doesn't know, Inputpassword; returns Inputpin. */
    public Activity toPin(String phone, String password) {
        launch();
        Activity screen = waitFor(Loginr.class, 30);
        ((EditText) screen.findViewById(R.id.et_nomorhp)).setText(phone);
        screen.findViewById(R.id.b_cari).performClick();
        waitUntil("the password or PIN screen", 30, () -> current() instanceof Inputpassword || current() instanceof Inputpin);
        if (current() instanceof Inputpassword) {
            screen = current();
            ((EditText) screen.findViewById(R.id.et_nomorhp)).setText(password);
            screen.findViewById(R.id.b_cari).performClick();
        }
        return waitFor(Inputpin.class, 30);
    }

    /** Types the PIN, validates the device through Validasi when the server asks, and returns Home. */
    public Home pinToHome(Activity pin, String phone, String code) {
        ((EditText) pin.findViewById(R.id.et_pin)).setText(code);
        pin.findViewById(R.id.b_cari).performClick();
        waitUntil("Home or Validasi", 30, () -> current() instanceof Home || current() instanceof Validasi);
        if (current() instanceof Validasi) {
            Activity validasi = current();
            waitUntil("the validation text", 30, () -> text(validasi, R.id.txt_pesan).startsWith("VALIDASI"));
            Standin.admin("wa", "from", phone, "text", text(validasi, R.id.txt_pesan));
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
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
                activities.remove(controller);
            }
        }
        // The screen beneath a finished top one comes back, as Android restarts and resumes it.
        ActivityController<? extends Activity> beneath = top();
        if (beneath != top && stopped.remove(beneath)) {
            beneath.restart().resume();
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
        return top() == null ? null : top().get();
    }

    /** The newest screen still open, or null. */
    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The dialog the app shows last, if it is still showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts visible on the current screen, and in the showing dialog. */
    public String describe() {
        Activity activity = current();
        Dialog dialog = dialog();
        return (activity == null ? "(none)" : activity.getClass().getName() + "\n" + texts(activity.getWindow().getDecorView()))
                + (dialog == null ? "" : "[dialog]\n" + texts(dialog.getWindow().getDecorView()));
    }

    /** The texts of the visible TextViews of a view and its visible children, a line each. */
    public String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The text of a TextView of the screen. */
    public String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lays the list out with room for all its rows (some screens leave it none on this small phone) and returns a row as drawn, or null. */
    public View shown(RecyclerView list, int position) {
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The row of the list that shows a line equal to the text, or null. */
    public View row(RecyclerView list, String text) {
        return row(list, 0, text);
    }

    /** The row of the list whose TextView of this id (0: any TextView) shows a line equal to the text, or null. */
    public View row(RecyclerView list, int id, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = shown(list, i);
            View label = row == null || id == 0 ? row : row.findViewById(id);
            if (label != null && Arrays.asList(texts(label).split("\n")).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Waits for a row of the list that shows a line equal to the text, and taps it. */
    public void tap(RecyclerView list, String text) {
        waitUntil("a row \"" + text + "\"", 20, () -> row(list, text) != null);
        row(list, text).performClick();
        step();
    }

    /** The texts of every row of the list, each row's texts joined by a space. */
    public List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = shown(list, i);
            rows.add(row == null ? "" : texts(row).trim().replace('\n', ' '));
        }
        return rows;
    }

    /** The message of the showing dialog (a progress dialog aside), or null. */
    public String message() {
        Dialog dialog = dialog();
        TextView message = dialog == null || dialog instanceof ProgressDialog ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog whose message holds the words (any dialog with a message for ""), and returns the message. */
    public String waitMessage(String words, int seconds) {
        waitUntil("a dialog saying \"" + words + "\"", seconds, () -> message() != null && message().contains(words));
        return message();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the showing dialog. */
    public void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        step();
    }

    /** Waits for the input dialog whose message holds the words (the PIN, a price), types the text and presses OK. */
    public void answer(String words, String text) {
        waitMessage(words, 10);
        input(dialog().getWindow().getDecorView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers the app's fingerprint prompt: with a known finger when the PIN is null, else with
     * its "PIN Manual" button and the PIN typed into the app's dialog.
     */
    public void fingerprint(String pin) {
        waitUntil("the fingerprint prompt", 10, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (pin == null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            step();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "PIN Manual");
            answer("MASUKKAN PIN", pin);
        }
    }

    /** Presses a screen's buy button (b_beli) once it is enabled, and answers the fingerprint prompt (see fingerprint). */
    public void buy(Activity screen, String pin) {
        waitUntil("the buy button", 10, () -> screen.findViewById(R.id.b_beli).isEnabled());
        screen.findViewById(R.id.b_beli).performClick();
        fingerprint(pin);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
