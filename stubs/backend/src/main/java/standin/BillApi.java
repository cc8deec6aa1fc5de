// Stand-in for the app's backend: bills (payment, PDAM and free-amount "denom" products: menus, the
// center's CEK./BYR. commands), trains (pages and the KAI. command) and points (prizes, ledgers).
package standin;

import java.time.LocalDate;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Http.Reply;
import standin.Http.Req;
import standin.State.Agent;

final class BillApi {
    private BillApi() {}

    static void register(Http h) {
        h.route("payment", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("payment"))));
        h.route("pdam", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("pdam"))));
        h.route("denom", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("denom"))));
        h.route("train", BillApi::trainPage);
        h.route("review", BillApi::review);
        h.route("hadiah_poin", BillApi::hadiah);
        h.route("mutasi_poin", r -> ledger(r, "POIN", "MUTASI POIN"));
        h.route("mutasi_koin", r -> ledger(r, "KOIN", "MUTASI KOIN"));
    }

    /** The bill menu row of a product code (seed payment, pdam or denom). */
    static JSONObject item(String kode) {
        for (String list : new String[] {"payment", "pdam", "denom"}) {
            JSONArray a = State.seed.getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (o.getString("kode_produk").equalsIgnoreCase(kode)) return o.put("_list", list);
            }
        }
        return null;
    }

    /** CEK.<produk>[.qty].<n>.<idpel>.<PIN> (inquiry) and BYR.<produk>[.qty].<n>.<idpel>.<PIN>[.enduser] (payment).
     *  A menu row whose DETAIL_REGEX has QTY:[QTY] bills per member (customer "peserta"): the fee counts per member. */
    static String bill(State s, Agent a, boolean byr, String[] p, String cmd) {
        String prod = p[1].trim().toUpperCase(Locale.ROOT);
        JSONObject it = item(prod);
        if (it == null) return cmd.substring(0, 4).toUpperCase(Locale.ROOT) + prod + " GAGAL, PRODUK TIDAK DIKENAL: " + Center.mask(cmd, a.pin);
        boolean denom = it.getString("_list").equals("denom");
        int i = denom ? 3 : 2;
        if (p.length < i + 3) return "FORMAT SALAH: " + Center.mask(cmd, a.pin);
        String counter = p[i].trim(), id = p[i + 1].trim(), pin = p[i + 2].trim();
        String key = (byr ? "BYR." : "CEK.") + prod + "." + id;
        if (!pin.equals(a.pin)) return Center.wrongPin(cmd, pin);
        State.Customer c = s.customer(prod, id);
        String label = it.getString("label").toUpperCase(Locale.ROOT);
        if (c == null) return key + " SDG DIPROSES. GAGAL, " + label + " " + id + " TIDAK DITEMUKAN. ";
        long nominal = c.tagihan, admin = c.admin;
        if (denom) {
            nominal = Util.num(p[2]) * 1000;
            admin = it.optLong("admin");
            if (nominal < it.getLong("min_denom") || nominal > it.getLong("max_denom")) {
                return key + " SDG DIPROSES. GAGAL, NOMINAL RP " + Util.money(nominal) + " DI LUAR BATAS. ";
            }
        } else if (c.paid) {
            return key + " SDG DIPROSES. GAGAL, TAGIHAN " + id + " PERIODE " + c.periode + " SUDAH LUNAS. ";
        }
        boolean perPeserta = it.getString("detail_regex_sukses").contains("QTY:[QTY]");
        // a denom's fee is per thousand of the amount (its inquiry answer carries QTY, the amount in thousands)
        long total = nominal + admin, fee = it.optLong("fee") * (denom ? Util.num(p[2]) : perPeserta ? c.peserta : 1), potong = total - fee;
        String detail = denom
                ? "TUJUAN:" + id + "/NAMA:" + c.nama + "/NOMINAL:" + Util.money(nominal) + "/QTY:" + Util.num(p[2]) + "/ADMIN:" + Util.money(admin) + "/HARGA:" + Util.money(total) + "/"
                : "IDPEL:" + id + "/NAMA:" + c.nama + "/PERIODE:" + c.periode + "/" + (perPeserta ? "QTY:" + c.peserta + "/" : "")
                        + "TAGIHAN:" + Util.money(nominal) + "/ADMIN:" + Util.money(admin) + "/TOTAL:" + Util.money(total) + "/";
        if (!byr && denom) return key + " SDG DIPROSES. SUKSES " + detail + " SILAHKAN LANJUTKAN PEMBAYARAN. ";
        if (!byr) return key + " SDG DIPROSES. " + detail + " SUKSES, SILAHKAN BAYAR TAGIHAN " + id;
        for (State.Trx t : s.trx) {
            if (t.agent.equals(a.kode) && t.kode.equals(prod) && t.tujuan.equals(id) && t.counter.equals(counter)
                    && t.time.toLocalDate().equals(LocalDate.now()) && !t.status.equals("GAGAL")) {
                return key + " SDH PERNAH JAM " + t.time.format(Util.HM) + " @" + t.time.format(Util.HM) + ", STATUS " + t.status + ". TRX#" + t.id + " ";
            }
        }
        if (a.saldo < potong) return key + " GAGAL. SALDO TIDAK CUKUP, POTONGAN RP " + Util.money(potong) + ", SALDO RP " + Util.money(a.saldo) + ". ";
        State.Trx t = s.newTrx(a, prod, it.getString("nama_produk"), id, counter, potong, total);
        t.grup = it.getString("_list").toUpperCase(Locale.ROOT);
        t.struk = "1";
        t.judul = it.getString("nama_produk").toUpperCase(Locale.ROOT);
        String ref = Util.digits(12);
        t.sn = "REF:" + ref + "/NAMA:" + c.nama + (denom ? "" : "/PERIODE:" + c.periode) + "/TAGIHAN:" + Util.money(nominal)
                + "/ADMIN:" + Util.money(admin) + "/TOTAL:" + Util.money(total) + "/";
        t.regeksn = "REF:[REF]/~NAMA:[NAMA]/~" + (denom ? "" : "PERIODE:[PERIODE]/~") + "TAGIHAN:[TAGIHAN]/~ADMIN:[ADMIN]/~TOTAL:[TOTAL]/";
        t.info = "Struk ini adalah bukti pembayaran yang sah.";
        if (!denom) c.paid = true;
        s.saldo(a, -potong, "BAYAR " + prod + " " + id + " #" + t.id);
        s.finishLater(t, 1);
        return key + " SDG DIPROSES @" + t.time.format(Util.HM) + ", TOTAL RP " + Util.money(total) + ", POTONGAN SALDO RP " + Util.money(potong)
                + ", SALDO RP " + Util.money(a.saldo) + ". TRX#" + t.id + " REF:" + ref + " ";
    }

    // ---------------------------------------------------------------- trains

    private static JSONObject train(String kode) {
        JSONArray a = State.seed.getJSONArray("trains");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("kode").equalsIgnoreCase(kode)) return a.getJSONObject(i);
        return null;
    }

    private static Reply trainPage(Req r) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent("KERETA API");
        StringBuilder b = new StringBuilder("<p>Pilih jadwal, isi nama dan nomor HP penumpang, lalu pesan.</p>");
        JSONArray ts = State.seed.getJSONArray("trains");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            b.append("<form method=\"get\" action=\"https://").append(r.host).append("/train/review\"><b>").append(Util.esc(t.getString("nama")))
                    .append("</b> (").append(Util.esc(t.getString("kelas"))).append(")<br>").append(Util.esc(t.getString("asal"))).append(" ")
                    .append(t.getString("berangkat")).append(" - ").append(Util.esc(t.getString("tujuan"))).append(" ").append(t.getString("tiba"))
                    .append("<br>Rp ").append(Util.money(t.getLong("harga"))).append("<br>")
                    .append("<input type=\"hidden\" name=\"kode\" value=\"").append(Util.esc(a.kode)).append("\">")
                    .append("<input type=\"hidden\" name=\"imei\" value=\"").append(Util.esc(r.p("imei"))).append("\">")
                    .append("<input type=\"hidden\" name=\"jadwal\" value=\"").append(Util.esc(t.getString("kode"))).append("\">")
                    .append("Tanggal <input type=\"date\" name=\"tgl\" value=\"").append(LocalDate.now().plusDays(1)).append("\"> ")
                    .append("Nama <input name=\"nama\"> HP <input name=\"hp\"> <input type=\"submit\" value=\"Pesan\"></form><hr>");
        }
        b.append("<h4>Pesanan saya</h4>");
        for (State.Booking k : State.S.bookings) {
            if (!k.agent.equals(a.kode)) continue;
            b.append("<p>").append(k.code).append(" ").append(Util.esc(k.nama)).append(" ").append(k.status).append(k.seat.isEmpty() ? "" : " kursi " + k.seat);
            if (k.status.equals("BOOKED")) b.append(" <button onclick=\"ok.performClick(").append(Util.js("KAI." + k.code + "#Bayar")).append(")\">Bayar</button>");
            b.append("</p>");
        }
        return Http.html(Util.html("KERETA API", b.toString()));
    }

    /** Books a seat request (status BOOKED) and shows it with the pay button (KAI.<booking> through the center). */
    private static Reply review(Req r) {
        Agent a = HomeApi.agent(r);
        JSONObject t = train(r.std("jadwal"));
        String nama = r.std("nama"), hp = Util.phone(r.std("hp"));
        if (a == null || t == null || nama.isEmpty() || hp.length() < 9) {
            return Http.html(Util.html("REVIEW", "<p>Data pemesanan tidak lengkap (nama dan nomor HP penumpang wajib diisi).</p>"));
        }
        State.Booking k = new State.Booking();
        k.code = "KA" + Util.digits(6);
        k.agent = a.kode;
        k.jadwal = t.getString("kode") + " " + r.std("tgl");
        k.nama = nama;
        k.phone = hp;
        k.price = t.getLong("harga");
        State.S.bookings.add(k);
        String b = "<table>" + HomeApi.row("Kode booking", k.code) + HomeApi.row("Kereta", t.getString("nama") + " (" + t.getString("kelas") + ")")
                + HomeApi.row("Rute", t.getString("asal") + " - " + t.getString("tujuan")) + HomeApi.row("Tanggal", r.std("tgl"))
                + HomeApi.row("Penumpang", nama + " / " + hp) + HomeApi.row("Harga", "Rp " + Util.money(k.price)) + "</table>"
                + "<button onclick=\"ok.performClick(" + Util.js("KAI." + k.code + "#Bayar") + ")\">Bayar</button>";
        return Http.html(Util.html("REVIEW PESANAN", b));
    }

    static String payBooking(State s, Agent a, String code, String pin, String cmd) {
        String key = "KAI." + code.toUpperCase(Locale.ROOT);
        if (!pin.equals(a.pin)) return Center.wrongPin(cmd, pin);
        State.Booking k = null;
        for (State.Booking x : s.bookings) if (x.code.equalsIgnoreCase(code) && x.agent.equals(a.kode)) k = x;
        if (k == null) return key + " GAGAL, KODE BOOKING " + code.toUpperCase(Locale.ROOT) + " TIDAK DITEMUKAN";
        if (!k.status.equals("BOOKED")) return key + " GAGAL, BOOKING " + k.code + " SUDAH " + k.status;
        if (a.saldo < k.price) return key + " GAGAL, SALDO TIDAK CUKUP (RP " + Util.money(a.saldo) + ")";
        k.status = "LUNAS";
        k.seat = "EKS-" + (1 + Util.RND.nextInt(8)) + "/" + (1 + Util.RND.nextInt(20)) + "ABCD".charAt(Util.RND.nextInt(4));
        State.Trx t = s.newTrx(a, "KAI", "Tiket KA " + k.jadwal, k.code, "1", k.price, k.price);
        t.grup = "KERETA";
        t.sn = "BOOKING " + k.code + " KURSI " + k.seat + " A/N " + k.nama.toUpperCase(Locale.ROOT);
        s.saldo(a, -k.price, "TIKET KA " + k.code);
        s.finishLater(t, 2);
        return key + " SDG DIPROSES @" + t.time.format(Util.HM) + ", TIKET " + k.jadwal + " KURSI " + k.seat + ", SALDO RP " + Util.money(a.saldo) + ". TRX#" + t.id;
    }

    // ---------------------------------------------------------------- points

    private static Reply hadiah(Req r) {
        Agent a = HomeApi.agent(r);
        JSONArray h = State.seed.getJSONArray("hadiah"), out = new JSONArray();
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.getJSONObject(i);
            out.put(LoginApi.o("img_url", o.getString("img_url"), "nama", o.getString("nama"), "jml_poin", String.valueOf(o.getLong("jml_poin")),
                    "kode", o.getString("kode"), "status", a != null && a.poin >= o.getLong("jml_poin") ? "1" : "0"));
        }
        return Http.json(LoginApi.o("hadiah", out));
    }

    private static Reply ledger(Req r, String kind, String title) {
        Agent a = HomeApi.agent(r);
        if (a == null) return HomeApi.noAgent(title);
        StringBuilder b = new StringBuilder("<p>" + kind + " saat ini: " + Util.money(kind.equals("POIN") ? a.poin : a.koin) + "</p><table>");
        for (int i = State.S.muts.size() - 1; i >= 0; i--) {
            State.Mut m = State.S.muts.get(i);
            if (!m.agent.equals(a.kode) || !m.kind.equals(kind)) continue;
            b.append("<tr><td>").append(m.time.format(Util.TS)).append("</td><td>").append(Util.esc(m.ket)).append("</td><td>")
                    .append(m.amount > 0 ? "+" : "").append(Util.money(m.amount)).append("</td><td>").append(Util.money(m.after)).append("</td></tr>");
        }
        return Http.html(Util.html(title, b.append("</table>").toString()));
    }

    static String katalogPoin() {
        StringBuilder b = new StringBuilder();
        JSONArray h = State.seed.getJSONArray("hadiah");
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.getJSONObject(i);
            b.append(o.getString("kode")).append("|").append(o.getString("nama")).append("|").append(o.getLong("jml_poin")).append("|TUKAR<br/>");
        }
        return b.toString();
    }

    static String produkPoin() {
        StringBuilder b = new StringBuilder();
        for (State.Product p : State.S.products.values()) b.append(p.nama).append("|").append(p.poin).append("|").append(p.poin * 2).append("<br/>");
        return b.toString();
    }
}
