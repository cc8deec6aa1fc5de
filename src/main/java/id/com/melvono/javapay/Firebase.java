/*
 * Turns each incoming Firebase message into a notification that opens Splash with a
 * notifikasi_android extra. The extra starts as 0, is replaced by the data field jenis when
 * present, and then by the notification's click action when one is set. Title and body come from
 * the notification part and stay empty for data-only messages.
 */
package id.com.melvono.javapay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class Firebase extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title="";
        String body="";
        String notifikasi_android="0";
        try{
            if (remoteMessage.getData().containsKey("jenis")) {
                notifikasi_android = remoteMessage.getData().get("jenis");
            }if (remoteMessage.getNotification() != null) {
                    title = Objects.requireNonNull(remoteMessage.getNotification()).getTitle();
                    body = remoteMessage.getNotification().getBody();
                    System.out.println(remoteMessage.getNotification().getBody());
                // a missing click action keeps the value taken from the data payload
                notifikasi_android = Objects.requireNonNull(remoteMessage.getNotification().getClickAction());
            }
        }catch (Exception e){}

        Intent intent = new Intent(this, Splash.class);
        intent.putExtra("notifikasi_android", notifikasi_android);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android 12 the PendingIntent is marked mutable; older versions use a one-shot
        // intent. Both use request code 0 and update the extras of any matching pending intent.
        PendingIntent pendingIntent = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) ?PendingIntent.getActivity(this,  0, intent,PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT):
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "Default";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are needed from Android 8, so the Default channel is created before each
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "default_notification_channel_id",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }

}
