package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's web service, the Parse server and the Facebook Graph API, backed by an
 * in-memory SQLite database built from seed.sql at every start.
 */
public class StubServer implements HttpHandler {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset ISO = Charset.forName("ISO-8859-1");
    private static final String URL_PROPERTY = "stubs.server.url";

    private static Connection sDb;

    public static void main(String[] args) throws Exception {
        sDb = DriverManager.getConnection("jdbc:sqlite::memory:");
        String seed = new String(readAll(StubServer.class.getResourceAsStream("seed.sql")), UTF8);
        Statement st = sDb.createStatement();
        for (String sql : seed.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
            if (!sql.trim().isEmpty()) st.execute(sql);
        }
        st.close();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new StubServer());
        server.start();
        System.out.println("LISTENING " + server.getAddress().getPort());
        System.out.flush();
    }

    /** Starts the server in a child JVM once per JVM and returns its base URL. */
    public static String launch() throws IOException {
        // System properties are shared by every class loader of this JVM, unlike static fields.
        synchronized (System.getProperties()) {
            String url = System.getProperty(URL_PROPERTY);
            if (url != null) return url;
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                    StubServer.class.getName(), "0");
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = pb.start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF8)).readLine();
            if (line == null || !line.startsWith("LISTENING ")) {
                process.destroy();
                throw new IOException("Stub server did not start: " + line);
            }
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    process.destroy();
                }
            });
            url = "http://127.0.0.1:" + line.substring(10).trim();
            System.setProperty(URL_PROPERTY, url);
            return url;
        }
    }

    @Override
    public void handle(HttpExchange exchange) {
        Req r = null;
        try {
            r = new Req(exchange);
            synchronized (StubServer.class) {
                String path = r.path;
                if (path.startsWith("/parse/")) {
                    Parse.handle(r);
                } else if (path.startsWith("/graph/")) {
                    Graph.handle(r);
                } else if (path.endsWith("/article-rss.xml")) {
                    Services.rss(r);
                } else if (path.endsWith("/services/") || path.endsWith("/services")) {
                    if ("image".equals(r.p("q"))) Services.image(r);
                    else r.json(200, Services.call(r));
                } else {
                    r.json(404, new JSONObject().put("error", "Not found: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (r != null && r.status == 0) r.json(500, new JSONObject().put("error", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
        String method = r == null ? null : r.p("__method");
        System.err.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (method != null ? " __method=" + method : "") + " -> " + (r == null ? 500 : r.status));
    }

    // ---- database ----

    static JSONArray rows(String sql, List<?> args) throws Exception {
        PreparedStatement ps = prepare(sql, args);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData meta = rs.getMetaData();
        JSONArray result = new JSONArray();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (!(value instanceof byte[])) row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
            }
            result.put(row);
        }
        ps.close();
        return result;
    }

    static JSONArray rows(String sql, Object... args) throws Exception {
        return rows(sql, Arrays.asList(args));
    }

    /** The first column of the first row, or null. */
    static Object one(String sql, Object... args) throws Exception {
        PreparedStatement ps = prepare(sql, Arrays.asList(args));
        ResultSet rs = ps.executeQuery();
        Object value = rs.next() ? rs.getObject(1) : null;
        ps.close();
        return value;
    }

    static int exec(String sql, List<?> args) throws Exception {
        PreparedStatement ps = prepare(sql, args);
        int count = ps.executeUpdate();
        ps.close();
        return count;
    }

    /** Runs an INSERT and returns the new row id. */
    static long insert(String sql, Object... args) throws Exception {
        exec(sql, Arrays.asList(args));
        return ((Number) one("SELECT last_insert_rowid()")).longValue();
    }

    private static PreparedStatement prepare(String sql, List<?> args) throws Exception {
        PreparedStatement ps = sDb.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
        return ps;
    }

    /** Local time text as the service stores and sends dates. */
    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** One HTTP request: query and body parameters (the body wins), uploaded files, JSON body. */
    static class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        JSONObject body;
        int status;

        Req(HttpExchange exchange) throws Exception {
            ex = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] data = readAll(in);
            String type = header("Content-Type") == null ? "" : header("Content-Type");
            if (data.length == 0) return;
            if (type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) parseMultipart(data, ("--" + m.group(1)).getBytes(ISO));
            } else if (type.contains("json")) {
                body = new JSONObject(new String(data, UTF8));
                for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, body.optString(key));
                }
            } else {
                parseForm(new String(data, UTF8));
            }
        }

        String p(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** Base URL as the client addressed this server. */
        String base() {
            return "http://" + header("Host");
        }

        void send(int code, String contentType, byte[] data) throws IOException {
            status = code;
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
        }

        void json(int code, Object json) throws IOException {
            send(code, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
        }

        private void parseForm(String form) {
            if (empty(form)) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                // The app pastes already decoded text into its URLs, so a lone '%' may arrive.
                return s;
            }
        }

        private void parseMultipart(byte[] data, byte[] delimiter) {
            int pos = indexOf(data, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= data.length || data[start] == '-') break;
                start += 2;
                int next = indexOf(data, delimiter, start);
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(ISO), start);
                if (next < 0 || headerEnd < 0) break;
                String headers = new String(data, start, headerEnd - start, ISO);
                byte[] value = Arrays.copyOfRange(data, headerEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    files.put(name, value);
                    fileNames.put(name, fileName);
                } else if (name != null) {
                    Matcher cs = Pattern.compile("(?i)charset=([\\w-]+)").matcher(headers);
                    params.put(name, new String(value, cs.find() ? Charset.forName(cs.group(1)) : UTF8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String name) {
            Matcher m = Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
