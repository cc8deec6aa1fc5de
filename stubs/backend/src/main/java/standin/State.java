// Stand-in for the app's backend: the state (seeded from stubs/backend/seed.json, kept in memory) and
// the operations that change it, shared by the HTTP endpoints and the order center.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

final class State {
    static final class Agent {
        String kode, nama, phone, password, pin, kota = "", username, upline = "", iklan = "", asig = "", token = "", referal = "";
        long saldo, komisi, poin, koin, markup;
        boolean aktif = true, iklanAktif = true;
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, Long> jual = new LinkedHashMap<>();
        String failDay = "";
        int fails;
    }

    static final class Product {
        String kode, nama, grup, operator, lokasi = "";
        long harga, hrg, poin = 1;
        boolean open = true;
    }

    static final class Customer {
        String produk, idpel, nama, periode = "";
        long tagihan, admin, peserta;
        boolean paid;
    }

    static final class Trx {
        int id;
        String agent, kode, nama, tujuan, counter, grup = "", operator = "", status = "PROSES", sn = "", struk = "0", judul = "", regeksn = "", info = "", via = "SALDO";
        LocalDateTime time = LocalDateTime.now();
        long harga, jual;
    }

    static final class Mut {
        String agent, kind, ket;
        LocalDateTime time = LocalDateTime.now();
        long amount, after;
    }

    /** A code that a cashier, QRIS or a bank transfer pays: a deposit, or an order paid outside the balance. */
    static final class PayCode {
        String code, agent, kind, method, product = "", tujuan = "", phone = "", status = "PENDING";
        LocalDateTime time = LocalDateTime.now();
        long amount;
    }

    static final class Reg {
        String id, nama, kota, phone, pass, pin, promo, referal, otp, imei, asig;
        int tries;
    }

    static final class Sent {
        String to, channel, text, otp;
        LocalDateTime time = LocalDateTime.now();
    }

    static final class Chat {
        String agent, from, text;
        LocalDateTime time = LocalDateTime.now();
    }

    static final class Notif {
        String agent, text;
        boolean read;
        LocalDateTime time = LocalDateTime.now();
    }

    static final class Jadwal {
        int id;
        String agent, produk, tujuan, tgl;
    }

    static final class Booking {
        String code, agent, jadwal, nama, phone, status = "BOOKED", seat = "";
        long price;
    }

    static State S;
    static JSONObject seed;

    final Map<String, Agent> agents = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final List<Customer> customers = new ArrayList<>();
    final List<Trx> trx = new ArrayList<>();
    final List<Mut> muts = new ArrayList<>();
    final List<PayCode> codes = new ArrayList<>();
    final Map<String, Reg> regs = new LinkedHashMap<>();
    final List<Sent> outbox = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final List<Notif> notifs = new ArrayList<>();
    final List<Jadwal> jadwal = new ArrayList<>();
    final List<Booking> bookings = new ArrayList<>();
    final Map<String, String> quiz = new LinkedHashMap<>();
    int seq = 1000;

    static void load(Path file) throws Exception {
        seed = new JSONObject(Files.readString(file));
        reset();
    }

    /** Back to the seed (admin path /standin/reset). */
    static void reset() {
        synchronized (State.class) {
            State s = new State();
            JSONArray ag = seed.getJSONArray("agents");
            for (int i = 0; i < ag.length(); i++) {
                JSONObject o = ag.getJSONObject(i);
                Agent a = new Agent();
                a.kode = o.getString("kode");
                a.nama = o.getString("nama");
                a.phone = Util.phone(o.getString("phone"));
                a.password = o.getString("password");
                a.pin = o.getString("pin");
                a.kota = o.optString("kota");
                a.saldo = o.getLong("saldo");
                a.komisi = o.optLong("komisi");
                a.poin = o.optLong("poin");
                a.koin = o.optLong("koin");
                a.markup = o.optLong("markup");
                a.upline = o.optString("upline");
                a.iklan = o.optString("iklan");
                a.username = a.kode.toLowerCase(Locale.ROOT);
                JSONArray dev = o.optJSONArray("devices");
                for (int d = 0; dev != null && d < dev.length(); d++) a.devices.add(Util.device(dev.getString(d)));
                s.agents.put(a.kode, a);
            }
            JSONArray pr = seed.getJSONArray("products");
            for (int i = 0; i < pr.length(); i++) {
                JSONObject o = pr.getJSONObject(i);
                Product p = new Product();
                p.kode = o.getString("kode").toUpperCase(Locale.ROOT);
                p.nama = o.getString("nama");
                p.grup = o.getString("grup");
                p.operator = o.getString("operator");
                p.harga = o.getLong("harga");
                p.hrg = o.optLong("hrg", p.harga + 1500);
                p.poin = o.optLong("poin", 1);
                p.open = !"CLOSE".equals(o.optString("status"));
                p.lokasi = o.optString("lokasi", "NASIONAL");
                s.products.put(p.kode, p);
            }
            JSONArray cu = seed.getJSONArray("customers");
            for (int i = 0; i < cu.length(); i++) {
                JSONObject o = cu.getJSONObject(i);
                Customer c = new Customer();
                c.produk = o.getString("produk");
                c.idpel = o.getString("idpel");
                c.nama = o.getString("nama");
                c.periode = o.optString("periode");
                c.tagihan = o.optLong("tagihan");
                c.admin = o.optLong("admin");
                c.peserta = o.optLong("peserta", 1);
                s.customers.add(c);
            }
            // Past transactions: the seeded balance is what is left after them.
            JSONArray tx = seed.optJSONArray("trx");
            List<Trx> past = new ArrayList<>();
            for (int i = 0; tx != null && i < tx.length(); i++) {
                JSONObject o = tx.getJSONObject(i);
                Trx t = s.newTrx(s.agent(o.getString("agent")), o.getString("kode"), o.getString("nama"), o.getString("tujuan"), "1", o.getLong("harga"), o.getLong("jual"));
                t.time = LocalDate.now().minusDays(o.getInt("hari")).atTime(java.time.LocalTime.parse(o.getString("jam")));
                t.status = o.getString("status");
                t.sn = o.getString("sn");
                t.struk = o.optString("struk", "0");
                t.judul = o.optString("judul");
                t.regeksn = o.optString("regeksn");
                t.info = o.optString("info");
                if (!t.status.equals("GAGAL")) past.add(t);
            }
            for (Trx t : past) s.agent(t.agent).saldo += t.harga;
            for (Trx t : past) {
                s.saldo(s.agent(t.agent), -t.harga, "TRX " + t.kode + "." + t.tujuan + " #" + t.id);
                s.muts.get(s.muts.size() - 1).time = t.time;
            }
            JSONArray nf = seed.optJSONArray("notifications");
            for (int i = 0; nf != null && i < nf.length(); i++) s.notify("", nf.getString(i));
            S = s;
        }
    }

    // ---------------------------------------------------------------- lookups

    Agent agent(String kode) {
        return kode == null ? null : agents.get(kode.trim().toUpperCase(Locale.ROOT));
    }

    Agent byPhone(String phone) {
        String p = Util.phone(phone);
        for (Agent a : agents.values()) if (!p.isEmpty() && a.phone.equals(p)) return a;
        return null;
    }

    Agent byUser(String user) {
        for (Agent a : agents.values()) if (a.username.equalsIgnoreCase(user)) return a;
        return null;
    }

    Product product(String kode) {
        return kode == null ? null : products.get(kode.trim().toUpperCase(Locale.ROOT));
    }

    Customer customer(String produk, String idpel) {
        for (Customer c : customers) if (c.produk.equalsIgnoreCase(produk) && c.idpel.equals(idpel)) return c;
        return null;
    }

    /** The agent's buying price: the base price plus the markup its upline set. */
    long price(Agent a, Product p) {
        return p.harga + a.markup;
    }

    long sellPrice(Agent a, Product p) {
        return a.jual.getOrDefault(p.kode, Math.max(p.hrg + a.markup, price(a, p)));
    }

    /** Operator of a phone number by its prefix (seed "operators"). */
    String operatorOf(String phone) {
        String n = Util.phone(phone);
        JSONArray ops = seed.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++) {
            JSONArray pre = ops.getJSONObject(i).getJSONArray("prefix");
            for (int j = 0; j < pre.length(); j++) if (n.startsWith(pre.getString(j))) return ops.getJSONObject(i).getString("nama");
        }
        return "";
    }

    // ---------------------------------------------------------------- money

    void saldo(Agent a, long amount, String ket) {
        a.saldo += amount;
        mut(a, "SALDO", ket, amount, a.saldo);
    }

    void poin(Agent a, long amount, String ket) {
        a.poin += amount;
        mut(a, "POIN", ket, amount, a.poin);
    }

    void koin(Agent a, long amount, String ket) {
        a.koin += amount;
        mut(a, "KOIN", ket, amount, a.koin);
    }

    private void mut(Agent a, String kind, String ket, long amount, long after) {
        Mut m = new Mut();
        m.agent = a.kode;
        m.kind = kind;
        m.ket = ket;
        m.amount = amount;
        m.after = after;
        muts.add(m);
    }

    void notify(String agent, String text) {
        Notif n = new Notif();
        n.agent = agent;
        n.text = text;
        notifs.add(n);
    }

    List<Notif> notifs(Agent a) {
        List<Notif> l = new ArrayList<>();
        for (Notif n : notifs) if (n.agent.isEmpty() || n.agent.equals(a.kode)) l.add(n);
        return l;
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    // ---------------------------------------------------------------- orders

    /** A product order "KODE.counter.tujuan.PIN[.enduser]" after the PIN was checked; returns the
     *  center's answer. paid: the price was paid outside the balance (QRIS, Alfamart). */
    String order(Agent a, String kode, String counter, String tujuan, boolean paid) {
        Product p = product(kode);
        String key = kode.toUpperCase(Locale.ROOT) + "." + tujuan;
        if (p == null) return key + " GAGAL. KODE PRODUK " + kode.toUpperCase(Locale.ROOT) + " TIDAK DIKENAL, CEK DAFTAR HARGA.";
        if (!p.open) return key + " GAGAL. PRODUK " + p.nama.toUpperCase(Locale.ROOT) + " SEDANG GANGGUAN, SILAHKAN COBA LAGI NANTI.";
        if (tujuan.length() < 4) return key + " GAGAL. NOMOR TUJUAN TIDAK VALID.";
        for (Trx t : trx) {
            if (t.agent.equals(a.kode) && t.kode.equals(p.kode) && t.tujuan.equals(tujuan) && t.counter.equals(counter)
                    && t.time.toLocalDate().equals(LocalDate.now()) && !t.status.equals("GAGAL")) {
                return key + " SDH PERNAH JAM " + t.time.format(Util.HM) + " @" + t.time.format(Util.HM) + ", STATUS " + t.status
                        + ". TRX#" + t.id + " ULANGI DENGAN URUTAN BERIKUTNYA.";
            }
        }
        long harga = price(a, p);
        if (!paid && a.saldo < harga) {
            return key + " GAGAL. SALDO TIDAK CUKUP, HARGA RP " + Util.money(harga) + ", SALDO RP " + Util.money(a.saldo) + ".";
        }
        Trx t = newTrx(a, p.kode, p.nama, tujuan, counter, harga, sellPrice(a, p));
        t.grup = p.grup;
        t.operator = p.operator;
        if (paid) t.via = "LUAR SALDO";
        else saldo(a, -harga, "TRX " + p.kode + "." + tujuan + " #" + t.id);
        finishLater(t, p.poin);
        return key + " SDG DIPROSES @" + t.time.format(Util.HM) + ", HARGA RP " + Util.money(harga) + ", SALDO RP "
                + Util.money(a.saldo) + ". TRX#" + t.id + " TERIMA KASIH.";
    }

    Trx newTrx(Agent a, String kode, String nama, String tujuan, String counter, long harga, long jual) {
        Trx t = new Trx();
        t.id = ++seq;
        t.agent = a.kode;
        t.kode = kode;
        t.nama = nama;
        t.tujuan = tujuan;
        t.counter = counter;
        t.harga = harga;
        t.jual = jual;
        trx.add(t);
        return t;
    }

    /** An order is "PROSES" for a few seconds, then the provider answers "SUKSES" with a serial number. */
    void finishLater(Trx t, long poin) {
        Main.TIMER.schedule(() -> {
            synchronized (State.class) {
                if (S.trx.contains(t) && t.status.equals("PROSES")) succeed(t, poin, t.sn.isEmpty() ? Util.digits(16) : t.sn);
            }
        }, 3, TimeUnit.SECONDS);
    }

    void succeed(Trx t, long poin, String sn) {
        t.status = "SUKSES";
        t.sn = sn;
        Agent a = agent(t.agent);
        if (a == null) return;
        if (poin > 0) poin(a, poin, "POIN TRX #" + t.id + " " + t.kode);
        Agent up = agent(a.upline);
        if (up != null && a.markup > 0) {
            up.komisi += a.markup;
            mut(up, "KOMISI", "KOMISI TRX #" + t.id + " DARI " + a.kode, a.markup, up.komisi);
        }
        notify(a.kode, "Transaksi " + t.kode + " ke " + t.tujuan + " SUKSES. SN: " + t.sn);
    }

    /** A code paid by the cashier, QRIS or the bank (admin path /standin/pay). */
    String pay(PayCode c) {
        if (!c.status.equals("PENDING")) return "code " + c.code + " is " + c.status;
        Agent a = agent(c.agent);
        if (a == null) return "no agent";
        c.status = "PAID";
        if (c.kind.equals("ORDER")) {
            JSONObject bill = BillApi.item(c.product);
            String r = bill != null ? ShopApi.payBill(this, a, c, bill) : order(a, c.product, "1", c.tujuan, true);
            notify(a.kode, "Pembayaran " + c.method + " RP " + Util.money(c.amount) + " diterima: " + r);
            return r;
        }
        saldo(a, c.amount, "DEPOSIT " + c.method + " " + c.code);
        notify(a.kode, "Deposit " + c.method + " RP " + Util.money(c.amount) + " sudah masuk ke saldo anda.");
        return "DEPOSIT RP " + Util.money(c.amount) + " MASUK, SALDO RP " + Util.money(a.saldo);
    }

    PayCode code(String code) {
        for (PayCode c : codes) if (c.code.equals(code)) return c;
        return null;
    }

    PayCode newCode(Agent a, String kind, String method, long amount) {
        PayCode c = new PayCode();
        c.code = method.startsWith("QRIS") ? "QR" + Util.digits(10) : Util.digits(12);
        c.agent = a.kode;
        c.kind = kind;
        c.method = method;
        c.amount = amount;
        codes.add(c);
        return c;
    }

    /** The text the backend "sends" by SMS or WhatsApp; OTP texts keep the app hash for the SMS Retriever. */
    Sent send(String to, String channel, String text, String otp) {
        Sent s = new Sent();
        s.to = Util.phone(to);
        s.channel = channel;
        s.text = text;
        s.otp = otp;
        outbox.add(s);
        Main.log(channel + " to " + s.to + ": " + text.replace("\n", " | "));
        return s;
    }

    Sent lastOtp(String phone) {
        String p = Util.phone(phone);
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).to.equals(p) && outbox.get(i).otp != null) return outbox.get(i);
        return null;
    }

    void chat(Agent a, String from, String text) {
        Chat c = new Chat();
        c.agent = a.kode;
        c.from = from;
        c.text = text;
        chats.add(c);
    }

    /** A new agent (registration or an upline's REG#) with its XMPP account. */
    Agent newAgent(String nama, String kota, String phone, String pass, String pin, String upline, long markup) {
        int n = agents.size() + 1;
        String kode;
        do {
            kode = String.format("JP%04d", n++);
        } while (agents.containsKey(kode));
        Agent a = new Agent();
        a.kode = kode;
        a.nama = nama.toUpperCase(Locale.ROOT);
        a.kota = kota;
        a.phone = Util.phone(phone);
        a.password = pass;
        a.pin = pin;
        a.upline = upline;
        a.markup = markup;
        a.username = kode.toLowerCase(Locale.ROOT);
        agents.put(kode, a);
        Center.account(a);
        return a;
    }

    /** Day of a "d/MM/yyyy" or plain day-of-month argument. */
    static LocalDate day(String s) {
        String t = s.trim();
        try {
            if (t.contains("/")) {
                String[] p = t.split("/");
                return LocalDate.of(Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[0].trim()));
            }
            if (t.contains("-")) return LocalDate.parse(t, Util.DMY);
            return LocalDate.now().withDayOfMonth(Integer.parseInt(t));
        } catch (Exception e) {
            return null;
        }
    }
}
