package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.exec;
import static stubs.server.StubServer.rows;

/** Parse server stand-in: stores _Installation objects (no push delivery). */
final class Parse {

    private static final String CLASSES = "/classes/_Installation";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Parse() {
    }

    static void handle(StubServer.Req r) throws Exception {
        if (empty(r.header("X-Parse-Application-Id"))) {
            r.json(403, new JSONObject().put("error", "unauthorized"));
            return;
        }
        JSONObject body = r.body != null ? r.body : new JSONObject();
        // The SDK sends GET and DELETE with a JSON body as POST plus "_method"
        String method = body.has("_method") ? body.getString("_method").toUpperCase() : r.method;
        body.remove("_method");
        if ("GET".equals(method) && r.p("where") != null) body.put("where", new JSONObject(r.p("where")));
        Object[] answer = route(method, r.path.substring("/parse".length()), body);
        r.json((Integer) answer[0], answer[1]);
    }

    /** Returns {HTTP status, JSON answer}. */
    private static Object[] route(String method, String path, JSONObject body) throws Exception {
        if (!path.startsWith(CLASSES)) return error(400, 119, "Only _Installation is stored here");
        String objectId = path.length() > CLASSES.length() + 1 ? path.substring(CLASSES.length() + 1) : null;
        String now = isoNow();
        if (objectId == null && "GET".equals(method)) {
            JSONObject where = body.optJSONObject("where");
            JSONArray results = new JSONArray();
            JSONArray all = rows("SELECT data FROM parse_installation ORDER BY createdAt");
            for (int i = 0; i < all.length(); i++) {
                JSONObject object = new JSONObject(all.getJSONObject(i).getString("data"));
                if (matches(object, where)) results.put(object);
            }
            return new Object[] {200, new JSONObject().put("results", results)};
        }
        if (objectId == null && "POST".equals(method)) {
            // An installation id already known updates that installation, as Parse does
            JSONObject existing = find("installationId", body.optString("installationId", null));
            if (existing != null) {
                apply(existing, body, now);
                return new Object[] {200, new JSONObject().put("objectId", existing.getString("objectId"))
                        .put("createdAt", existing.getString("createdAt")).put("updatedAt", now)};
            }
            JSONObject created = new JSONObject().put("objectId", newObjectId()).put("createdAt", now);
            apply(created, body, now);
            return new Object[] {201, new JSONObject().put("objectId", created.getString("objectId"))
                    .put("createdAt", now)};
        }
        JSONObject object = find("objectId", objectId);
        if (object == null) return error(404, 101, "Object not found.");
        if ("GET".equals(method)) return new Object[] {200, object};
        if ("PUT".equals(method)) {
            apply(object, body, now);
            return new Object[] {200, new JSONObject().put("updatedAt", now)};
        }
        return error(400, 107, "Unsupported method " + method);
    }

    private static JSONObject find(String column, String value) throws Exception {
        if (value == null) return null;
        JSONArray found = rows("SELECT data FROM parse_installation WHERE " + column + " = ?", value);
        return found.length() == 0 ? null : new JSONObject(found.getJSONObject(0).getString("data"));
    }

    /** Applies the fields and __op operations of a save to the object and stores it. */
    private static void apply(JSONObject object, JSONObject changes, String now) throws Exception {
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) continue;
            Object value = changes.get(key);
            JSONObject op = value instanceof JSONObject && ((JSONObject) value).has("__op") ? (JSONObject) value : null;
            if (op == null) {
                object.put(key, value);
                continue;
            }
            String name = op.getString("__op");
            if ("Delete".equals(name)) {
                object.remove(key);
            } else if ("Increment".equals(name)) {
                object.put(key, object.optLong(key, 0) + op.getLong("amount"));
            } else {
                JSONArray current = object.optJSONArray(key) != null ? object.getJSONArray(key) : new JSONArray();
                JSONArray objects = op.getJSONArray("objects");
                JSONArray result = new JSONArray();
                for (int i = 0; i < current.length(); i++) {
                    if (!"Remove".equals(name) || !contains(objects, current.get(i))) result.put(current.get(i));
                }
                for (int i = 0; i < objects.length(); i++) {
                    boolean add = "Add".equals(name) || "AddUnique".equals(name) && !contains(result, objects.get(i));
                    if (add) result.put(objects.get(i));
                }
                object.put(key, result);
            }
        }
        object.put("updatedAt", now);
        exec("INSERT OR REPLACE INTO parse_installation VALUES (?, ?, ?, ?, ?, ?, ?, ?)", java.util.Arrays.<Object>asList(
                object.getString("objectId"), object.optString("installationId", null),
                object.optString("deviceType", null), String.valueOf(object.optJSONArray("channels")),
                object.optString("email", null), object.toString(), object.getString("createdAt"), now));
    }

    /** Equality constraints; an array field matches when it contains the value. */
    private static boolean matches(JSONObject object, JSONObject where) {
        if (where == null) return true;
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String key = it.next();
            Object expected = where.opt(key);
            Object actual = object.opt(key);
            boolean ok = actual instanceof JSONArray ? contains((JSONArray) actual, expected)
                    : actual != null && String.valueOf(actual).equals(String.valueOf(expected));
            if (!ok) return false;
        }
        return true;
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        }
        return false;
    }

    private static Object[] error(int status, int code, String message) throws Exception {
        return new Object[] {status, new JSONObject().put("code", code).put("error", message)};
    }

    private static String newObjectId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return id.toString();
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
