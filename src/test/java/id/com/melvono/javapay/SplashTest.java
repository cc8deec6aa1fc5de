/*
 * With no stored account, starting the app must reach Loginr within 30 seconds, both as is and
 * with the build's radio version set to null.
 */
package id.com.melvono.javapay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import id.com.melvono.javapay.Login.Loginr;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void freshInstallOpensLoginr() {
        AppHost host = new AppHost();
        host.launch();
        host.waitFor(Loginr.class, 30);
    }

    @Test
    public void freshInstallOnATabletWithoutRadioOpensLoginr() {
        AppHost host = new AppHost();
        ShadowBuild.setRadioVersion(null);
        host.launch();
        host.waitFor(Loginr.class, 30);
    }
}
