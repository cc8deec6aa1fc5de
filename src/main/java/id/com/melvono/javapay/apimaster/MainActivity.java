/*
 * Logs the app's signature hash and starts the SMS Retriever so that an incoming verification
 * message can be caught. startSMSListener registers an SMSReceiver for SMS_RETRIEVED_ACTION with
 * this activity as its listener, then starts the retriever client. The listener callbacks only
 * show toasts. The receiver is unregistered once an OTP arrives or when the activity is destroyed,
 * and a null smsReceiver field marks that it is already gone.
 */
package id.com.melvono.javapay.apimaster;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class MainActivity extends AppCompatActivity implements SMSReceiver.OTPReceiveListener {

    public static final String TAG = "MainActivity";
    private SMSReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        // SMS Retriever delivers a message to this app only if the message carries this hash;
        // get(0) assumes at least one signature.
        Log.i(TAG, "HashKey: " + (String) appSignatureHashHelper.getAppSignatures().get(0));

        startSMSListener();
    }

    private void startSMSListener() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            // Passing SEND_PERMISSION limits delivery to broadcasters that hold that permission.
            this.registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            Task<Void> task = client.startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Fail to start API
                }
            });
        } catch (Exception e) {
            // Any setup failure is only printed, which leaves the activity running without OTP
            // delivery.
            e.printStackTrace();
        }
    }

    @Override
    public void onOTPReceived(String otp) {
        showToast("OTP Received: " + otp);
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            // Clearing the field stops onDestroy from unregistering the same receiver a second
            // time, which Android rejects with an exception.
            smsReceiver = null;
        }
    }

    @Override
    public void onOTPTimeOut() {
        showToast("OTP Time out");
    }

    @Override
    public void onOTPReceivedError(String error) {
        showToast(error);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
