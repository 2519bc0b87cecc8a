// Stand-in for the app's web service, the Parse push server and Facebook's Graph servers: a JDK HTTP server backed by
// an in-memory SQLite database built from seed.sql at every start.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Routes each request to the part that stands in for its server. */
public class StubServer implements HttpHandler {

    static final Charset UTF_8 = Charset.forName("UTF-8");
    static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final String URL_PROPERTY = "stubs.server.url";

    private static Connection sDatabase;

    public static void main(String[] args) throws Exception {
        sDatabase = DriverManager.getConnection("jdbc:sqlite::memory:");
        String seed = new String(readAll(StubServer.class.getResourceAsStream("seed.sql")), UTF_8);
        Statement statement = sDatabase.createStatement();
        for (String sql : seed.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
            if (!sql.trim().isEmpty()) {
                statement.execute(sql);
            }
        }
        statement.close();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        // Listens only on the loopback address over plain HTTP with no TLS, whereas Facebook's
        // Graph servers answer only over HTTPS.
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
            if (url != null) {
                return url;
            }
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                    StubServer.class.getName(), "0");
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = builder.start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).readLine();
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
        Request request = null;
        try {
            request = new Request(exchange);
            synchronized (StubServer.class) {
                String path = request.getPath();
                if (path.startsWith("/parse/")) {
                    Parse.handle(request);
                } else if (path.startsWith("/graph/")) {
                    Graph.handle(request);
                } else if (path.endsWith("/article-rss.xml")) {
                    Services.rss(request);
                } else if (path.endsWith("/services/") || path.endsWith("/services")) {
                    if ("image".equals(request.getParam("q"))) {
                        Services.image(request);
                    } else {
                        request.sendJson(200, Services.call(request));
                    }
                } else {
                    request.sendJson(404, new JSONObject().put("error", "Not found: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (request != null && request.mStatus == 0) {
                    request.sendJson(500, new JSONObject().put("error", String.valueOf(e)));
                }
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
        String method = request == null ? null : request.getParam("__method");
        System.err.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (method != null ? " __method=" + method : "") + " -> " + (request == null ? 500 : request.mStatus));
    }

    // ---- database ----

    static JSONArray rows(String sql, List<?> args) throws Exception {
        PreparedStatement statement = prepare(sql, args);
        ResultSet results = statement.executeQuery();
        ResultSetMetaData columns = results.getMetaData();
        JSONArray rows = new JSONArray();
        while (results.next()) {
            JSONObject row = new JSONObject();
            for (int column = 1; column <= columns.getColumnCount(); column++) {
                Object value = results.getObject(column);
                if (!(value instanceof byte[])) {
                    row.put(columns.getColumnLabel(column), value == null ? JSONObject.NULL : value);
                }
            }
            rows.put(row);
        }
        statement.close();
        return rows;
    }

    static JSONArray rows(String sql, Object... args) throws Exception {
        return rows(sql, Arrays.asList(args));
    }

    /** The first column of the first row, or null. */
    static Object one(String sql, Object... args) throws Exception {
        PreparedStatement statement = prepare(sql, Arrays.asList(args));
        ResultSet results = statement.executeQuery();
        Object value = results.next() ? results.getObject(1) : null;
        statement.close();
        return value;
    }

    static int execute(String sql, List<?> args) throws Exception {
        PreparedStatement statement = prepare(sql, args);
        int count = statement.executeUpdate();
        statement.close();
        return count;
    }

    /** Runs an INSERT and returns the new row id. */
    static long insert(String sql, Object... args) throws Exception {
        execute(sql, Arrays.asList(args));
        return ((Number) one("SELECT last_insert_rowid()")).longValue();
    }

    private static PreparedStatement prepare(String sql, List<?> args) throws Exception {
        PreparedStatement statement = sDatabase.prepareStatement(sql);
        for (int index = 0; index < args.size(); index++) {
            statement.setObject(index + 1, args.get(index));
        }
        return statement;
    }

    /** Local time text as the service stores and sends dates. */
    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /** One HTTP request: query and body parameters (the body wins), uploaded files, JSON body; and its answer. */
    static class Request {
        private final HttpExchange mExchange;
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mParams = new HashMap<>();
        private final Map<String, byte[]> mFiles = new HashMap<>();
        private final Map<String, String> mFileNames = new HashMap<>();
        private JSONObject mBody;
        private int mStatus;

        Request(HttpExchange exchange) throws Exception {
            mExchange = exchange;
            mMethod = exchange.getRequestMethod().toUpperCase();
            mPath = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(getHeader("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] data = readAll(in);
            String type = getHeader("Content-Type") == null ? "" : getHeader("Content-Type");
            if (data.length == 0) {
                return;
            }
            if (type.startsWith("multipart/")) {
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (boundary.find()) {
                    parseMultipart(data, ("--" + boundary.group(1)).getBytes(ISO_8859_1));
                }
            } else if (type.contains("json")) {
                mBody = new JSONObject(new String(data, UTF_8));
                for (Iterator<String> keys = mBody.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    mParams.put(key, mBody.optString(key));
                }
            } else {
                parseForm(new String(data, UTF_8));
            }
        }

        String getMethod() {
            return mMethod;
        }

        String getPath() {
            return mPath;
        }

        Map<String, String> getParams() {
            return mParams;
        }

        String getParam(String name) {
            return mParams.get(name);
        }

        byte[] getFile(String name) {
            return mFiles.get(name);
        }

        String getFileName(String name) {
            return mFileNames.get(name);
        }

        /** The JSON body, or null when it was not JSON. */
        JSONObject getBody() {
            return mBody;
        }

        String getHeader(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        /** Base URL as the client addressed this server. */
        String getBaseUrl() {
            return "http://" + getHeader("Host");
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            mStatus = status;
            mExchange.getResponseHeaders().set("Content-Type", contentType);
            mExchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            mExchange.getResponseBody().write(data);
        }

        void sendJson(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
        }

        private void parseForm(String form) {
            if (empty(form)) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                mParams.put(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                // The app pastes already decoded text into its URLs, so a lone '%' may arrive.
                return text;
            }
        }

        private void parseMultipart(byte[] data, byte[] delimiter) {
            int position = indexOf(data, delimiter, 0);
            while (position >= 0) {
                int start = position + delimiter.length;
                if (start + 1 >= data.length || data[start] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(data, delimiter, start);
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
                if (next < 0 || headerEnd < 0) {
                    break;
                }
                String headers = new String(data, start, headerEnd - start, ISO_8859_1);
                byte[] value = Arrays.copyOfRange(data, headerEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    mFiles.put(name, value);
                    mFileNames.put(name, fileName);
                } else if (name != null) {
                    Matcher charset = Pattern.compile("(?i)charset=([\\w-]+)").matcher(headers);
                    mParams.put(name, new String(value, charset.find() ? Charset.forName(charset.group(1)) : UTF_8));
                }
                position = next;
            }
        }

        private static String attribute(String headers, String name) {
            Matcher matcher = Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(headers);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            for (int start = from; start <= data.length - pattern.length; start++) {
                if (startsAt(data, pattern, start)) {
                    return start;
                }
            }
            return -1;
        }

        private static boolean startsAt(byte[] data, byte[] pattern, int start) {
            for (int offset = 0; offset < pattern.length; offset++) {
                if (data[start + offset] != pattern[offset]) {
                    return false;
                }
            }
            return true;
        }
    }
}
