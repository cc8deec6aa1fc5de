// Stand-in for the Google Mobile Ads SDK (not usable from any registry here): loads no ad and reports every load as failed.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
