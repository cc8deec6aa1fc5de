/*
 * Reads the "pendingintent" string extra from the launching intent into a local variable and sets
 * no layout or other state.
 */
package id.com.melvono.javapay;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Result extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String name=i.getStringExtra("pendingintent");
    }
}
