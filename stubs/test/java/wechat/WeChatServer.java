// Plain stand-in for WeChat's web API /sns/... (not here): on 127.0.0.1, issues codes, tokens and user info.
package wechat;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatServer {
    /* "kind:value" of each code and token issued -> {openid, nickname} */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    /**
     * Every refusal here is errcode 40001, whereas WeChat's API gives distinct codes, such as
     * 40029 for an invalid code.
     */
    private static final Map<String, Object> REFUSED = Map.of("errcode", 40001, "errmsg", "invalid credential");
    private final HttpServer server;

    public WeChatServer(String appId, String secret) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            }
            String path = exchange.getRequestURI().getPath();
            String[] user;
            Map<String, Object> reply;
            if (path.equals("/sns/oauth2/access_token")) {
                user = appId.equals(query.get("appid")) && secret.equals(query.get("secret")) ? issued.remove("code:" + query.get("code")) : null;
                reply = user == null ? REFUSED : tokens(user, issue("refresh", user));
            } else if (path.equals("/sns/oauth2/refresh_token")) {
                user = appId.equals(query.get("appid")) ? issued.get("refresh:" + query.get("refresh_token")) : null;
                reply = user == null ? REFUSED : tokens(user, query.get("refresh_token"));
            } else {
                user = issued.get("access:" + query.get("access_token"));
                reply = user == null || !user[0].equals(query.get("openid")) ? REFUSED
                        : path.equals("/sns/auth") ? Map.of("errcode", 0, "errmsg", "ok") : Map.of("openid", user[0], "nickname", user[1]);
            }
            byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /* The user accepted the app's request: a code to trade once. */
    public String authorize(String openid, String nickname) {
        return issue("code", new String[]{openid, nickname});
    }

    private String issue(String kind, String[] user) {
        String value = UUID.randomUUID().toString().replace("-", "");
        issued.put(kind + ":" + value, user);
        return value;
    }

    private Map<String, Object> tokens(String[] user, String refreshToken) {
        // Reports expires_in 7200, but tokens issued here never expire, unlike WeChat's, which
        // stop working after that many seconds.
        return Map.of("access_token", issue("access", user), "expires_in", 7200, "refresh_token", refreshToken, "openid", user[0]);
    }
}
