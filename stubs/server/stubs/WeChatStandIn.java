/*
 * Answers WeChat-style OAuth calls over HTTPS for one user, deriving openid and unionid from the
 * nickname's hash. Each code exchange stores a random token that sns/userinfo later checks; handle
 * is synchronized over this shared state.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for WeChat's OAuth API (api.weixin.qq.com, a sign-in service): an HTTPS server on the
 * address the host name resolves to (stubs/hosts), with the certificate in stubs/wechat/server.p12
 * (the test JVM trusts stubs/wechat/trust.p12). It knows the WeChat user signed in on the phone's
 * WeChat app, so each auth code that app hands out is taken once for that user; it answers
 * sns/oauth2/access_token and sns/userinfo.
 */
public class WeChatStandIn {

    private final HttpsServer server;
    private final String nickname;
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();

    public WeChatStandIn(String nickname) throws Exception {
        this.nickname = nickname;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/wechat/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.weixin.qq.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sns/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The openid and unionid of the phone's WeChat user. */
    public String unionId() {
        return "union-" + Integer.toHexString(nickname.hashCode());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject reply = new JSONObject();
        String path = exchange.getRequestURI().getPath();
        try {
            String openId = "open-" + Integer.toHexString(nickname.hashCode());
            // Unlike WeChat, which rejects a wrong appid or secret, this stub ignores those
            // parameters, and it never expires a token despite reporting expires_in 7200.
            if (path.equals("/sns/oauth2/access_token") && query.containsKey("code") && usedCodes.add(query.get("code"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, openId);
                reply.put("access_token", token).put("expires_in", 7200).put("openid", openId)
                        .put("scope", "snsapi_userinfo").put("unionid", unionId());
            } else if (path.equals("/sns/userinfo") && openId.equals(tokens.get(query.get("access_token")))) {
                reply.put("openid", openId).put("nickname", nickname).put("unionid", unionId());
            } else {
                reply.put("errcode", 40029).put("errmsg", "invalid code or token");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
