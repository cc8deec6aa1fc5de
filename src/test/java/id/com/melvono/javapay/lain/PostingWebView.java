package id.com.melvono.javapay.lain;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, which also keeps what the app POSTs (WebView.postUrl), so that the test
 * can send the same request to the stand-in, as the phone's WebView would.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    byte[] posted;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url);
        posted = postData;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        posted = null;
    }

    /** The page the request ended on, after the server's redirects. */
    void arrive(String url) {
        byte[] keep = posted;
        super.loadUrl(url);
        posted = keep;
    }
}
