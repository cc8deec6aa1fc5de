/*
 * Subclass of the barcode scanner's CaptureActivity whose onCreate only defers to the parent.
 */
package id.com.melvono.javapay.Setting;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
