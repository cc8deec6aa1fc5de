// Stand-in for the app's backend: a small HTTP/1.1 server on plain server sockets (HTTPS on :443 with
// the stand-in's keystore, HTTP on :80). The request target is taken whole, up to the last " HTTP/1.x",
// because the app puts raw Base64 and spaces into its query strings; values are not form-decoded.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

final class Http {
    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    /** One request: path, the query as the app wrote it, and the form body. */
    static final class Req {
        String method = "GET", target = "/", path = "/", host = "", body = "";
        final Map<String, String> q = new LinkedHashMap<>();
        final Map<String, String> raw = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();

        /** A query value with the app's own escapes undone ("%20", or a bare "%" standing for a space),
         *  "+" kept as it is; else the same form field. */
        String p(String name) {
            String v = q.get(name);
            if (v == null) v = form.get(name);
            return v == null ? "" : v.trim();
        }

        /** A value of one of the stand-in's own HTML forms (standard form encoding). */
        String std(String name) {
            String v = raw.get(name);
            if (v == null) return form.getOrDefault(name, "").trim();
            try {
                return URLDecoder.decode(v, "UTF-8").trim();
            } catch (Exception e) {
                return v.trim();
            }
        }

        /** A field that the app encrypted with AESUtils. */
        String aes(String name) {
            String v = q.containsKey(name) ? q.get(name) : form.get(name);
            return Util.decrypt(v);
        }

        /** The agent code of the usual page query kode=...&imei=... */
        String kode() {
            String k = p("kode");
            if (k.isEmpty()) k = p("kd");
            if (k.isEmpty()) k = p("k");
            return k.toUpperCase(Locale.ROOT);
        }

        String base() {
            return "https://" + (host.isEmpty() ? "reports.example" : host) + "/android/";
        }
    }

    static final class Reply {
        int status = 200;
        String type = "text/plain";
        byte[] body = new byte[0];
        String location;
    }

    static Reply json(Object o) {
        String s = o instanceof JSONArray ? ((JSONArray) o).toString() : ((JSONObject) o).toString();
        // plugin.getURL callers refuse any reply that contains the letters "css"
        return text(s.replace("css", "c\\u0073s"), "application/json");
    }

    static Reply html(String s) {
        return text(s, "text/html");
    }

    static Reply text(String s, String type) {
        Reply r = new Reply();
        r.type = type;
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply redirect(String url) {
        Reply r = text("", "text/plain");
        r.status = 302;
        r.location = url;
        return r;
    }

    static Reply status(int code, String msg) {
        Reply r = text(msg, "text/plain");
        r.status = code;
        return r;
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http");
        t.setDaemon(true);
        return t;
    });

    /** Routes by the last path segment, so /android/x, /android//x and /jpm/x.php all reach "x"/"x.php". */
    void route(String name, Handler h) {
        routes.put(name, h);
    }

    /** Routes every path under a prefix such as "/standin/". */
    void prefix(String p, Handler h) {
        prefixes.put(p, h);
    }

    void start(String ip, int port, SSLContext tls) throws IOException {
        InetAddress addr = InetAddress.getByName(ip);
        ServerSocket ss = tls == null ? new ServerSocket(port, 100, addr)
                : tls.getServerSocketFactory().createServerSocket(port, 100, addr);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!ss.isClosed()) Main.log("accept: " + e);
                }
            }
        }, "listen-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            Req r = read(in);
            if (r == null) return;
            Reply rep;
            try {
                rep = dispatch(r);
            } catch (Exception e) {
                Main.log("error " + r.target + ": " + e);
                rep = status(500, "error: " + e.getMessage());
            }
            Main.log(r.method + " " + r.host + r.target.replace("\n", "\\n") + " -> " + rep.status);
            write(s.getOutputStream(), rep);
        } catch (Exception e) {
            // client went away or TLS failed
        }
    }

    private Reply dispatch(Req r) throws Exception {
        for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
            if (r.path.startsWith(e.getKey())) return e.getValue().handle(r);
        }
        String p = r.path;
        while (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        String name = p.substring(p.lastIndexOf('/') + 1);
        Handler h = routes.get(name);
        if (h == null) return status(404, "not found: " + r.path);
        synchronized (State.class) {
            return h.handle(r);
        }
    }

    private static Req read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, n = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
            if (n > 256 * 1024) return null;
        }
        if (n == 0) return null;
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int eol = text.indexOf("\r\n");
        String line = eol < 0 ? text : text.substring(0, eol);
        Req r = new Req();
        int sp = line.indexOf(' ');
        int ver = line.lastIndexOf(" HTTP/");
        if (sp < 0 || ver <= sp) return null;
        r.method = line.substring(0, sp);
        r.target = new String(line.substring(sp + 1, ver).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String h : text.substring(eol < 0 ? text.length() : eol + 2).split("\r\n")) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        r.host = r.headers.getOrDefault("host", "").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        int len = (int) Util.num(r.headers.getOrDefault("content-length", "0"));
        if (len > 0) {
            byte[] body = in.readNBytes(Math.min(len, 4 * 1024 * 1024));
            r.body = new String(body, StandardCharsets.UTF_8);
        }
        int qm = r.target.indexOf('?');
        r.path = qm < 0 ? r.target : r.target.substring(0, qm);
        if (qm >= 0) {
            for (String part : r.target.substring(qm + 1).split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                if (k.isEmpty() || r.q.containsKey(k)) continue;
                r.raw.put(k, eq < 0 ? "" : part.substring(eq + 1));
                r.q.put(k, appDecode(r.raw.get(k)));
            }
        }
        String ct = r.headers.getOrDefault("content-type", "");
        if (!r.body.isEmpty() && (ct.isEmpty() || ct.contains("x-www-form-urlencoded"))) {
            for (String part : r.body.split("&")) {
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                try {
                    r.form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                } catch (IllegalArgumentException e) {
                    r.form.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
        }
        return r;
    }

    /** Undoes only what the app itself escapes: "%XX" of a printable character (Splash and Validasi
     *  write "%20"); a "%" left over stands for a space (History and ListPengirim write spaces as "%"). */
    static String appDecode(String v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '%') {
                if (i + 2 < v.length() && isHex(v.charAt(i + 1)) && isHex(v.charAt(i + 2))) {
                    int ch = Integer.parseInt(v.substring(i + 1, i + 3), 16);
                    if (ch >= 0x20 && ch < 0x7f) {
                        b.append((char) ch);
                        i += 2;
                        continue;
                    }
                }
                b.append(' ');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void write(OutputStream out, Reply r) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 302 ? " Found" : " Error") + "\r\n");
        h.append("Content-Type: ").append(r.type).append(r.type.startsWith("text/") || r.type.contains("json") ? "; charset=utf-8" : "").append("\r\n");
        if (r.location != null) h.append("Location: ").append(r.location).append("\r\n");
        h.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }
}
