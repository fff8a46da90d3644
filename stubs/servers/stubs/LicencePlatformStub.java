// Stand-in for the licence platform (api.platform.example:8086) that cannot be had here; it always refuses.
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LicencePlatformStub {
    private static final Gson GSON = new Gson();
    private static final Map<String, Map<String, String>> REQUESTS = new ConcurrentHashMap<>();
    private static volatile boolean overdue;
    private static boolean started;
    private static HttpServer server;

    private LicencePlatformStub() {}

    public static synchronized void start() {
        if (started) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8086), 0);
            s.createContext("/api/", LicencePlatformStub::handle);
            startDaemon(s);
            server = s;
            started = true;
        } catch (BindException e) {
            started = true; // already running in this machine
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the platform, so calls to it cannot connect; start() binds it again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        started = false;
    }

    public static void setOverdue(boolean value) { overdue = value; }

    public static Map<String, String> lastRequest(String service) { return REQUESTS.get(service); }

    public static void reset() { REQUESTS.clear(); overdue = false; }

    /** Starts the server from a daemon thread, so its dispatcher thread is a daemon too. */
    static void startDaemon(HttpServer server) {
        Thread t = new Thread(server::start, "stub-starter");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static String decode(byte[] body) {
        for (int i = 0; i < body.length; i++) body[i] ^= 0x7e;
        return new String(body, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
    }

    private static String refusal(String err) { return GSON.toJson(Map.of("err", err, "code", "")); }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String service = path.endsWith(".html") ? path.substring(5, path.length() - 5) : "";
            String answer = switch (service) {
                case "queryregapp" -> overdue ? "overdue" : "noreg";
                case "queryregcode" -> "noreg";
                case "renewapp" -> "refused|未授权,续费被拒绝";
                case "applyregapp" -> refusal("激活申请被拒绝,本机未获授权");
                case "applyunbindapp" -> refusal("换绑申请被拒绝,本机未获授权");
                case "queryintsig" -> refusal("未授权,无法读取平台密钥");
                default -> null;
            };
            if (answer == null) { send(ex, 404, "not found"); return; }
            Map<String, String> params;
            try {
                params = GSON.fromJson(decode(ex.getRequestBody().readAllBytes()),
                        new TypeToken<Map<String, String>>() {}.getType());
            } catch (RuntimeException e) {
                params = null;
            }
            REQUESTS.put(service, params == null ? Map.of() : params);
            send(ex, 200, answer + "\n");
        }
    }
}
