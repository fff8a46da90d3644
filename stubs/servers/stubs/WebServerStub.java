// Stand-in for the customer's web server that cannot be had here; serves login, messages and files.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class WebServerStub {
    private final HttpServer server;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile String lastCode;

    public WebServerStub() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        LicencePlatformStub.startDaemon(server);
    }

    public String address() { return "127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public WebServerStub account(String user, String pwd) { accounts.put(user, pwd); return this; }

    public WebServerStub message(String opcode, String msg) {
        messages.computeIfAbsent(opcode, k -> new CopyOnWriteArrayList<>()).add(msg);
        return this;
    }

    public WebServerStub file(String path, byte[] body, String contentType) {
        files.put(path, body);
        types.put(path, contentType);
        return this;
    }

    public int hits(String path) { AtomicInteger n = hits.get(path); return n == null ? 0 : n.get(); }

    public String lastCode() { return lastCode; }

    private static String str(JsonObject json, String key) {
        return json != null && json.get(key) instanceof JsonPrimitive p ? p.getAsString() : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && files.containsKey(path)) {
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                byte[] body = files.get(path);
                ex.getResponseHeaders().set("Content-Type", types.get(path));
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                if (body.length > 0) ex.getResponseBody().write(body);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) { LicencePlatformStub.send(ex, 404, "not found"); return; }
            JsonObject json;
            try {
                json = JsonParser.parseString(LicencePlatformStub.decode(ex.getRequestBody().readAllBytes())).getAsJsonObject();
            } catch (RuntimeException e) {
                json = null;
            }
            switch (path) {
                case "/login/VerifyMobileLogin", "/login/VerifyMobileLoginByPush/" -> {
                    String user = str(json, "username"), pwd = str(json, "password");
                    if (user == null || pwd == null) {
                        LicencePlatformStub.send(ex, 200, "请求格式错误");
                    } else if (pwd.equals(accounts.get(user))) {
                        lastCode = UUID.randomUUID().toString().replace("-", "");
                        LicencePlatformStub.send(ex, 200, "ok|" + lastCode);
                    } else {
                        LicencePlatformStub.send(ex, 200, "用户名或密码错误");
                    }
                }
                case "/AppApi/GetNewMessage" -> {
                    String opcode = str(json, "Opcode");
                    LicencePlatformStub.send(ex, 200, new Gson().toJson(opcode == null ? List.of() : messages.getOrDefault(opcode, List.of())));
                }
                default -> LicencePlatformStub.send(ex, 404, "not found");
            }
        }
    }
}
