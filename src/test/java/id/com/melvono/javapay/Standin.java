package id.com.melvono.javapay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in's admin path (stubs/backend, README "Backend stand-in"), with which a test plays
 * the phone, WhatsApp and the cashier.
 */
public final class Standin {
    private Standin() {
    }

    /** GETs an address of the stand-in as a WebView or browser would, and returns the body. */
    public static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("stand-in call failed: " + url, e);
        }
    }

    /** GETs https://backend.example/standin/<op>?<name>=<value>&... and returns the body. */
    public static String admin(String op, String... nameValues) {
        StringBuilder url = new StringBuilder("https://backend.example/standin/").append(op);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("stand-in admin call failed: " + url, e);
        }
    }
}
