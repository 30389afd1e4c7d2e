package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cloud account server reg.vendor.example (a sign-in service, not rebuilt here):
 * it listens on the ports the app's ConnectServerTask callers name, at the address the host name
 * resolves to, reads one JSON request (the app sends it with no terminator, so it reads until the
 * object is complete), routes it by ActionType, answers and closes the socket. It keeps the accounts
 * in memory (password, profile, verified flag, bound routers with their bind times), makes every SMS
 * code itself, prints it and keeps it (code(account)) so a person or a test can read it.
 * Replies are {"Status":true,...} or {"Status":false,"Message":n}; a sent ASMS code is an empty reply.
 */
public class AccountServerStandIn {

    /** LG; ASMS, AVF; RGT; MAPSMS, MAPFVF, MAP; MUI; MRDN, BRD, URD, GBU. */
    public static final int[] PORTS = {36924, 61432, 56723, 51130, 16972, 28409, 54430, 37362, 26429,
            11166, 19312, 16779, 11312, 29166, 28930, 19372, 45409};

    /** A cloud account. Phone, Mail and Birthday may be null (sent as JSON null). */
    public static class Account {
        public String password, nickname, phone, mail, country = "CN", birthday;
        public int sex = 1, constellation;
        public boolean verified;
        /** Bound routers by MAC: {name, bind time}. */
        public final Map<String, String[]> routers = new LinkedHashMap<>();
    }

    private final List<ServerSocket> servers = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> resetAllowed = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private String nextType, nextReply;
    private boolean holdNext;

    public AccountServerStandIn() throws IOException {
        InetAddress address = InetAddress.getByName("reg.vendor.example");
        for (int port : PORTS) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(address, port));
            servers.add(server);
            Thread thread = new Thread(() -> accept(server), "account-server-" + port);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /** Adds a verified account, as if it had registered and entered its code. */
    public synchronized Account add(String account, String password, String nickname) {
        Account a = new Account();
        a.password = password;
        a.nickname = nickname;
        a.phone = account;
        a.verified = true;
        accounts.put(account, a);
        return a;
    }

    public synchronized Account account(String account) {
        return accounts.get(account);
    }

    /**
     * Answers the next request of this ActionType with this text instead (a malformed or cut-off reply,
     * after the request has had its effect); with hold, keeps that socket open until the app gives up.
     */
    public synchronized void replyNext(String actionType, String reply, boolean hold) {
        nextType = actionType;
        nextReply = reply;
        holdNext = hold;
    }

    /** The last SMS code sent to this account. */
    public synchronized String code(String account) {
        return codes.get(account);
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(5000);
            String reply;
            boolean hold = false;
            try {
                JSONObject req = new JSONObject(readObject(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
                reply = answer(req);
                synchronized (this) {
                    if (req.optString("ActionType").equals(nextType)) {
                        reply = nextReply;
                        hold = holdNext;
                        nextType = null;
                    }
                }
            } catch (JSONException e) {
                reply = fail(0);
            }
            OutputStream out = s.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (hold) {
                s.setSoTimeout(15000);
                s.getInputStream().read();
            }
        } catch (IOException e) {
            System.out.println("[account server] " + e);
        }
    }

    /** Reads one JSON object: up to the brace that closes the first one, outside strings. */
    private static String readObject(Reader in) throws IOException {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean inString = false, escaped = false;
        for (int c; (c = in.read()) != -1; ) {
            text.append((char) c);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                break;
            }
        }
        return text.toString();
    }

    private synchronized String answer(JSONObject req) throws JSONException {
        String type = req.optString("ActionType");
        String name = req.optString("Account");
        Account a = accounts.get(name);
        switch (type) {
            case "LG":
                if (a == null) return fail(1);
                if (!a.password.equals(req.getString("Password"))) return fail(2);
                return a.verified ? profile(a).put("VF_state", true).toString()
                        : ok().put("VF_state", false).toString();
            case "RGT":
                if (req.getString("Register_type").equals("WC")) {
                    // WeChat: the unionid is the account and the password; a new account is verified
                    if (a != null) return profile(a).toString();
                    a = add(name, req.getString("Password"), req.getString("Nick_name"));
                    a.phone = null;
                    return ok().toString();
                }
                if (a != null) return fail(1);
                a = add(name, req.getString("Password"), req.getString("Nick_name"));
                a.verified = false;
                sendCode(name);
                return ok().toString();
            case "ASMS":
                if (a == null) return fail(1);
                sendCode(name);
                return "";
            case "AVF":
                if (a == null) return fail(1);
                if (!req.getString("VF_code").equals(codes.get(name))) return fail(2);
                codes.remove(name);
                a.verified = true;
                return ok().toString();
            case "MAPSMS":
                if (a == null) return fail(1);
                sendCode(name);
                return ok().toString();
            case "MAPFVF":
                if (a == null) return fail(1);
                if (!req.getString("VF_code").equals(codes.get(name))) return fail(2);
                codes.remove(name);
                resetAllowed.add(name);
                return ok().toString();
            case "MAP":
                if (a == null) return fail(1);
                if (!resetAllowed.remove(name)) return fail(0);
                a.password = req.getString("Password");
                return ok().toString();
            case "MUI":
                if (a == null || !a.password.equals(req.getString("Password"))) return fail(1);
                a.nickname = req.getString("Nick_name");
                a.phone = req.getString("Phone");
                a.mail = req.getString("Mail");
                a.country = req.getString("Country");
                a.sex = req.getInt("Sex");
                a.birthday = req.getString("Birthday");
                a.constellation = req.getInt("Constellation");
                return ok().toString();
            default:
                return routerRequest(type, a, req);
        }
    }

    /** MRDN, BRD, URD and GBU: a router (Device_Mac, 12 lowercase hex digits) and the account. */
    private String routerRequest(String type, Account a, JSONObject req) throws JSONException {
        String mac = req.optString("Device_Mac");
        if (a == null) return fail(0);
        if (!mac.matches("[0-9a-f]{12}")) return fail(1);
        String[] bound = a.routers.get(mac);
        switch (type) {
            case "MRDN":
                if (bound == null) return fail(1);
                bound[0] = req.getString("Device_name");
                return ok().toString();
            case "BRD":
                if (bound != null) return fail(2);
                a.routers.put(mac, new String[]{req.getString("Device_name"),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())});
                return ok().toString();
            case "URD":
                if (bound == null) return fail(2);
                a.routers.remove(mac);
                return ok().toString();
            case "GBU":
                if (bound == null) return fail(2);
                JSONArray users = new JSONArray();
                for (Map.Entry<String, Account> e : accounts.entrySet()) {
                    String[] router = e.getValue().routers.get(mac);
                    if (router != null) {
                        users.put(new JSONObject().put("Account", e.getKey())
                                .put("Nick_name", e.getValue().nickname).put("Bind_time", router[1]));
                    }
                }
                return ok().put("Bound_User", users).toString();
            default:
                return fail(0);
        }
    }

    /** The profile and bound routers, as the login reply and the WeChat register reply carry them. */
    private static JSONObject profile(Account a) throws JSONException {
        JSONArray routers = new JSONArray();
        for (Map.Entry<String, String[]> r : a.routers.entrySet()) {
            routers.put(new JSONObject().put("Device_Mac", r.getKey()).put("Device_name", r.getValue()[0]));
        }
        return ok().put("Nick_name", a.nickname).put("Phone", orNull(a.phone)).put("Mail", orNull(a.mail))
                .put("Country", a.country).put("Sex", a.sex).put("Birthday", orNull(a.birthday))
                .put("Constellation", a.constellation).put("Pair_Device", routers);
    }

    private void sendCode(String account) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(account, code);
        System.out.println("[account server] SMS code for " + account + ": " + code);
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Status", true);
    }

    private static String fail(int message) {
        return "{\"Status\":false,\"Message\":" + message + "}";
    }
}
