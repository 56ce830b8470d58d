// Stand-in backend for the app's API (Api.kt): an HTTP server on 127.0.0.1 that keeps its state in
// memory, seeded from stubs/backend/data.json. This file: HTTP, request parsing, multipart parts.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Store store;

    public BackendServer(int port) throws IOException {
        this(port, "stubs/backend/data.json");
    }

    public BackendServer(int port, String dataFile) throws IOException {
        store = new Store(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend/data.json");
        System.out.println("Backend at " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Req r = new Req(ex);
            Object res;
            synchronized (store) {
                res = store.route(r);
            }
            if (res instanceof byte[]) {
                body = (byte[]) res;
                String guess = URLConnection.guessContentTypeFromName(r.path);
                type = guess != null ? guess : "application/octet-stream";
            } else {
                body = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Store.Fail f) {
            code = f.code;
            body = error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = error("Ошибка сервера");
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] error(String message) {
        return GSON.toJson(Store.o("type", "error", "message", message)).getBytes(StandardCharsets.UTF_8);
    }

    /** A multipart part; filename is null for a plain field. */
    static final class Part {
        final String name, filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A request: path segments, query pairs (keys may repeat), multipart parts, the token of "Basic <token>". */
    static final class Req {
        final String method, path, token;
        final List<String> seg = new ArrayList<>();
        final List<String[]> query = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            path = uri.getRawPath();
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(dec(s));
            if (uri.getRawQuery() != null) {
                for (String kv : uri.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
                    query.add(new String[]{k, v});
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth == null ? "" : auth.replaceFirst("^(?i)(Basic|Bearer)\\s+", "").trim();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
            if (m.find()) multipart(body, m.group(1));
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        String q(String k) {
            return qs(k).isEmpty() ? "" : qs(k).iterator().next();
        }

        /** The non-empty values of a key. */
        Set<String> qs(String k) {
            Set<String> out = new LinkedHashSet<>();
            for (String[] kv : query) if (kv[0].equals(k) && !kv[1].isEmpty()) out.add(kv[1]);
            return out;
        }

        String part(String name) {
            for (Part p : parts) if (p.name.equals(name) && p.filename == null) return p.text().trim();
            return "";
        }

        Part file(String... names) {
            for (Part p : parts) if (p.filename != null && p.data.length > 0 && Arrays.asList(names).contains(p.name)) return p;
            return null;
        }

        private void multipart(byte[] b, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int i = indexOf(b, delim, 0);
            while (i >= 0) {
                int start = i + delim.length;
                if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
                start += 2;
                int next = indexOf(b, delim, start), headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0) break;
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                parts.add(new Part(attr(head, "name"), attr(head, "filename"), Arrays.copyOfRange(b, headEnd + 4, next - 2)));
                i = next;
            }
        }

        private static String attr(String head, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] b, byte[] pat, int from) {
            outer:
            for (int i = from; i <= b.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static String dec(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }
}
