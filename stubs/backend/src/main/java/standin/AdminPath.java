// Stand-in for the app's backend: the admin path https://<any stand-in host>/standin/... with which a test
// or a person plays the phone, WhatsApp, the cashier and customer service (see README "Backend stand-in").
package standin;

import java.util.Locale;
import org.json.JSONArray;
import standin.Http.Reply;
import standin.Http.Req;
import standin.State.Agent;

final class AdminPath {
    private AdminPath() {}

    static void register(Http h) {
        h.prefix("/standin/", AdminPath::handle);
    }

    private static Reply handle(Req r) {
        String op = r.path.substring("/standin/".length());
        synchronized (State.class) {
            State s = State.S;
            switch (op) {
                case "reset":
                    State.reset();
                    synchronized (State.class) {
                        for (Agent a : State.S.agents.values()) Center.account(a);
                    }
                    return ok("reset to seed");
                case "otp": {
                    State.Sent m = s.lastOtp(r.std("n"));
                    if (m == null) return Http.status(404, "no OTP sent to " + r.std("n"));
                    return Http.json(LoginApi.o("to", m.to, "channel", m.channel, "otp", m.otp, "text", m.text, "time", m.time.format(Util.TS)));
                }
                case "sent": {
                    JSONArray arr = new JSONArray();
                    String n = Util.phone(r.std("n"));
                    for (State.Sent m : s.outbox) {
                        if (n.isEmpty() || m.to.equals(n)) arr.put(LoginApi.o("to", m.to, "channel", m.channel, "text", m.text, "time", m.time.format(Util.TS)));
                    }
                    return Http.json(arr);
                }
                case "wa":
                    return wa(s, r.std("from"), r.std("text"));
                case "pay": {
                    State.PayCode c = s.code(r.std("code"));
                    if (c == null) return Http.status(404, "no payment code " + r.std("code"));
                    String res = s.pay(c);
                    if (c.method.equals("OVO") && c.status.equals("PAID")) {
                        Agent a = s.agent(c.agent);
                        Center.push(a.username, "R.DEPOOVO " + c.phone + " SUKSES, SN: " + c.code + " DEPOSIT RP " + Util.money(c.amount)
                                + " MASUK, SALDO RP " + Util.money(a.saldo));
                    }
                    return ok(res);
                }
                case "codes": {
                    JSONArray arr = new JSONArray();
                    for (State.PayCode c : s.codes) {
                        if (!r.std("kode").isEmpty() && !c.agent.equalsIgnoreCase(r.std("kode"))) continue;
                        arr.put(LoginApi.o("code", c.code, "agent", c.agent, "kind", c.kind, "method", c.method, "amount", c.amount,
                                "status", c.status, "product", c.product, "tujuan", c.tujuan, "phone", c.phone));
                    }
                    return Http.json(arr);
                }
                case "cs": {
                    Agent a = s.agent(r.std("kode"));
                    if (a == null || r.std("text").isEmpty()) return Http.status(404, "no agent " + r.std("kode") + " or no text");
                    s.chat(a, "CS", r.std("text"));
                    return ok("sent");
                }
                case "agent": {
                    Agent a = s.agent(r.std("kode"));
                    if (a == null) a = s.byPhone(r.std("n"));
                    if (a == null) return Http.status(404, "no agent");
                    return Http.json(LoginApi.o("kode", a.kode, "nama", a.nama, "phone", a.phone, "password", a.password, "pin", a.pin,
                            "username", a.username, "saldo", a.saldo, "komisi", a.komisi, "poin", a.poin, "koin", a.koin,
                            "aktif", a.aktif, "devices", new JSONArray(a.devices), "upline", a.upline, "markup", a.markup,
                            "iklan", a.iklan, "iklan_aktif", a.iklanAktif));
                }
                default:
                    return Http.status(404, "admin paths: reset, otp?n=, sent?n=, wa?from=&text=, pay?code=, codes?kode=, cs?kode=&text=, agent?kode=|n=");
            }
        }
    }

    private static Reply ok(String msg) {
        return Http.json(LoginApi.o("status", "ok", "result", msg));
    }

    /** A WhatsApp text received from a number: Validasi's device text or LupaPin's RISETPIN#<AES(new PIN)>. */
    private static Reply wa(State s, String from, String text) {
        Agent a = s.byPhone(from);
        if (a == null) return Http.status(404, "no agent with phone " + from);
        String t = text.trim();
        if (t.toUpperCase(Locale.ROOT).startsWith("VALIDASI JAVAPAY#")) {
            String[] f = t.split("#");
            if (f.length < 3 || !f[1].equalsIgnoreCase(a.kode)) return Http.status(400, "validation text is not for " + a.kode);
            a.devices.add(Util.device(f[2]));
            s.notify(a.kode, "Perangkat " + (f.length > 3 ? f[3] : "") + " sudah terverifikasi.");
            return ok("device " + Util.device(f[2]) + " validated for " + a.kode);
        }
        if (t.toUpperCase(Locale.ROOT).startsWith("RISETPIN#")) {
            // The app (Inputpin's "Lupa PIN?") makes the new PIN; the text from the agent's own number proves it.
            String otp = Util.decrypt(t.substring(9));
            if (!otp.matches("\\d{6}")) return Http.status(400, "RISETPIN code " + otp + " is not a 6-digit PIN");
            a.pin = otp;
            return ok("PIN of " + a.kode + " is now " + otp);
        }
        return Http.status(400, "unknown WhatsApp text");
    }
}
