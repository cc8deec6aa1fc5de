// Stand-in for the app's backend: the admin menu ("Menu Lain") and history: deposits and top-up pages,
// balance mutation, rating, referral, scheduled orders, quiz, members, complaints, transaction history
// and its JSON, price list, receipts.
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Http.Reply;
import standin.Http.Req;
import standin.State.Agent;

final class LainApi {
    private LainApi() {}

    static void register(Http h) {
        h.route("get_json_trx", LainApi::jsonTrx);
        h.route("get_status_trx", r -> Http.json(LoginApi.o("status_trx", new JSONArray()
                .put(LoginApi.o("keterangan", "SUKSES")).put(LoginApi.o("keterangan", "PROSES")).put(LoginApi.o("keterangan", "GAGAL")))));
        h.route("get_reseller", LainApi::reseller);
        h.route("getdep", r -> Http.json(State.seed.getJSONObject("getdep")));
        h.route("komplaindeposit", r -> Http.json(State.seed.getJSONArray("banks")));
        h.route("deposit", LainApi::deposit);
        h.route("topup_page", LainApi::topupPage);
        h.route("mutasi", LainApi::mutasi);
        h.route("rating", LainApi::rating);
        h.route("referal", LainApi::referal);
        h.route("terjadwal", LainApi::terjadwal);
        h.route("tebakan_berhadiah", LainApi::kuis);
        h.route("downline", LainApi::downline);
        h.route("history", LainApi::history);
        h.route("daftar_harga", LainApi::daftarHarga);
        h.route("updatehargajual", LainApi::updateHargaJual);
        h.route("post_kode_shp", r -> Http.json(LoginApi.o("status", "1")));
        h.route("qrisbayar", r -> gateway(r, "QRIS"));
        h.route("reqalfamart", r -> gateway(r, "ALFAMART"));
        h.route("reqindowinpay", r -> gateway(r, "INDOMARET"));
        h.route("reqla", r -> gateway(r, "LINKAJA"));
        h.route("linkaja", LainApi::linkaja);
        h.route("", LainApi::struk);
    }

    private static LocalDate date(String s, LocalDate def) {
        try {
            return s.isEmpty() ? def : LocalDate.parse(s, Util.DMY);
        } catch (Exception e) {
            return def;
        }
    }

    private static List<State.Trx> trx(Agent a, LocalDate from, LocalDate to, String status, String ket) {
        List<State.Trx> l = new ArrayList<>();
        String k = ket.toUpperCase(Locale.ROOT);
        for (State.Trx t : State.S.trx) {
            LocalDate d = t.time.toLocalDate();
            if (!t.agent.equals(a.kode) || d.isBefore(from) || d.isAfter(to)) continue;
            if (!status.isEmpty() && !t.status.equalsIgnoreCase(status)) continue;
            if (!k.isEmpty() && !(t.kode + " " + t.tujuan + " " + t.nama + " " + t.sn).toUpperCase(Locale.ROOT).contains(k)) continue;
            l.add(0, t);
        }
        return l;
    }

    private static Reply jsonTrx(Req r) {
        Agent a = HomeApi.agent(r);
        JSONObject out = LoginApi.o("trx", new JSONArray(), "terlaris", new JSONArray(), "grouptujuan", new JSONArray(), "grouptanggal", new JSONArray());
        if (a == null) return Http.json(out);
        LocalDate from = date(r.p("tgl_awal"), LocalDate.now()), to = date(r.p("tgl_akhir"), LocalDate.now());
        List<State.Trx> l = trx(a, from, to, r.p("status"), r.p("ket"));
        Map<String, long[]> prod = new LinkedHashMap<>(), tuj = new LinkedHashMap<>(), tgl = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (State.Trx t : l) {
            out.getJSONArray("trx").put(LoginApi.o("tgl_entri", t.time.format(Util.TS), "kode_produk", t.kode + "." + t.counter, "tujuan", t.tujuan,
                    "harga", String.valueOf(t.harga), "status_trx", t.status, "nama_produk", t.nama, "harga_jual", String.valueOf(t.jual),
                    "margin", String.valueOf(t.jual - t.harga), "sn", t.sn, "struk", t.struk, "kode", String.valueOf(t.id),
                    "nama", t.judul.isEmpty() ? "STRUK PEMBELIAN" : t.judul, "regeksn", t.regeksn.isEmpty() ? "NULL" : t.regeksn, "info", t.info));
            if (t.status.equals("GAGAL")) continue;
            names.put(t.kode, t.nama);
            add(prod, t.kode, t);
            add(tuj, t.tujuan, t);
            add(tgl, t.time.toLocalDate().format(Util.DMY), t);
        }
        group(out.getJSONArray("terlaris"), prod, "kode_produk", names);
        group(out.getJSONArray("grouptujuan"), tuj, "tujuan", null);
        group(out.getJSONArray("grouptanggal"), tgl, "tgl", null);
        return Http.json(out);
    }

    private static void add(Map<String, long[]> m, String k, State.Trx t) {
        long[] v = m.computeIfAbsent(k, x -> new long[3]);
        v[0] += t.harga;
        v[1]++;
        v[2] += t.jual;
    }

    private static void group(JSONArray out, Map<String, long[]> m, String key, Map<String, String> names) {
        for (Map.Entry<String, long[]> e : m.entrySet()) {
            long[] v = e.getValue();
            JSONObject o = LoginApi.o(key, e.getKey(), "total_harga", String.valueOf(v[0]), "jml", String.valueOf(v[1]),
                    "harga_fix", String.valueOf(v[2]), "margin", String.valueOf(v[2] - v[0]));
            if (names != null) o.put("nama_produk", names.get(e.getKey()));
            out.put(o);
        }
    }

    private static Reply reseller(Req r) {
        Agent a = HomeApi.agent(r);
        Agent m = State.S.agent(r.p("kode_reseller"));
        if (m == null) m = State.S.byPhone(r.p("kode_reseller"));
        if (a == null || m == null || !m.upline.equals(a.kode)) return Http.json(LoginApi.o("nama", "", "saldo", "0", "kode_area", ""));
        return Http.json(LoginApi.o("nama", m.nama, "saldo", String.valueOf(m.saldo), "kode_area", m.kota));
    }

    /** Deposit history; a POST username=[{kode_reseller,waktu,mochan,jumlah}] notes how a pending ticket is paid. */
    private static Reply deposit(Req r) {
        Agent a = HomeApi.agent(r);
        String u = r.form.getOrDefault("username", "");
        if (!u.isEmpty() && u.startsWith("[")) {
            JSONArray arr = new JSONArray(u);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (a == null) a = State.S.agent(o.optString("kode_reseller"));
                long jml = Util.num(o.optString("jumlah"));
                String mochan = o.optString("mochan").toUpperCase(Locale.ROOT);
                for (State.PayCode c : State.S.codes) {
                    if (a != null && c.agent.equals(a.kode) && c.kind.equals("DEPOSIT") && c.status.equals("PENDING") && c.amount == jml
                            && c.method.equals("TRANSFER") && !mochan.isEmpty()) c.method = mochan;
                }
            }
        }
        if (a == null) return HomeApi.noAgent("HISTORI DEPOSIT");
        StringBuilder b = new StringBuilder("<table>");
        for (int i = State.S.codes.size() - 1; i >= 0; i--) {
            State.PayCode c = State.S.codes.get(i);
            if (!c.agent.equals(a.kode) || !c.kind.equals("DEPOSIT")) continue;
            b.append("<tr><td>").append(c.time.format(Util.TS)).append("</td><td>").append(c.method).append("</td><td>Rp ").append(Util.money(c.amount))
                    .append("</td><td>").append(c.status).append("</td><td>");
            if (c.status.equals("PENDING")) b.append("<a href=\"").append(r.base()).append("jajan?n=").append(c.code).append("\">Cara bayar</a>");
            b.append("</td></tr>");
        }
        return Http.html(Util.html("HISTORI DEPOSIT", b.append("</table>").toString()));
    }

    private static State.PayCode pending(Agent a, String n) {
        State.PayCode found = null;
        for (State.PayCode c : State.S.codes) {
            if (!c.agent.equals(a.kode) || !c.kind.equals("DEPOSIT")) continue;
            if (c.code.equals(n) || (c.status.equals("PENDING") && String.valueOf(c.amount).equals(n))) found = c;
        }
        return found;
    }

    /** How to pay a deposit ticket (n = its code, or its amount for a bank transfer). */
    private static Reply topupPage(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("TOPUP");
        State.PayCode c = pending(a, r.p("n"));
        if (c == null) return Http.html(Util.html("TOPUP", "<p>Tiket deposit " + Util.esc(r.p("n")) + " tidak ditemukan.</p>"));
        return Http.html(Util.html("TOPUP SALDO", payInfo(c)));
    }

    private static String payInfo(State.PayCode c) {
        JSONObject bank = State.seed.getJSONObject("bank");
        String how = switch (c.method) {
            case "TRANSFER" -> "Transfer tepat Rp " + Util.money(c.amount) + " ke " + bank.getString("nama") + " " + bank.getString("rekening") + " a/n " + bank.getString("atas_nama") + ".";
            case "QRIS" -> "Scan QRIS JAVAPAY dan bayar Rp " + Util.money(c.amount) + ". Isi QRIS: JAVAPAY-QRIS-" + c.code;
            case "OVO" -> "Buka notifikasi OVO di " + c.phone + " dan bayar Rp " + Util.money(c.amount) + ".";
            default -> "Tunjukkan kode bayar " + c.code + " ke kasir " + c.method + " dan bayar Rp " + Util.money(c.amount) + ".";
        };
        return "<table>" + HomeApi.row("Kode", c.code) + HomeApi.row("Metode", c.method) + HomeApi.row("Jumlah", "Rp " + Util.money(c.amount))
                + HomeApi.row("Status", c.status) + "</table><p>" + Util.esc(how) + "</p>";
    }

    /** Tiket_nohp's payment gateways (QRIS, Alfamart, Indomaret, LinkAja): a deposit code and its page. */
    private static Reply gateway(Req r, String method) {
        Agent a = State.S.agent(r.aes("kode"));
        long nom = Util.num(r.aes("nom"));
        if (a == null || nom < 10000) return Http.html(Util.html("TOPUP", "<p>Permintaan topup tidak valid.</p>"));
        JSONObject fee = State.seed.getJSONObject("fee");
        long total = switch (method) {
            case "QRIS" -> nom + (long) Math.ceil(nom * fee.getDouble("qris") / 100);
            case "LINKAJA" -> nom + (long) Math.ceil(nom * fee.getDouble("link") / 100);
            case "ALFAMART" -> nom + fee.getLong("alfa");
            default -> nom + fee.getLong("indo");
        };
        State.PayCode c = State.S.newCode(a, "DEPOSIT", method, nom);
        if (method.equals("LINKAJA")) return Http.redirect("https://payment-server.example/android/linkaja?c=" + c.code);
        return Http.html(Util.html("TOPUP VIA " + method, payInfo(c) + "<p>Total bayar termasuk biaya: Rp " + Util.money(total) + "</p>"));
    }

    private static Reply linkaja(Req r) {
        State.PayCode c = State.S.code(r.p("c"));
        if (c == null) return Http.html(Util.html("LinkAja", "<p>Kode tidak ditemukan.</p>"));
        return Http.html(Util.html("Pembayaran LinkAja", payInfo(c) + "<p>Buka aplikasi LinkAja untuk menyelesaikan pembayaran.</p>"));
    }

    private static Reply mutasi(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("MUTASI SALDO");
        StringBuilder b = new StringBuilder("<p>Saldo: Rp " + Util.money(a.saldo) + "</p><table>");
        for (int i = State.S.muts.size() - 1; i >= 0; i--) {
            State.Mut m = State.S.muts.get(i);
            if (!m.agent.equals(a.kode) || !m.kind.equals("SALDO")) continue;
            b.append("<tr><td>").append(m.time.format(Util.TS)).append("</td><td>").append(Util.esc(m.ket)).append("</td><td>")
                    .append(m.amount > 0 ? "+" : "").append(Util.money(m.amount)).append("</td><td>").append(Util.money(m.after)).append("</td></tr>");
        }
        return Http.html(Util.html("MUTASI SALDO", b.append("</table>").toString()));
    }

    private static long sukses(Agent a) {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        return State.S.trx.stream().filter(t -> t.agent.equals(a.kode) && t.status.equals("SUKSES") && !t.time.toLocalDate().isBefore(first)).count();
    }

    private static Reply rating(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("RATING");
        List<Agent> all = new ArrayList<>(State.S.agents.values());
        all.sort((x, y) -> Long.compare(sukses(y), sukses(x)));
        StringBuilder b = new StringBuilder("<p>Transaksi sukses bulan ini: " + sukses(a) + ", peringkat " + (all.indexOf(a) + 1) + " dari " + all.size() + "</p><ol>");
        for (Agent x : all) b.append("<li>").append(Util.esc(x.nama)).append(" (").append(x.kode).append("): ").append(sukses(x)).append("</li>");
        return Http.html(Util.html("RATING", b.append("</ol>").toString()));
    }

    private static Reply referal(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("REFERAL");
        StringBuilder b = new StringBuilder("<p>Kode referal anda: <b>" + a.kode + "</b>. Ajak teman mendaftar dengan kode ini.</p><ul>");
        for (Agent x : State.S.agents.values()) {
            if (x.upline.equals(a.kode) || x.referal.toUpperCase(Locale.ROOT).contains(a.kode)) b.append("<li>").append(x.kode).append(" ").append(Util.esc(x.nama)).append("</li>");
        }
        return Http.html(Util.html("REFERAL", b.append("</ul>").toString()));
    }

    private static Reply terjadwal(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("LANGGANAN");
        StringBuilder b = new StringBuilder("<table>");
        for (State.Jadwal j : State.S.jadwal) {
            if (!j.agent.equals(a.kode)) continue;
            b.append("<tr><td>#").append(j.id).append("</td><td>").append(j.produk).append("</td><td>").append(Util.esc(j.tujuan))
                    .append("</td><td>tgl ").append(j.tgl).append("</td><td><button onclick=\"ok.performClick(")
                    .append(Util.js("HAPUSJADWAL." + j.id + "#Hapus jadwal nomor " + j.id)).append(")\">Hapus</button></td></tr>");
        }
        b.append("</table><h4>Jadwal baru</h4>Kode produk <input id=\"p\"> Tujuan <input id=\"t\"> <button onclick=\"ok.kontak()\">Kontak</button>")
                .append(" Tanggal <input id=\"g\" type=\"number\" min=\"1\" max=\"28\"> <button onclick=\"simpan()\">Simpan</button>")
                .append("<script>function setidnya(n){document.getElementById('t').value=n;}")
                .append("function simpan(){var p=document.getElementById('p').value,t=document.getElementById('t').value,g=document.getElementById('g').value;")
                .append("ok.performClick('JADWAL.'+p+'.'+t+'.'+g+'#Jadwalkan '+p+' ke '+t+' setiap tanggal '+g);}</script>");
        return Http.html(Util.html("LANGGANAN", b.toString()));
    }

    private static Reply kuis(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("KUIS");
        StringBuilder b = new StringBuilder();
        JSONArray q = State.seed.getJSONArray("quiz");
        for (int i = 0; i < q.length(); i++) {
            JSONObject e = q.getJSONObject(i);
            String id = e.getString("id"), judul = e.getString("judul");
            String done = State.S.quiz.get(a.kode + "." + id);
            b.append("<p><b>").append(Util.esc(judul)).append("</b><br>Hadiah: ").append(Util.esc(e.getString("hadiah"))).append("<br>");
            JSONArray pil = e.getJSONArray("pilihan");
            for (int j = 0; j < pil.length(); j++) {
                String c = pil.getString(j);
                String arg = done == null ? "TEBAK." + id + "." + c + "//" + c + "//" + judul + "//1//Pilih " + c
                        : "-//" + c + "//" + judul + "//0//Anda sudah memilih " + done + " pada event ini";
                b.append("<button onclick=\"ok.performClick(").append(Util.js(arg)).append(")\">").append(Util.esc(c)).append("</button> ");
            }
            b.append(done == null ? "" : "<br>Pilihan anda: " + Util.esc(done)).append("</p>");
        }
        return Http.html(Util.html("KUIS", b.toString()));
    }

    static String tebak(State s, Agent a, String event, String choice) {
        JSONArray q = State.seed.getJSONArray("quiz");
        for (int i = 0; i < q.length(); i++) {
            JSONObject e = q.getJSONObject(i);
            if (!e.getString("id").equalsIgnoreCase(event)) continue;
            boolean valid = false;
            for (int j = 0; j < e.getJSONArray("pilihan").length(); j++) valid |= e.getJSONArray("pilihan").getString(j).equalsIgnoreCase(choice);
            if (!valid) return "TEBAKAN GAGAL, PILIHAN " + choice.toUpperCase(Locale.ROOT) + " TIDAK ADA";
            String key = a.kode + "." + e.getString("id");
            if (s.quiz.containsKey(key)) return "ANDA SUDAH MEMILIH " + s.quiz.get(key).toUpperCase(Locale.ROOT) + " PADA EVENT " + e.getString("judul").toUpperCase(Locale.ROOT);
            s.quiz.put(key, choice);
            return "TEBAKAN " + choice.toUpperCase(Locale.ROOT) + " PADA EVENT " + e.getString("judul").toUpperCase(Locale.ROOT) + " SUDAH DICATAT. SEMOGA BERUNTUNG!";
        }
        return "TEBAKAN GAGAL, EVENT " + event.toUpperCase(Locale.ROOT) + " TIDAK ADA";
    }

    private static Reply downline(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("LIST MEMBER");
        StringBuilder b = new StringBuilder("<p>Komisi anda: Rp " + Util.money(a.komisi) + "</p><table>");
        for (Agent m : State.S.agents.values()) {
            if (!m.upline.equals(a.kode)) continue;
            b.append("<tr><td>").append(m.kode).append("</td><td>").append(Util.esc(m.nama)).append("</td><td>").append(m.phone).append("</td><td>Rp ")
                    .append(Util.money(m.saldo)).append("</td><td>markup ").append(Util.money(m.markup)).append("</td><td>").append(m.aktif ? "AKTIF" : "NONAKTIF")
                    .append("</td><td><button onclick=\"ok.performClick(").append(Util.js((m.aktif ? "OFF." : "ON.") + m.kode)).append(")\">")
                    .append(m.aktif ? "Nonaktifkan" : "Aktifkan").append("</button> <input id=\"m").append(m.kode).append("\" size=\"5\">")
                    .append("<button onclick=\"ok.performClick('MARKUP.").append(m.kode).append(".'+document.getElementById('m").append(m.kode)
                    .append("').value)\">Ganti markup</button></td></tr>");
        }
        return Http.html(Util.html("LIST MEMBER", b.append("</table>").toString()));
    }

    /** Transactions with complaint links (Komplaininfo cuts tujuan, ket, tgl out of them). */
    private static Reply history(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("HISTORI");
        StringBuilder b = new StringBuilder("<table>");
        for (State.Trx t : trx(a, LocalDate.now().minusDays(30), LocalDate.now(), "", "")) {
            b.append("<tr><td>").append(t.time.format(Util.TS)).append("</td><td>").append(t.kode).append("</td><td>").append(t.tujuan).append("</td><td>")
                    .append(t.status).append("</td><td><a href=\"").append(r.base()).append("history?kode=").append(Util.esc(r.p("kode"))).append("&imei=")
                    .append(Util.esc(r.p("imei"))).append("&tujuan=").append(t.tujuan).append("&ket=").append(t.kode).append(".").append(t.counter)
                    .append("&tgl=").append(t.time.format(Util.DMY)).append("\">Komplain</a></td></tr>");
        }
        return Http.html(Util.html("HISTORI TRANSAKSI", b.append("</table>").toString()));
    }

    private static Reply daftarHarga(Req r) {
        Agent a = HomeApi.agent(r);
        StringBuilder b = new StringBuilder("<table><tr><th>Kode</th><th>Produk</th><th>Harga</th><th>Status</th></tr>");
        for (State.Product p : State.S.products.values()) {
            b.append("<tr><td>").append(p.kode).append("</td><td>").append(Util.esc(p.nama)).append("</td><td>Rp ")
                    .append(Util.money(a == null ? p.harga : State.S.price(a, p))).append("</td><td>").append(p.open ? "OPEN" : "CLOSE").append("</td></tr>");
        }
        return Http.html(Util.html("DAFTAR HARGA", b.append("</table>").toString()));
    }

    private static Reply updateHargaJual(Req r) {
        Agent a = State.S.agent(r.aes("kode"));
        long harga = Util.num(r.aes("harga"));
        for (State.Trx t : State.S.trx) {
            if (a != null && t.agent.equals(a.kode) && String.valueOf(t.id).equals(r.aes("trx_id")) && harga > t.harga) {
                t.jual = harga;
                return Http.json(LoginApi.o("status", "1", "keterangan", "OK"));
            }
        }
        return Http.json(LoginApi.o("status", "0", "keterangan", "Transaksi tidak ditemukan atau harga tidak valid"));
    }

    /** https://struk.reports.example/?header=0: look up the receipt of a bill payment by customer id. */
    private static Reply struk(Req r) {
        String id = r.std("idpel");
        StringBuilder b = new StringBuilder("<form method=\"get\"><input type=\"hidden\" name=\"header\" value=\"0\">ID pelanggan <input name=\"idpel\" value=\""
                + Util.esc(id) + "\"> <input type=\"submit\" value=\"Cari\"></form>");
        if (!id.isEmpty()) {
            State.Trx found = null;
            for (State.Trx t : State.S.trx) if (t.struk.equals("1") && t.tujuan.equals(id)) found = t;
            if (found == null) b.append("<p>Struk untuk ").append(Util.esc(id)).append(" tidak ditemukan.</p>");
            else {
                b.append("<h4>").append(Util.esc(found.judul)).append("</h4><table>").append(HomeApi.row("Tanggal", found.time.format(Util.TS)))
                        .append(HomeApi.row("ID pelanggan", found.tujuan)).append(HomeApi.row("Status", found.status));
                for (String part : found.sn.split("/")) if (part.contains(":")) b.append(HomeApi.row(part.substring(0, part.indexOf(':')), part.substring(part.indexOf(':') + 1)));
                b.append("</table><p>").append(Util.esc(found.info)).append("</p>");
            }
        }
        return Http.html(Util.html("CETAK STRUK", b.toString()));
    }
}
