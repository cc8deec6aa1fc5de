package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import id.com.melvono.javapay.lain.Official;
import id.com.melvono.javapay.lain.Tiket;
import id.com.melvono.javapay.poin.ListPoinKoin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void pushIsShownAndItsTapOpensTheScreenOfItsJenis() throws Exception {
        host.logIn();
        Notification shown = push(new RemoteMessage.Builder("javapay@fcm.googleapis.com").addData("jenis", "2")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Javapay").addData("gcm.n.body", "Saldo anda sudah masuk"));
        assertEquals("Javapay", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saldo anda sudah masuk", shown.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens the app (Splash), which hands the jenis to Home, which opens the notifications of Chat
        shown.contentIntent.send();
        Chat chat = host.waitFor(Chat.class, 30);
        assertEquals("2", chat.getIntent().getStringExtra("jns"));
        assertEquals(1, ((TabLayout) chat.findViewById(R.id.tabnya)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.colhis).getVisibility());
    }

    @Test
    public void homeOpensTheScreenEachJenisNames() {
        host.logIn();
        assertEquals(Chat.class.getName() + " 2", opened("2"));
        assertEquals(Chat.class.getName() + " 1", opened("5"));
        assertEquals(ListPoinKoin.class.getName() + " 2", opened("3"));
        assertEquals(Tiket.class.getName() + " 2", opened("4"));
        assertEquals(Official.class.getName() + " 2", opened("6"));
        assertEquals(History.class.getName() + " 2", opened("0"));
        // a notification the system shows while the app is away hands its data to Splash as "jenis"
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        host.start(new Intent(app, Splash.class).putExtra("jenis", "3"));
        host.waitFor(ListPoinKoin.class, 30);
    }

    @Test
    public void notificationOpensWithTheLatestPushAndItsClickAction() throws Exception {
        host.logIn();
        push(new RemoteMessage.Builder("javapay@fcm.googleapis.com").addData("jenis", "3"));
        assertEquals("4", tapped(push(new RemoteMessage.Builder("javapay@fcm.googleapis.com").addData("jenis", "4"))));
        // a push without jenis opens the default screen (History)
        assertEquals("0", tapped(push(new RemoteMessage.Builder("javapay@fcm.googleapis.com").addData("judul", "Info"))));
        // a notification's click action wins over the data's jenis
        assertEquals("6", tapped(push(new RemoteMessage.Builder("javapay@fcm.googleapis.com").addData("jenis", "3")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Javapay").addData("gcm.n.click_action", "6"))));
    }

    /** Hands a message to the app's messaging service, as Firebase does, and returns the notification it shows. */
    private Notification push(RemoteMessage.Builder message) {
        Firebase service = Robolectric.buildService(Firebase.class).create().get();
        service.onMessageReceived(message.build());
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The jenis a tap on the notification hands to Splash. */
    private String tapped(Notification notification) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        notification.contentIntent.send();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        return splash.getStringExtra("notifikasi_android");
    }

    /** Starts Home as Splash does for a notification, and returns the screen it opens with its jns. */
    private String opened(String jenis) {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("notifikasi_android", jenis)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).peekNextStartedActivity());
        return next.getComponent().getClassName() + " " + next.getStringExtra("jns");
    }
}
