package id.com.melvono.javapay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (its host here) and prints the screen it rests on. Not a test:
 * the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        AppHost host = new AppHost();
        host.launch();
        host.settle(Integer.getInteger("launch.seconds", 15));
        System.out.println("== The app rests on ==\n" + host.describe());
    }
}
