// Stand-in for the Twitter API server (it can't be reached here), for tests and runs.
package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Twitter API server, for tests and runs (the real one can't be reached here): a
 * local HTTP server on 127.0.0.1 that answers what twitter4j 4.0.7 sends. It issues its own request
 * tokens (remembering each oauth_callback), redirects authenticate to the callback with a verifier,
 * swaps a token and verifier it issued for an access token of its one user, and records each status
 * posted with an access token it issued; anything else gets 401.
 */
public class TwitterStubServer {
    /** One posted status: its parameters as sent, and the name and size of its media file, if any. */
    public static class Post {
        public final Map<String, String> params;
        public final String mediaName;
        public final int mediaSize;

        Post(Map<String, String> params, String mediaName, int mediaSize) {
            this.params = params;
            this.mediaName = mediaName;
            this.mediaSize = mediaSize;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final String screenName;
    private final long userId = 4242;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final HttpServer server;

    public TwitterStubServer(String screenName) throws IOException {
        this.screenName = screenName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points twitter4j's own settings (system properties) at this server. */
    public void pointTwitter4j() {
        System.setProperty("twitter4j.restBaseURL", baseUrl() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", baseUrl() + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            parseQuery(header.substring(6).replace("\"", "").replace(", ", "&").replace(",", "&"), params);
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String mediaName = null;
        int mediaSize = 0;
        if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || part.startsWith("--")) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4, part.length() - 2);
                String name = field(head, "name");
                if (field(head, "filename") != null) {
                    mediaName = field(head, "filename");
                    mediaSize = value.length();
                } else if (name != null) {
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }

        String token = params.get("oauth_token");
        // Any request that carries oauth_callback gets a request token here, with no check of the
        // consumer key or the OAuth signature, unlike Twitter, which rejects a request whose
        // signature does not verify.
        if (path.endsWith("/oauth/request_token") && params.containsKey("oauth_callback")) {
            String requestToken = "request-" + UUID.randomUUID();
            callbacks.put(requestToken, params.get("oauth_callback"));
            // Every request token gets the same fixed secret, where Twitter issues a fresh secret
            // with each token.
            reply(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authenticate") && callbacks.containsKey(token)) {
            String verifier = "verifier-" + UUID.randomUUID();
            verifiers.put(token, verifier);
            String callback = callbacks.get(token);
            // Redirects straight to the callback with a verifier, where Twitter first shows its
            // sign-in page and waits for the user to allow the app.
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + verifier);
            reply(exchange, 302, "");
        } else if (path.endsWith("/oauth/access_token") && token != null
                && params.get("oauth_verifier") != null && params.get("oauth_verifier").equals(verifiers.get(token))) {
            verifiers.remove(token);
            callbacks.remove(token);
            String accessToken = userId + "-" + UUID.randomUUID();
            String secret = "secret-" + UUID.randomUUID();
            accessTokens.put(accessToken, secret);
            reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret
                    + "&user_id=" + userId + "&screen_name=" + screenName);
        } else if (!accessTokens.containsKey(token)) {
            reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.endsWith("/account/verify_credentials.json")) {
            reply(exchange, 200, userJson());
        } else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
            params.keySet().removeIf(key -> key.startsWith("oauth_"));
            // Every status is recorded, with no check of its length or for a duplicate of one
            // posted before, both of which Twitter rejects.
            posts.add(new Post(params, mediaName, mediaSize));
            // The status id is the count of posts so far, so 1, 2, 3 and on, unlike Twitter's own
            // ids.
            reply(exchange, 200, "{\"id\":" + posts.size() + ",\"text\":\"" + escape(params.get("status"))
                    + "\",\"in_reply_to_status_id\":" + params.getOrDefault("in_reply_to_status_id", "-1")
                    + ",\"possibly_sensitive\":" + params.getOrDefault("possibly_sensitive", "false")
                    + ",\"user\":" + userJson() + "}");
        } else {
            reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    private String userJson() {
        return "{\"id\":" + userId + ",\"screen_name\":\"" + screenName + "\",\"name\":\"" + screenName + "\"}";
    }

    private static String field(String head, String name) {
        int start = head.indexOf(name + "=\"");
        return start < 0 ? null : head.substring(start + name.length() + 2, head.indexOf('"', start + name.length() + 2));
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(URLDecoder.decode(pair.substring(0, equals).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
