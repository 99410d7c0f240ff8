// Stand-in for the app's backend (Http.BASE_URL), which can't be had here: a small working
// replacement on 127.0.0.1 that answers from its data folder and the request alone.
//   java stubs/Backend.java [port] [data folder]      (defaults: 8090 and stubs/data, run from the project root)
// The data folder holds key.txt (the key that /app/key gives), app-N.properties for each app N
// (versionCode, and the file that /app/appVersion names as its url), and those files.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Backend {
    static final int NO_SUCH_APP = 1001;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/watchdog/app/appVersion", ex -> {
            String query = ex.getRequestURI().getQuery();
            String id = query != null && query.startsWith("appID=") ? query.substring(6) : "";
            Path record = data.resolve("app-" + id + ".properties");
            if (!id.matches("\\d+") || !Files.exists(record)) {
                send(ex, 200, envelope(NO_SUCH_APP, "no app " + id, "null"));
                return;
            }
            Properties app = new Properties();
            try (Reader in = Files.newBufferedReader(record)) {
                app.load(in);
            }
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/watchdog/files/" + app.getProperty("file");
            String version = "{\"versionCode\":" + Integer.parseInt(app.getProperty("versionCode").trim()) + ",\"url\":" + quote(url) + "}";
            send(ex, 200, envelope(200, "ok", version));
        });
        server.createContext("/watchdog/app/key", ex ->
            send(ex, 200, envelope(200, "ok", quote(Files.readString(data.resolve("key.txt")).trim()))));
        server.createContext("/watchdog/files/", ex -> {
            Path file = data.resolve(Path.of(ex.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file));
            else send(ex, 404, ("no file " + file.getFileName()).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("backend on http://127.0.0.1:" + port + "/watchdog, data " + data);
    }

    static byte[] envelope(int code, String msg, String dataJson) {
        return ("{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":" + dataJson + "}").getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
