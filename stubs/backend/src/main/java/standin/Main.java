// Stand-in for the app's backend: starts the HTTPS/HTTP server and the order center on $STANDIN_IP
// (started and stopped by stubs/standin, which also runs prosody).
package standin;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "timer");
        t.setDaemon(true);
        return t;
    });
    static String run, ip;

    static synchronized void log(String s) {
        System.out.println(LocalTime.now().withNano(0) + " " + s);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        ip = System.getenv().getOrDefault("STANDIN_IP", "127.0.0.1");
        run = System.getProperty("standin.run", "stubs/.run");
        State.load(Path.of(System.getProperty("standin.seed", "stubs/backend/seed.json")));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(run + "/keystore.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Http http = new Http();
        LoginApi.register(http);
        HomeApi.register(http);
        ShopApi.register(http);
        BillApi.register(http);
        LainApi.register(http);
        AdminPath.register(http);
        http.start(ip, 443, tls);
        http.start(ip, 80, null);
        log("http ready on " + ip + ":443 and :80");

        Center.start();
        Files.writeString(Path.of(run, "backend.ready"), "ready\n");
        log("stand-in ready");
        Thread.currentThread().join();
    }
}
