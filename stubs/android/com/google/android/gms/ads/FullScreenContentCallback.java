// Stand-in for the Google Mobile Ads SDK (not usable from any registry here): loads no ad and reports every load as failed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdDismissedFullScreenContent() {}
}
