// Stand-in for the app's backend: the order "center" ym_user@chat.example. Logs in to the stand-in's
// prosody with Smack, reads each chat command an agent (<kode>@xmpp.example) sends, applies it to the
// state and answers about a second later (the app clears its single reply slot after sending and polls
// once a second). Also keeps the agents' XMPP accounts (prosodyctl register). Reads ym_user@ceklaporan.com
// too (the center Setting Server sets), answering from ym_user@chat.example, the sender the app accepts.
package standin;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import standin.State.Agent;

final class Center {
    static final String USER = "ym_user", DOMAIN = "chat.example", AGENTS = "xmpp.example", SERVERS = "ceklaporan.com";
    private static final String PASS = "center-" + Util.digits(12);
    private static XMPPTCPConnection conn;
    private static final Map<String, Long> nextSlot = new ConcurrentHashMap<>();

    private Center() {}

    /** Creates or updates an agent's XMPP account; its password is the agent's login password. */
    static void account(Agent a) {
        register(a.username, AGENTS, a.password);
    }

    private static void register(String user, String host, String pass) {
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", Main.run + "/prosody.cfg.lua", "register", user, host, pass)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            if (p.waitFor() != 0) Main.log("prosodyctl register " + user + "@" + host + ": " + out);
        } catch (Exception e) {
            Main.log("prosodyctl: " + e);
        }
    }

    static void start() throws Exception {
        register(USER, DOMAIN, PASS);
        register(USER, SERVERS, PASS);
        synchronized (State.class) {
            for (Agent a : State.S.agents.values()) account(a);
        }
        conn = login(DOMAIN);
        login(SERVERS);
        Main.log("center logged in as " + USER + "@" + DOMAIN + " and " + USER + "@" + SERVERS);
    }

    private static XMPPTCPConnection login(String domain) throws Exception {
        XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain).setHostAddress(InetAddress.getByName(Main.ip)).setPort(5222)
                .setUsernameAndPassword(USER, PASS).setResource("center")
                .setSecurityMode(SecurityMode.required).build();
        XMPPTCPConnection c = new XMPPTCPConnection(conf);
        c.connect().login();
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        ChatManager.getInstanceFor(c).addIncomingListener((from, message, chat) -> {
            String body = message.getBody();
            if (body == null || body.isBlank() || from.getLocalpartOrNull() == null) return;
            String user = from.getLocalpartOrNull().toString();
            Main.TIMER.execute(() -> receive(user, body));
        });
        return c;
    }

    private static void receive(String user, String body) {
        String reply;
        synchronized (State.class) {
            Agent a = State.S.byUser(user);
            Main.log("center <- " + user + ": " + body);
            if (a == null) reply = "LOGIN GAGAL, AKUN " + user.toUpperCase(Locale.ROOT) + " TIDAK DIKENAL";
            else if (!a.aktif) reply = "AKUN ANDA NONAKTIF, HUBUNGI UPLINE ANDA";
            else {
                try {
                    reply = handle(State.S, a, body.trim());
                } catch (RuntimeException e) {
                    Main.log("center error: " + e);
                    reply = "FORMAT SALAH: " + body.trim();
                }
            }
        }
        if (reply != null) push(user, reply);
    }

    /** Sends a message to an agent about a second after the last one, so the app's 1 s poll sees each. */
    static void push(String user, String text) {
        long now = System.currentTimeMillis();
        long at = Math.max(now + 1000, nextSlot.getOrDefault(user, 0L));
        nextSlot.put(user, at + 1300);
        Main.TIMER.schedule(() -> {
            try {
                ChatManager.getInstanceFor(conn).chatWith(JidCreate.entityBareFrom(user + "@" + AGENTS)).send(text);
                Main.log("center -> " + user + ": " + text.replace("\n", " | "));
            } catch (Exception e) {
                Main.log("center send: " + e);
            }
        }, at - now, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- commands

    static String handle(State s, Agent a, String c) {
        String u = c.toUpperCase(Locale.ROOT);
        String[] p = c.split("\\.", -1);
        if (u.startsWith("ADR.")) return adr(s, a, c.substring(4).trim());
        if (u.startsWith("REG#")) return reg(s, a, c.split("#", -1));
        if (u.startsWith("IKLAN#")) {
            a.iklan = c.substring(6).trim();
            return a.iklan.isEmpty() ? "IKLAN BERHASIL DIRESET" : "IKLAN BERHASIL DISIMPAN: " + a.iklan;
        }
        if (u.startsWith("STATIKLAN.")) {
            a.iklanAktif = u.endsWith(".AKTIF");
            return "IKLAN " + (a.iklanAktif ? "DIAKTIFKAN" : "DINONAKTIFKAN");
        }
        if (u.equals("CEKIKLAN")) return "CEK IKLAN SUKSES, " + (a.iklan.isEmpty() ? "Belum ada iklan" : a.iklan);
        if (u.startsWith("TUKARKOIN#")) return tukarKoin(s, a, Util.num(c.substring(10)));
        if (u.startsWith("TUKARPOIN.") && p.length >= 3) return tukarPoin(s, a, p[1], p[2], c);
        if (u.startsWith("POIN.BELI.") && p.length >= 4) return tukarPoin(s, a, p[2], p[3], c);
        if (u.equals("SALDO")) return saldo(a);
        if (u.startsWith("GN.") && c.lastIndexOf('.') > 3) {
            String pin = c.substring(c.lastIndexOf('.') + 1);
            if (!pin.equals(a.pin)) return wrongPin(c, pin);
            a.nama = c.substring(3, c.lastIndexOf('.')).trim().toUpperCase(Locale.ROOT);
            return "NAMA ANDA BERHASIL DIUBAH MENJADI " + a.nama;
        }
        if (u.startsWith("GP.") && p.length == 3) return gantiPin(a, p[1], p[2]);
        if ((u.startsWith("TS.") || u.startsWith("TARIK.")) && p.length == 4) return transfer(s, a, u.startsWith("TS."), p);
        if ((u.startsWith("ON.") || u.startsWith("OFF.")) && p.length == 3) return aktifasi(s, a, u.startsWith("ON."), p);
        if (u.startsWith("MARKUP.") && p.length == 4) return markup(s, a, p);
        if (u.startsWith("STATMUTTGL.")) return mutasi(s, a, c.substring(11));
        if (u.startsWith("REKTRXTGL.")) return rekap(s, a, c.substring(10));
        if (u.startsWith("STATTRXTGLTUJ.")) return statusTrx(s, a, p);
        if (u.startsWith("TIKET.") && p.length == 3) return tiket(s, a, p);
        if ((u.startsWith("R.INDO.") || u.startsWith("R.ALFA.") || u.startsWith("R.DEPOOVO.")) && p.length == 6) return deposit(s, a, p);
        if (u.startsWith("KAI.") && p.length == 3) return BillApi.payBooking(s, a, p[1], p[2], c);
        if (u.startsWith("JADWAL.") && p.length == 5) return jadwal(s, a, p, c);
        if (u.startsWith("HAPUSJADWAL.") && p.length == 3) return hapusJadwal(s, a, p, c);
        if (u.startsWith("TEBAK.") && p.length >= 3) return LainApi.tebak(s, a, p[1], c.substring(c.indexOf('.', 6) + 1));
        if (u.startsWith("CEK.") && p.length == 5 && BillApi.item(p[1]) == null && !ShopApi.group(s, p[1]).isEmpty()) return ShopApi.cek(s, a, p, c);
        if ((u.startsWith("CEK.") || u.startsWith("BYR.")) && p.length >= 5) return BillApi.bill(s, a, u.startsWith("BYR."), p, c);
        if (p.length >= 4 && p[1].matches("\\d+")) {
            if (!p[3].equals(a.pin)) return wrongPin(c, p[3]);
            return s.order(a, p[0].trim(), p[1], p[2].trim(), false);
        }
        return "FORMAT SALAH: " + mask(c, a.pin) + ". CONTOH: KODE.URUTAN.TUJUAN.PIN";
    }

    static String wrongPin(String cmd, String pin) {
        return "SALAH PIN. PIN YANG ANDA MASUKKAN SALAH. " + mask(cmd, pin) + " ";
    }

    static String mask(String cmd, String pin) {
        if (pin == null || pin.isEmpty()) return cmd;
        String[] p = cmd.split("\\.", -1);
        for (int i = 0; i < p.length; i++) if (p[i].equals(pin)) p[i] = "****";
        return String.join(".", p);
    }

    private static String adr(State s, Agent a, String text) {
        boolean dup = false;
        for (State.Chat ch : s.chats) {
            if (ch.agent.equals(a.kode) && ch.from.equals("AGEN") && ch.text.equals(text)
                    && ch.time.isAfter(LocalDateTime.now().minusMinutes(2))) dup = true;
        }
        if (!dup) s.chat(a, "AGEN", text);
        // the receipt goes back as the XMPP reply only; the conversation waits for customer service (cek_balasan ada=0)
        return "KELUHAN SUDAH KAMI TERIMA, NO TIKET #" + s.nextId("K") + ". CS KAMI AKAN SEGERA MEMBALAS DI MENU PESAN.";
    }

    private static String reg(State s, Agent a, String[] f) {
        if (f.length < 5) return "REG GAGAL, FORMAT: REG#NAMA#KOTA#NOMOR#SELISIH";
        String hp = Util.phone(f[3]);
        if (hp.length() < 9) return "REG GAGAL, NOMOR HP " + f[3] + " TIDAK VALID";
        if (s.byPhone(hp) != null) return "REG GAGAL, NOMOR HP " + hp + " SUDAH TERDAFTAR";
        long sel = Util.num(f[4]);
        String pass = "JM8" + Util.digits(4);
        Agent m = s.newAgent(f[1].trim(), f[2].trim(), hp, pass, Util.digits(6), a.kode, sel);
        s.send(hp, "SMS", "<#> JAVAPAY: selamat bergabung, kode agen " + m.kode + ", password anda " + pass
                + " silahkan login lalu ganti password. PIN transaksi " + m.pin + ".\n" + a.asig.replace("$!", "+"), null);
        return "REG SUKSES, MEMBER " + m.kode + " " + m.nama + " (" + hp + ") TERDAFTAR DENGAN MARKUP RP " + Util.money(sel)
                + ". PASSWORD DIKIRIM VIA SMS. SILAHKAN TRANSFER SALDO KE " + m.kode + " LEWAT MENU MITRA.";
    }

    private static String tukarKoin(State s, Agent a, long koin) {
        long rate = State.seed.optLong("koin_per_poin", 10);
        if (koin < 10 || koin > a.koin) return "TUKAR KOIN GAGAL, KOIN ANDA " + Util.money(a.koin) + " (MINIMAL 10 KOIN)";
        long poin = koin / rate;
        s.koin(a, -poin * rate, "TUKAR KOIN KE " + poin + " POIN");
        s.poin(a, poin, "DARI TUKAR " + poin * rate + " KOIN");
        return "TUKAR KOIN SUKSES, " + Util.money(poin * rate) + " KOIN MENJADI " + Util.money(poin) + " POIN. POIN ANDA " + Util.money(a.poin);
    }

    private static String tukarPoin(State s, Agent a, String kode, String pin, String cmd) {
        if (!pin.equals(a.pin)) return wrongPin(cmd, pin);
        JSONArray h = State.seed.getJSONArray("hadiah");
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.getJSONObject(i);
            if (!o.getString("kode").equalsIgnoreCase(kode)) continue;
            long need = o.getLong("jml_poin");
            if (a.poin < need) return "TUKAR POIN GAGAL, POIN TIDAK CUKUP. POIN ANDA " + Util.money(a.poin) + ", BUTUH " + Util.money(need);
            s.poin(a, -need, "TUKAR " + o.getString("nama"));
            if (o.has("saldo")) s.saldo(a, o.getLong("saldo"), "HADIAH POIN " + o.getString("nama"));
            s.notify(a.kode, "Penukaran " + need + " poin untuk " + o.getString("nama") + " sedang diproses.");
            return "TUKAR POIN SUKSES, " + Util.money(need) + " POIN DITUKAR DENGAN " + o.getString("nama").toUpperCase(Locale.ROOT)
                    + ". SISA POIN " + Util.money(a.poin) + ". HADIAH AKAN DIKIRIM.";
        }
        return "TUKAR POIN GAGAL, KODE HADIAH " + kode.toUpperCase(Locale.ROOT) + " TIDAK ADA";
    }

    static String saldo(Agent a) {
        return "INFO SALDO\nKODE: " + a.kode + "\nNAMA: " + a.nama + "\nSALDO: RP " + Util.money(a.saldo) + "\nPOIN (" + Util.money(a.poin)
                + "), KOIN (" + Util.money(a.koin) + "), KOMISI RP " + Util.money(a.komisi) + "\nSTATUS SUKSES";
    }

    private static String gantiPin(Agent a, String baru, String lama) {
        if (!lama.equals(a.pin)) return "GANTI PIN GAGAL, PIN LAMA SALAH";
        if (!baru.matches("\\d{4,10}")) return "GANTI PIN GAGAL, PIN BARU HARUS ANGKA 4-10 DIGIT";
        if (baru.equals(lama)) return "GANTI PIN GAGAL, PIN BARU SAMA DENGAN PIN LAMA";
        a.pin = baru;
        return "PIN ANDA BERHASIL DIUBAH, GUNAKAN PIN BARU UNTUK TRANSAKSI BERIKUTNYA";
    }

    private static String transfer(State s, Agent a, boolean ts, String[] p) {
        if (!p[3].equals(a.pin)) return wrongPin(String.join(".", p), p[3]);
        Agent m = s.agent(p[1]);
        long amt = Util.num(p[2]);
        String what = ts ? "TRANSFER SALDO KE " : "TARIK SALDO DARI ";
        if (m == null || !m.upline.equals(a.kode)) return what + p[1].toUpperCase(Locale.ROOT) + " GAGAL, BUKAN MEMBER ANDA";
        if (amt <= 0) return what + m.kode + " GAGAL, JUMLAH TIDAK VALID";
        Agent from = ts ? a : m, to = ts ? m : a;
        if (from.saldo < amt) return what + m.kode + " GAGAL, SALDO " + (ts ? "ANDA" : "MEMBER") + " TIDAK CUKUP (RP " + Util.money(from.saldo) + ")";
        s.saldo(from, -amt, (ts ? "TRANSFER KE " : "DITARIK OLEH ") + (ts ? m.kode : a.kode));
        s.saldo(to, amt, (ts ? "TRANSFER DARI " : "TARIK DARI ") + (ts ? a.kode : m.kode));
        return what + m.kode + " (" + m.nama + ") RP " + Util.money(amt) + " SUKSES. SALDO ANDA RP " + Util.money(a.saldo);
    }

    private static String aktifasi(State s, Agent a, boolean on, String[] p) {
        if (!p[2].equals(a.pin)) return wrongPin(String.join(".", p), p[2]);
        Agent m = s.agent(p[1]);
        if (m == null || !m.upline.equals(a.kode)) return "AKTIFASI GAGAL, " + p[1].toUpperCase(Locale.ROOT) + " BUKAN MEMBER ANDA";
        m.aktif = on;
        return "MEMBER " + m.kode + " (" + m.nama + ") " + (on ? "DIAKTIFKAN" : "DINONAKTIFKAN");
    }

    private static String markup(State s, Agent a, String[] p) {
        if (!p[3].equals(a.pin)) return wrongPin(String.join(".", p), p[3]);
        Agent m = s.agent(p[1]);
        if (m == null || !m.upline.equals(a.kode)) return "GANTI MARKUP GAGAL, " + p[1].toUpperCase(Locale.ROOT) + " BUKAN MEMBER ANDA";
        m.markup = Util.num(p[2]);
        return "MARKUP MEMBER " + m.kode + " (" + m.nama + ") SEKARANG RP " + Util.money(m.markup);
    }

    private static String mutasi(State s, Agent a, String arg) {
        LocalDate d = State.day(arg);
        if (d == null) return "CEK GAGAL, TANGGAL " + arg + " TIDAK VALID";
        StringBuilder b = new StringBuilder("MUTASI SALDO " + a.kode + " TGL " + d.format(Util.DMY) + "\n");
        int n = 0;
        long akhir = 0;
        for (State.Mut m : s.muts) {
            if (!m.agent.equals(a.kode) || !m.kind.equals("SALDO") || !m.time.toLocalDate().equals(d)) continue;
            b.append(m.time.format(Util.HM)).append("|").append(m.ket).append("|").append(m.amount > 0 ? "+" : "").append(Util.money(m.amount)).append("\n");
            akhir = m.after;
            n++;
        }
        if (n == 0) return "CEK GAGAL, TIDAK ADA MUTASI PADA " + d.format(Util.DMY);
        return b.append("SALDO AKHIR|RP ").append(Util.money(akhir)).append("|\nSELESAI\n").toString();
    }

    private static String rekap(State s, Agent a, String arg) {
        LocalDate d = State.day(arg);
        if (d == null) return "CEK GAGAL, TANGGAL " + arg + " TIDAK VALID";
        StringBuilder b = new StringBuilder("REKAP TRANSAKSI " + a.kode + " TGL " + d.format(Util.DMY) + "\n");
        for (String st : new String[] {"SUKSES", "PROSES", "GAGAL"}) {
            int n = 0;
            long sum = 0;
            for (State.Trx t : s.trx) {
                if (t.agent.equals(a.kode) && t.status.equals(st) && t.time.toLocalDate().equals(d)) {
                    n++;
                    sum += t.harga;
                }
            }
            b.append(st).append("|").append(n).append("|").append(sum > 0 && !st.equals("GAGAL") ? "-" : "").append(Util.money(sum)).append("\n");
        }
        long dep = 0;
        int nd = 0;
        for (State.Mut m : s.muts) {
            if (m.agent.equals(a.kode) && m.kind.equals("SALDO") && m.amount > 0 && m.time.toLocalDate().equals(d)) {
                dep += m.amount;
                nd++;
            }
        }
        return b.append("SALDO MASUK|").append(nd).append("|").append(Util.money(dep)).append("\nSELESAI\n").toString();
    }

    private static String statusTrx(State s, Agent a, String[] p) {
        LocalDate d = p.length > 1 ? State.day(p[1]) : null;
        if (d == null) return "CEK GAGAL, TANGGAL TIDAK VALID";
        String tujuan = p.length > 2 ? p[2].trim() : "";
        StringBuilder b = new StringBuilder("STATUS TRANSAKSI " + a.kode + " TGL " + d.format(Util.DMY) + "\n");
        int n = 0;
        for (State.Trx t : s.trx) {
            if (!t.agent.equals(a.kode) || !t.time.toLocalDate().equals(d) || (!tujuan.isEmpty() && !t.tujuan.contains(tujuan))) continue;
            b.append(t.kode).append("|").append(t.tujuan).append("|").append(Util.money(t.harga)).append("|").append(t.time.format(Util.HM))
                    .append("|").append(t.status).append("|").append(t.sn.isEmpty() ? "-" : t.sn).append("\n");
            n++;
        }
        if (n == 0) return "CEK GAGAL, TIDAK ADA TRANSAKSI" + (tujuan.isEmpty() ? "" : " KE " + tujuan) + " PADA " + d.format(Util.DMY);
        return b.append("SELESAI\n").toString();
    }

    private static String tiket(State s, Agent a, String[] p) {
        if (!p[2].equals(a.pin)) return wrongPin(String.join(".", p), p[2]);
        long amt = Util.num(p[1]);
        if (amt < 10000) return "TIKET GAGAL, MINIMAL DEPOSIT RP 10.000";
        long unik = amt + 1 + Util.RND.nextInt(999);
        State.PayCode c = s.newCode(a, "DEPOSIT", "TRANSFER", unik);
        JSONObject bank = State.seed.getJSONObject("bank");
        return "TIKET DEPOSIT " + c.code + ": SILAHKAN TRANSFER RP." + Util.money(unik) + " (NOMINAL HRS SAMA) KE " + bank.getString("nama")
                + " " + bank.getString("rekening") + " A/N " + bank.getString("atas_nama") + ", BERLAKU HARI INI.";
    }

    private static String deposit(State s, Agent a, String[] p) {
        String head = p[0] + "." + p[1];
        if (!p[5].equals(a.pin)) return wrongPin(String.join(".", p), p[5]);
        long amt = Util.num(p[2]) * 1000;
        if (amt < 10000) return head.toUpperCase(Locale.ROOT) + " GAGAL, MINIMAL DEPOSIT RP 10.000";
        String m = p[1].toUpperCase(Locale.ROOT);
        JSONObject fee = State.seed.getJSONObject("fee");
        if (m.equals("DEPOOVO")) {
            String hp = p[4].trim();
            State.PayCode c = s.newCode(a, "DEPOSIT", "OVO", amt);
            c.phone = hp;
            return "R.DEPOOVO " + hp + " SDG DIPROSES, SILAHKAN BUKA NOTIFIKASI OVO DI " + hp + " DAN BAYAR RP."
                    + Util.money(amt + (long) Math.ceil(amt * fee.getDouble("ovo") / 100)) + ", KODE " + c.code + ".";
        }
        String method = m.equals("INDO") ? "INDOMARET" : "ALFAMART";
        State.PayCode c = s.newCode(a, "DEPOSIT", method, amt);
        return head.toUpperCase(Locale.ROOT) + " KODE BAYAR " + method + " " + c.code + " RP." + Util.money(amt) + " (NOMINAL HRS SAMA) + BIAYA RP."
                + Util.money(fee.getLong(m.equals("INDO") ? "indo" : "alfa")) + ", TUNJUKKAN KE KASIR " + method + ". SALDO MASUK SETELAH DIBAYAR.";
    }

    private static String jadwal(State s, Agent a, String[] p, String c) {
        if (!p[4].equals(a.pin)) return wrongPin(c, p[4]);
        State.Product pr = s.product(p[1]);
        if (pr == null) return "JADWAL GAGAL, KODE PRODUK " + p[1].toUpperCase(Locale.ROOT) + " TIDAK DIKENAL";
        int tgl = (int) Util.num(p[3]);
        if (tgl < 1 || tgl > 28) return "JADWAL GAGAL, TANGGAL HARUS 1-28";
        State.Jadwal j = new State.Jadwal();
        j.id = ++s.seq;
        j.agent = a.kode;
        j.produk = pr.kode;
        j.tujuan = p[2].trim();
        j.tgl = String.valueOf(tgl);
        s.jadwal.add(j);
        return "JADWAL #" + j.id + " " + pr.kode + " KE " + j.tujuan + " SETIAP TANGGAL " + tgl + " BERHASIL DISIMPAN";
    }

    private static String hapusJadwal(State s, Agent a, String[] p, String c) {
        if (!p[2].equals(a.pin)) return wrongPin(c, p[2]);
        List<State.Jadwal> del = new ArrayList<>();
        for (State.Jadwal j : s.jadwal) if (j.agent.equals(a.kode) && String.valueOf(j.id).equals(p[1].trim())) del.add(j);
        if (del.isEmpty()) return "HAPUS JADWAL GAGAL, JADWAL #" + p[1] + " TIDAK ADA";
        s.jadwal.removeAll(del);
        return "JADWAL #" + p[1] + " BERHASIL DIHAPUS";
    }
}
