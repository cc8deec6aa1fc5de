// Stand-in for the app's backend: the shop (pulsa, data, e-money, game, voucher lists and prices, recent
// destinations, game account names, selling prices, QRIS/Alfamart payment codes for an order).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Http.Reply;
import standin.Http.Req;
import standin.State.Agent;
import standin.State.Product;

final class ShopApi {
    private ShopApi() {}

    static void register(Http h) {
        h.route("harga", ShopApi::harga);
        h.route("get_last_trx", ShopApi::lastTrx);
        h.route("emoney", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("emoney"))));
        h.route("game", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("game"))));
        h.route("voucher", r -> Http.json(LoginApi.o("hrg", State.seed.getJSONArray("voucher"))));
        h.route("api_game", ShopApi::apiGame);
        h.route("trx_temp", ShopApi::trxTemp);
        h.route("updhrgjual", ShopApi::updHargaJual);
        h.route("qrisbayarinject", r -> inject(r, "QRIS"));
        h.route("qrisbayarinjectalfa", r -> inject(r, "ALFAMART"));
    }

    /** Price list of a group (id=GSM, INET, DANA, FF, ...); for GSM/INET the operator follows the number. */
    private static Reply harga(Req r) {
        State s = State.S;
        Agent a = HomeApi.agent(r);
        String grup = r.p("id").toUpperCase(Locale.ROOT);
        String n = r.p("n");
        String opr = r.p("opr").toUpperCase(Locale.ROOT);
        String byNumber = (grup.equals("GSM") || grup.equals("INET")) && Util.phone(n).length() >= 4 ? s.operatorOf(n) : "";
        Set<String> ops = new LinkedHashSet<>();
        JSONArray hrg = new JSONArray();
        for (Product p : s.products.values()) {
            if (!p.grup.equals(grup) || (!byNumber.isEmpty() && !p.operator.equals(byNumber))) continue;
            ops.add(p.operator);
            if (!opr.isEmpty() && !opr.equals("SEMUA") && !p.operator.equalsIgnoreCase(opr)) continue;
            long price = a == null ? p.harga : s.price(a, p);
            long jual = a == null ? p.hrg : s.sellPrice(a, p);
            hrg.put(LoginApi.o("kode", p.kode, "harga_jual", String.valueOf(price), "nama", p.nama, "status", p.open ? "OPEN" : "CLOSE",
                    "nama_operator", p.operator, "lokasi", p.lokasi, "hrg", String.valueOf(jual)));
        }
        JSONArray op = new JSONArray();
        for (String o : ops) op.put(LoginApi.o("nama", o));
        return Http.json(LoginApi.o("hrg", hrg, "operator", op));
    }

    /** Recent destinations of the agent in a group (id) or for one product (produk). */
    private static Reply lastTrx(Req r) {
        State s = State.S;
        Agent a = HomeApi.agent(r);
        String grup = r.p("id").toUpperCase(Locale.ROOT), produk = r.p("produk").toUpperCase(Locale.ROOT);
        JSONArray arr = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        List<State.Trx> l = new ArrayList<>(s.trx);
        for (int i = l.size() - 1; a != null && i >= 0; i--) {
            State.Trx t = l.get(i);
            if (!t.agent.equals(a.kode)) continue;
            if (!produk.isEmpty() && !t.kode.equals(produk)) continue;
            if (produk.isEmpty() && !grup.isEmpty() && !t.grup.equals(grup)) continue;
            if (!seen.add(t.tujuan)) continue;
            arr.put(LoginApi.o("tujuan", t.tujuan, "nama", t.operator.isEmpty() ? t.nama : t.operator, "tgl_entri", t.time.format(Util.TS),
                    "sn", t.sn.isEmpty() ? t.status : t.sn));
        }
        return Http.json(LoginApi.o("last_trx", arr));
    }

    /** Account name of a game player id (pulsa.Konfirmasi shows "( name )"). */
    private static Reply apiGame(Req r) {
        JSONObject players = State.seed.getJSONObject("players");
        String id = r.p("tujuan").trim();
        String game = r.p("id").toUpperCase(Locale.ROOT);
        JSONObject g = players.optJSONObject(game);
        return Http.json(LoginApi.o("name", g != null && g.has(id) ? g.getString(id) : "ID TIDAK DITEMUKAN"));
    }

    /** Volley's note of an order that the center took (username=[{kode_reseller,tujuan,kode_produk}]): kept on the transaction. */
    private static Reply trxTemp(Req r) {
        JSONArray arr = new JSONArray(r.form.getOrDefault("username", "[]"));
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            for (State.Trx t : State.S.trx) {
                if (t.agent.equalsIgnoreCase(o.optString("kode_reseller")) && t.tujuan.equals(o.optString("tujuan"))) {
                    t.info = "Dicatat aplikasi " + Util.now();
                    n++;
                }
            }
        }
        return Http.json(LoginApi.o("status", n > 0 ? "1" : "0"));
    }

    /** A new selling price for a product (AES fields imei, kode, nohp, kode_produk, harga). */
    private static Reply updHargaJual(Req r) {
        Agent a = State.S.agent(r.aes("kode"));
        Product p = State.S.product(r.aes("kode_produk"));
        long harga = Util.num(r.aes("harga"));
        if (a == null || p == null) return Http.json(LoginApi.o("status", "0", "keterangan", "Data tidak ditemukan"));
        if (harga <= State.S.price(a, p)) return Http.json(LoginApi.o("status", "0", "keterangan", "Harga jual harus lebih besar dari harga beli"));
        a.jual.put(p.kode, harga);
        return Http.json(LoginApi.o("status", "1", "keterangan", "OK"));
    }

    /** The products of a group (or the one product) that CEK.<group>.<n>.<id>.<PIN> checks an account for; empty if none. */
    static List<Product> group(State s, String grup) {
        List<Product> l = new ArrayList<>();
        for (Product p : s.products.values()) if (p.kode.equalsIgnoreCase(grup.trim()) || p.grup.equalsIgnoreCase(grup.trim())) l.add(p);
        return l;
    }

    /** CEK.<group>.<n>.<id>.<PIN>: the account a voucher or game product is bought for (vcr.Konfirmasi, the price list's direct mode). */
    static String cek(State s, Agent a, String[] p, String cmd) {
        List<Product> l = group(s, p[1]);
        String grup = p[1].trim().toUpperCase(Locale.ROOT), id = p[3].trim(), key = "CEK." + grup + "." + id;
        if (!p[4].trim().equals(a.pin)) return Center.wrongPin(cmd, p[4].trim());
        if (!id.matches("[0-9A-Za-z@._]{8,}")) return key + " SDG DIPROSES. GAGAL, ID " + id + " TIDAK VALID. ";
        JSONObject players = State.seed.getJSONObject("players").optJSONObject(grup);
        if (players != null && !players.has(id)) return key + " SDG DIPROSES. GAGAL, ID " + id + " TIDAK DITEMUKAN. ";
        String nama = players != null ? players.getString(id) : "PELANGGAN " + id.substring(id.length() - 4);
        return key + " SDG DIPROSES. SUKSES NAMA:" + nama + "/ " + l.get(0).operator + " UNTUK " + id;
    }

    /** A bill (payment, PDAM or denom item) paid by QRIS or at Alfamart: carried out without the balance. */
    static String payBill(State s, Agent a, State.PayCode c, JSONObject it) {
        String key = "BYR." + c.product + "." + c.tujuan;
        State.Customer cu = s.customer(c.product, c.tujuan);
        if (cu == null || cu.paid) return key + " GAGAL, " + it.getString("label").toUpperCase(Locale.ROOT) + " " + c.tujuan + " TIDAK DAPAT DIBAYAR. ";
        State.Trx t = s.newTrx(a, c.product, it.getString("nama_produk"), c.tujuan, "1", c.amount, c.amount);
        t.grup = it.getString("_list").toUpperCase(Locale.ROOT);
        t.via = "LUAR SALDO";
        if (!t.grup.equals("DENOM")) cu.paid = true;
        s.finishLater(t, 1);
        return key + " SDG DIPROSES @" + t.time.format(Util.HM) + ", TOTAL RP " + Util.money(c.amount) + " DIBAYAR " + c.method + ". TRX#" + t.id + " ";
    }

    /** Inject: a QRIS text or an Alfamart payment code for one order or bill; paid through /standin/pay. */
    private static Reply inject(Req r, String method) {
        State s = State.S;
        Agent a = s.agent(r.aes("kode"));
        Product p = s.product(r.aes("kode_produk"));
        JSONObject bill = p == null ? BillApi.item(r.aes("kode_produk")) : null;
        if (a == null || (p == null && bill == null)) return Http.status(400, "data tidak valid");
        long nom = Util.num(r.aes("nom"));
        JSONObject fee = State.seed.getJSONObject("fee");
        long total = method.equals("QRIS") ? nom + (long) Math.ceil(nom * fee.getDouble("qris") / 100) : nom + fee.getLong("alfa");
        State.PayCode c = s.newCode(a, "ORDER", method, total);
        c.product = p != null ? p.kode : bill.getString("kode_produk");
        c.tujuan = r.aes("tujuan");
        if (method.equals("QRIS")) {
            return Http.text("00020101021226590013ID.JAVAPAY.WWW0118" + c.code + "5204599953033605405" + total + "5802ID5907JAVAPAY6007JAKARTA", "text/plain");
        }
        return Http.text(c.code, "text/plain");
    }
}
