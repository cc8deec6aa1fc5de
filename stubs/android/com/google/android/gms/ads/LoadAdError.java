// Stand-in for the Google Mobile Ads SDK (not usable from any registry here): loads no ad and reports every load as failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No ad available (ad stand-in)");
    }
}
