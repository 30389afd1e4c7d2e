package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the home router (a device, not rebuilt here): an HTTP server on this machine that keeps an
 * nvram-like name/value store per nvramType and the admin password, and answers the router web API's
 * {@code /goform/<cmd>} requests in the reply formats the app parses. A login is tied to the client's
 * address, as on the router. Values set are the values later read.
 */
public class RouterStandIn {

    /** A device on the router's LAN, as getHostInfoAjax lists it. */
    public static class Host {
        final String name, ip, mac;
        long upload, download;

        Host(String name, String ip, String mac) {
            this.name = name;
            this.ip = ip;
            this.mac = mac;
        }
    }

    private final HttpServer server;
    private final String macAddr;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Map<String, String>> nvram = new HashMap<>();
    private final Set<String> loggedIn = Collections.synchronizedSet(new HashSet<String>());
    private final List<Host> hosts = new ArrayList<>();
    private final List<String[]> neighbours = new ArrayList<>();
    private long trafficBytes;
    /** Whether a cable link to the internet is up (getWanStatusAjax 3) or not (0). */
    public volatile boolean wanLink = true;
    /** Commands run by cmd.jcg, in order (save, reboot, loadDefault, ...). */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The work folder of the router's file server (stubs/samba/samba.sh), whose folder "disk" stands
     * for the USB disk (/media/sda1) and is shared folder by folder; null: no disk.
     */
    public volatile File samba;
    /** While set, each request waits here for a permit before it is answered: a test can hold one in flight. */
    public volatile Semaphore gate;
    /** A form whose requests the router drops unanswered (the connection closes), e.g. "getSysInfoAjax"; null: none. */
    public volatile String drop;

    /**
     * @param address a loopback address: the gateway the phone derives from its Wi-Fi address
     * @param port    80 for the app's ConnectTask
     * @param macAddr the router's MAC, 12 lowercase hex digits: the BSSID the phone is given
     */
    public RouterStandIn(String address, int port, String macAddr) throws IOException {
        this.macAddr = macAddr;
        loadDefault();
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/goform/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String get(String nvramType, String name) {
        return nvram.get(nvramType).get(name);
    }

    public synchronized void set(String nvramType, String name, String value) {
        nvram.get(nvramType).put(name, value);
    }

    public synchronized Host addHost(String name, String ip, String mac) {
        Host host = new Host(name, ip, mac);
        hosts.add(host);
        return host;
    }

    /** A network the router's site survey finds: channel, SSID, BSSID, security, signal %. */
    public synchronized void addNeighbour(int channel, String ssid, String bssid, String security, int signal) {
        neighbours.add(new String[]{String.valueOf(channel), ssid, bssid, security, String.valueOf(signal),
                "11b/g/n", "NONE", "In", "NO", "0"});
    }

    /** Factory settings: the admin password is empty. */
    private synchronized void loadDefault() {
        Map<String, String> rt2860 = new LinkedHashMap<>();
        rt2860.put("Password", "");
        rt2860.put("SSID1", "SmartRouter");
        rt2860.put("WPAPSK1", "12345678");
        rt2860.put("AuthMode", "WPAPSKWPA2PSK;OPEN");
        rt2860.put("EncrypType", "AES;NONE");
        rt2860.put("HideSSID", "0;0");
        rt2860.put("BssidNum", "1");
        rt2860.put("SSID2", "SmartRouter-Guest");
        rt2860.put("WPAPSK2", "");
        rt2860.put("Channel", "0");
        rt2860.put("TxPower", "100");
        rt2860.put("gapRules", "");
        rt2860.put("AccessControlHostList0", "");
        rt2860.put("IpQosList", "");
        rt2860.put("wanConnectionMode", "DHCP");
        rt2860.put("lan_ipaddr", "192.168.10.1");
        Map<String, String> rtdev = new LinkedHashMap<>();
        rtdev.put("SSID1", "SmartRouter-5G");
        rtdev.put("WPAPSK1", "12345678");
        rtdev.put("AuthMode", "WPAPSKWPA2PSK;OPEN");
        rtdev.put("EncrypType", "AES;NONE");
        rtdev.put("HideSSID", "0;0");
        rtdev.put("TxPower", "100");
        rtdev.put("AccessControlHostList0", "");
        nvram.put("rt2860", rt2860);
        nvram.put("rtdev", rtdev);
        loggedIn.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Semaphore held = gate;
        if (held != null) {
            held.acquireUninterruptibly();
        }
        String path = exchange.getRequestURI().getRawPath().substring("/goform/".length());
        if (path.equals(drop)) {
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = answer(path, query == null ? "" : query, client).getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            trafficBytes += body.length + exchange.getRequestURI().toString().length();
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(String cmd, String query, String client) {
        if (!cmd.endsWith(".jcg") && !cmd.endsWith("Ajax")) {
            return "Form " + cmd + " is not defined"; // as the router's web server answers a form it has not
        }
        Map<String, String> params = parse(query);
        String type = params.containsKey("nvramType") ? params.get("nvramType") : "rt2860";
        switch (cmd) {
            case "login.jcg":
                if ("admin".equals(params.get("Login")) && get("rt2860", "Password").equals(params.get("Password"))) {
                    loggedIn.add(client);
                    return "0";
                }
                return "2";
            case "logout.jcg":
                loggedIn.remove(client);
                return "0";
            case "getSysInfoAjax":
                return sysInfo(query);
            default:
                break;
        }
        if (!loggedIn.contains(client)) {
            return "2";
        }
        switch (cmd) {
            case "get.jcg":
                return getValues(params, type);
            case "set.jcg":
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (!e.getKey().equals("nvramType")) {
                        nvram.get(type).put(e.getKey(), e.getValue());
                    }
                }
                return "0";
            case "cmd.jcg":
                for (String action : params.get("cmd").split(";")) {
                    commands.add(action);
                    if (action.equals("loadDefault")) {
                        loadDefault();
                    } else if (action.equals("reboot")) {
                        loggedIn.clear();
                    } else if (action.equals("setApCliMode")) {
                        nvram.get("rt2860").put("ApCliMode", params.get("ApCliMode"));
                    } else if (action.equals("restartStorage") && samba != null) {
                        samba("shares", samba.getPath());
                    }
                }
                return "0";
            case "getWanStatusAjax":
                return wanLink ? "3" : "0";
            case "getWanConnectModeAjax":
                return "1".equals(get("rt2860", "ApCliMode")) ? "1" : "0";
            case "getWanUpTimeAjax":
                return wanLink ? String.valueOf(upTime()) : "0";
            case "getWanIpAjax":
                return wanLink ? wanIp() : "-1";
            case "getSysGatewayAjax":
                return wanLink ? (isStatic() ? get("rt2860", "wan_gateway") : "100.64.0.1") : "-1";
            case "getSysDnsAjax":
                return wanLink ? (isStatic() ? get("rt2860", "wan_primary_dns") : "100.64.0.1") : "-1";
            case "getHostNumAjax":
                return String.valueOf(hosts.size());
            case "getHostInfoAjax":
                return hostInfo();
            case "getTrafficInfoAjax":
                return "0,0,0,0,0,0,0,0,0,0,0," + trafficBytes;
            case "usb.jcg":
                return usb(params);
            case "getWlanSiteSurveyAjax":
                StringBuilder survey = new StringBuilder();
                for (String[] ap : neighbours) {
                    survey.append(survey.length() == 0 ? "" : "\n").append(String.join("\r", ap));
                }
                return survey.toString();
            default:
                return "2";
        }
    }

    /** Adds, renames (to newName) or deletes a top-level folder of the USB disk. */
    private String usb(Map<String, String> params) {
        if (samba == null) {
            return "1";
        }
        File disk = new File(samba, "disk");
        File dir = new File(disk, params.get("dirPathName"));
        switch (params.get("type")) {
            case "add":
                return dir.mkdir() ? "0" : "1";
            case "edit":
                return dir.renameTo(new File(disk, params.get("newName"))) ? "0" : "1";
            case "delete":
                return delete(dir) ? "0" : "1";
            default:
                return "2";
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return file.delete();
    }

    /** Runs stubs/samba/samba.sh (start DIR ADDR PASSWORD, shares DIR, stop DIR) and waits for it. */
    public static void samba(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/samba/samba.sh"));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
            String text = output.hasNext() ? output.next() : "";
            if (process.waitFor() != 0) {
                throw new IllegalStateException("samba.sh " + args[0] + " failed: " + text);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getValues(Map<String, String> params, String type) {
        switch (params.get("getType")) {
            case "1":
                StringBuilder lines = new StringBuilder();
                for (String name : params.get("names").split(";")) {
                    String value = nvram.get(type).get(name);
                    lines.append(lines.length() == 0 ? "" : "\n").append(name).append('=').append(value == null ? "" : value);
                }
                return lines.toString();
            case "2":
                return "rtdevBuilt=1\nusbBuilt=1\nwanBuilt=1";
            case "6":
                return "255";
            default:
                return "2";
        }
    }

    private String sysInfo(String query) {
        switch (query) {
            case "macAddr":
            case "lanMacAddr":
                return macAddr;
            case "wanMacAddr":
                return macAddr.substring(0, 11) + (Character.digit(macAddr.charAt(11), 16) + 1) % 16;
            case "upTime":
                return String.valueOf(upTime());
            default:
                String[] keys = {"firmwareVersion", "modelDisp", "hardwareVersion", "upTime", "lanIp", "lanMask",
                        "wanIp", "wanMask", "wanGateway", "dns1", "dns2", "wanMode", "macAddr"};
                String[] values = {"2.0.1", "Smart Router", "1.0", String.valueOf(upTime()), get("rt2860", "lan_ipaddr"),
                        "255.255.255.0", wanIp(), "255.255.255.0", "100.64.0.1", "100.64.0.1", "", get("rt2860", "wanConnectionMode"), macAddr};
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < keys.length; i++) {
                    lines.append(i == 0 ? "" : "\n").append(keys[i]).append(" = ").append(values[i]);
                }
                return lines.toString();
        }
    }

    private String hostInfo() {
        Map<String, String[]> limits = new HashMap<>();
        String qos = get("rt2860", "IpQosList");
        for (String rule : qos.split(";")) {
            String[] fields = (rule + ",,").split(",", -1);
            limits.put(fields[0], fields);
        }
        StringBuilder list = new StringBuilder();
        for (Host host : hosts) {
            String[] limit = limits.containsKey(host.ip) ? limits.get(host.ip) : new String[]{host.ip, "", ""};
            list.append(list.length() == 0 ? "" : ";").append(host.name).append(',').append(host.ip).append(',')
                    .append(host.mac).append(',').append(limit[1]).append(',').append(limit[2]).append(',')
                    .append(host.upload).append(',').append(host.download).append(",1");
        }
        return list.toString();
    }

    private boolean isStatic() {
        return "STATIC".equals(get("rt2860", "wanConnectionMode"));
    }

    private String wanIp() {
        return isStatic() ? get("rt2860", "wan_ipaddr") : "100.64.0.2";
    }

    private long upTime() {
        return (System.currentTimeMillis() - startMillis) / 1000;
    }

    /** Splits a query; values are form-decoded (%XX, '+' for a space). */
    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        byte[] out = new byte[value.length()];
        int n = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                out[n++] = (byte) Integer.parseInt(value.substring(i + 1, i + 3), 16);
                i += 2;
            } else if (c == '+') {
                out[n++] = ' ';
            } else {
                out[n++] = (byte) c;
            }
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }
}
