// Stand-in for the app's backend: home, settings and information pages (menu grid, balance, banners,
// static pages, profile, promotions, customer-service chat, notifications, info list, icons).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Http.Reply;
import standin.Http.Req;
import standin.State.Agent;

final class HomeApi {
    private HomeApi() {}

    static void register(Http h) {
        h.route("x_menu", r -> Http.json(LoginApi.o("menu", State.seed.getJSONArray("menu"))));
        h.route("get_saldo", HomeApi::saldo);
        h.route("hotsale", r -> Http.json(State.seed.getJSONObject("hotsale")));
        h.route("get_page_android", HomeApi::page);
        h.route("profil", HomeApi::profil);
        h.route("promo", HomeApi::promo);
        h.route("chat", HomeApi::chat);
        h.route("cek_balasan", HomeApi::cekBalasan);
        h.route("notification", HomeApi::notification);
        h.route("pulsa.php", HomeApi::pulsaPhp);
        h.route("centerandroid", r -> Http.json(new JSONArray().put(LoginApi.o("center", Center.USER.toUpperCase(Locale.ROOT)))));
        h.route("listpengirim", HomeApi::pengirim);
        h.prefix("/img/", HomeApi::image);
    }

    static Agent agent(Req r) {
        Agent a = State.S.agent(r.kode());
        if (a == null) a = State.S.agent(r.p("kd"));
        return a;
    }

    static Reply noAgent(String title) {
        return Http.html(Util.html(title, "<p>Akun tidak ditemukan, silahkan login ulang.</p>"));
    }

    private static Reply saldo(Req r) {
        Agent a = agent(r);
        if (a == null) return Http.json(LoginApi.o("aktif", "0", "pesan", "Akun tidak ditemukan, silahkan login ulang", "saldo", "0", "poin", "0", "koin", "0"));
        if (!r.p("token").isEmpty()) a.token = r.p("token");
        JSONObject fee = State.seed.getJSONObject("fee");
        List<State.Notif> n = State.S.notifs(a);
        long read = n.stream().filter(x -> x.read).count();
        return Http.json(LoginApi.o("aktif", a.aktif ? "1" : "0", "pesan", a.aktif ? "" : "Akun anda nonaktif, hubungi upline anda",
                "pin", "1", "prefix", "08", "ovo", String.valueOf(fee.get("ovo")), "link", String.valueOf(fee.get("link")),
                "alfa", String.valueOf(fee.get("alfa")), "indo", String.valueOf(fee.get("indo")), "qris", String.valueOf(fee.get("qris")),
                "nama", a.nama, "saldo", String.valueOf(a.saldo), "komisi", String.valueOf(a.komisi), "poin", String.valueOf(a.poin),
                "koin", String.valueOf(a.koin), "jml_notif", String.valueOf(n.size()), "sdh_plh", String.valueOf(read), "wajiblokasi", "0"));
    }

    private static Reply page(Req r) {
        JSONObject pages = State.seed.getJSONObject("pages");
        String n = r.p("n").toUpperCase(Locale.ROOT);
        if (!pages.has(n)) return Http.html(Util.html("JAVAPAY", "<p>Halaman " + Util.esc(n) + " tidak ada.</p>"));
        JSONObject p = pages.getJSONObject(n);
        return Http.html(Util.html(p.getString("judul"), "<p>" + Util.esc(p.getString("isi")).replace("\n", "<br>") + "</p>"));
    }

    private static Reply profil(Req r) {
        Agent a = agent(r);
        if (a == null) return noAgent("PROFIL");
        String b = "<table>"
                + row("Kode Agen", a.kode) + row("Nama", a.nama) + row("No HP", a.phone) + row("Kota", a.kota)
                + row("Saldo", "Rp " + Util.money(a.saldo)) + row("Komisi", "Rp " + Util.money(a.komisi))
                + row("Poin", Util.money(a.poin)) + row("Koin", Util.money(a.koin)) + row("Upline", a.upline.isEmpty() ? "-" : a.upline)
                + row("Status", a.aktif ? "AKTIF" : "NONAKTIF") + "</table>"
                + "<p><a href=\"" + r.base() + "jambu?kode=" + a.kode + "\">Topup Saldo</a></p>";
        return Http.html(Util.html("PROFIL", b));
    }

    static String row(String k, String v) {
        return "<tr><td>" + Util.esc(k) + "</td><td>" + Util.esc(v) + "</td></tr>";
    }

    private static Reply promo(Req r) {
        JSONArray ps = State.seed.getJSONArray("promos");
        StringBuilder b = new StringBuilder("<ul>");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            b.append("<li><b>").append(Util.esc(p.getString("judul"))).append("</b><br>").append(Util.esc(p.getString("isi")))
                    .append("<br><a href=\"").append(r.base()).append("promo?kode=").append(Util.esc(r.kode())).append("&act=")
                    .append(Util.esc(p.getString("act"))).append("&fitur=").append(Util.esc(p.getString("fitur").replace(" ", "%20")))
                    .append("\">Beli sekarang</a></li>");
        }
        return Http.html(Util.html("PROMO", b.append("</ul>").toString()));
    }

    /** The customer-service conversation; a POST carries username=[{kode_reseller,pesan,tgl_entri}]. */
    private static Reply chat(Req r) {
        Agent a = agent(r);
        String u = r.form.getOrDefault("username", "");
        if (!u.isEmpty()) {
            JSONArray arr = new JSONArray(u);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (a == null) a = State.S.agent(o.optString("kode_reseller"));
                String pesan = o.optString("pesan").trim();
                if (pesan.toUpperCase(Locale.ROOT).startsWith("ADR.")) pesan = pesan.substring(4).trim();
                if (a != null && !pesan.isEmpty() && !recent(a, pesan)) State.S.chat(a, "AGEN", pesan);
            }
        }
        if (a == null) return noAgent("PESAN");
        StringBuilder b = new StringBuilder();
        for (State.Chat c : State.S.chats) {
            if (!c.agent.equals(a.kode)) continue;
            b.append("<p><b>").append(c.from.equals("CS") ? "CS JAVAPAY" : Util.esc(a.nama)).append("</b> <small>")
                    .append(c.time.format(Util.TS)).append("</small><br>").append(Util.esc(c.text)).append("</p>");
        }
        if (b.length() == 0) b.append("<p>Belum ada pesan. Tulis pertanyaan anda di bawah.</p>");
        return Http.html(Util.html("PESAN", b.toString()));
    }

    private static boolean recent(Agent a, String text) {
        for (State.Chat c : State.S.chats) {
            if (c.agent.equals(a.kode) && c.from.equals("AGEN") && c.text.equals(text)
                    && c.time.isAfter(java.time.LocalDateTime.now().minusMinutes(2))) return true;
        }
        return false;
    }

    /** ada=0 while the agent's last message has no answer yet. */
    private static Reply cekBalasan(Req r) {
        Agent a = agent(r);
        String last = "CS";
        if (a != null) for (State.Chat c : State.S.chats) if (c.agent.equals(a.kode)) last = c.from;
        return Http.json(LoginApi.o("ada", last.equals("AGEN") ? "0" : "1"));
    }

    private static Reply notification(Req r) {
        Agent a = agent(r);
        if (a == null) return noAgent("NOTIFIKASI");
        StringBuilder b = new StringBuilder();
        List<State.Notif> l = State.S.notifs(a);
        for (int i = l.size() - 1; i >= 0; i--) {
            State.Notif n = l.get(i);
            b.append("<p><small>").append(n.time.format(Util.TS)).append("</small><br>").append(Util.esc(n.text)).append("</p>");
            if (n.agent.equals(a.kode)) n.read = true;
        }
        return Http.html(Util.html("NOTIFIKASI", b.length() == 0 ? "<p>Tidak ada notifikasi.</p>" : b.toString()));
    }

    private static Reply pengirim(Req r) {
        Agent a = agent(r);
        JSONArray arr = new JSONArray();
        if (a != null) arr.put(LoginApi.o("pengirim", a.phone + " (WhatsApp/SMS)")).put(LoginApi.o("pengirim", a.username + "@" + Center.AGENTS + " (aplikasi)"));
        return Http.json(arr);
    }

    /** http://api.example/pulsa.php and http://info.host.example/pulsa.php: h=info, katalog_poin, produk_poin. */
    private static Reply pulsaPhp(Req r) {
        String h = r.p("h");
        if (h.equals("katalog_poin")) return Http.text(BillApi.katalogPoin(), "text/plain");
        if (h.equals("produk_poin")) return Http.text(BillApi.produkPoin(), "text/plain");
        JSONArray info = State.seed.getJSONArray("info");
        JSONObject o = new JSONObject();
        // jk is the next free key: the app reads keys 1 .. jk-1
        o.put("jk", String.valueOf(info.length() + 1));
        for (int i = 0; i < info.length(); i++) o.put(String.valueOf(i + 1), LoginApi.o("n", info.getString(i)));
        return Http.json(o);
    }

    /** Icons and banners: a plain coloured square per name. */
    private static Reply image(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply rep = new Reply();
        rep.type = "image/png";
        rep.body = out.toByteArray();
        return rep;
    }
}
