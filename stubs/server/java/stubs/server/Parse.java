// Stand-in for the Parse push server: stores the _Installation objects (installations and their channels) that the
// Parse SDK saves and finds; it delivers no push.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.execute;
import static stubs.server.StubServer.rows;

/** The Parse REST answers for _Installation. */
final class Parse {

    private static final String CLASSES = "/classes/_Installation";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Parse() {
    }

    /** An HTTP status with its JSON answer. */
    private static final class Answer {
        private final int mStatus;
        private final Object mJson;

        Answer(int status, Object json) {
            mStatus = status;
            mJson = json;
        }
    }

    static void handle(StubServer.Request request) throws Exception {
        if (empty(request.getHeader("X-Parse-Application-Id"))) {
            request.sendJson(403, new JSONObject().put("error", "unauthorized"));
            return;
        }
        JSONObject body = request.getBody() != null ? request.getBody() : new JSONObject();
        // The SDK sends GET and DELETE with a JSON body as POST plus "_method"
        String method = body.has("_method") ? body.getString("_method").toUpperCase() : request.getMethod();
        body.remove("_method");
        if ("GET".equals(method) && request.getParam("where") != null) {
            body.put("where", new JSONObject(request.getParam("where")));
        }
        Answer answer = route(method, request.getPath().substring("/parse".length()), body);
        request.sendJson(answer.mStatus, answer.mJson);
    }

    private static Answer route(String method, String path, JSONObject body) throws Exception {
        // Only paths under /classes/_Installation are served; any other class, and the /push
        // route, get error 119 here, whereas Parse stores objects of every class and delivers
        // pushes sent to /push.
        if (!path.startsWith(CLASSES)) {
            return error(400, 119, "Only _Installation is stored here");
        }
        String objectId = path.length() > CLASSES.length() + 1 ? path.substring(CLASSES.length() + 1) : null;
        String now = isoNow();
        if (objectId == null && "GET".equals(method)) {
            JSONObject where = body.optJSONObject("where");
            JSONArray results = new JSONArray();
            // Every matching installation comes back in createdAt order, because only "where" is
            // read; Parse also honours limit, skip, order, count and keys, and returns at most 100
            // results when no limit is given.
            JSONArray all = rows("SELECT data FROM parse_installation ORDER BY createdAt");
            for (int i = 0; i < all.length(); i++) {
                JSONObject object = new JSONObject(all.getJSONObject(i).getString("data"));
                if (matches(object, where)) {
                    results.put(object);
                }
            }
            return new Answer(200, new JSONObject().put("results", results));
        }
        if (objectId == null && "POST".equals(method)) {
            // An installation id already known updates that installation, as Parse does
            JSONObject existing = find("installationId", body.optString("installationId", null));
            if (existing != null) {
                apply(existing, body, now);
                return new Answer(200, new JSONObject().put("objectId", existing.getString("objectId"))
                        .put("createdAt", existing.getString("createdAt")).put("updatedAt", now));
            }
            JSONObject created = new JSONObject().put("objectId", newObjectId()).put("createdAt", now);
            apply(created, body, now);
            return new Answer(201, new JSONObject().put("objectId", created.getString("objectId"))
                    .put("createdAt", now));
        }
        JSONObject object = find("objectId", objectId);
        if (object == null) {
            return error(404, 101, "Object not found.");
        }
        if ("GET".equals(method)) {
            return new Answer(200, object);
        }
        if ("PUT".equals(method)) {
            apply(object, body, now);
            return new Answer(200, new JSONObject().put("updatedAt", now));
        }
        // A DELETE of an existing object ends here with status 400 and code 107, and the row stays
        // in the table, whereas the Parse REST API deletes the object.
        return error(400, 107, "Unsupported method " + method);
    }

    private static JSONObject find(String column, String value) throws Exception {
        if (value == null) {
            return null;
        }
        JSONArray found = rows("SELECT data FROM parse_installation WHERE " + column + " = ?", value);
        return found.length() == 0 ? null : new JSONObject(found.getJSONObject(0).getString("data"));
    }

    /** Applies the fields and __op operations of a save to the object and stores it. */
    private static void apply(JSONObject object, JSONObject changes, String now) throws Exception {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
                continue;
            }
            Object value = changes.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                applyOperation(object, key, (JSONObject) value);
            } else {
                object.put(key, value);
            }
        }
        object.put("updatedAt", now);
        execute("INSERT OR REPLACE INTO parse_installation VALUES (?, ?, ?, ?, ?, ?, ?, ?)", Arrays.<Object>asList(
                object.getString("objectId"), object.optString("installationId", null),
                object.optString("deviceType", null), String.valueOf(object.optJSONArray("channels")),
                object.optString("email", null), object.toString(), object.getString("createdAt"), now));
    }

    /** Delete, Increment, Add, AddUnique or Remove on the object's key. */
    private static void applyOperation(JSONObject object, String key, JSONObject operation) throws Exception {
        String name = operation.getString("__op");
        if ("Delete".equals(name)) {
            object.remove(key);
        } else if ("Increment".equals(name)) {
            object.put(key, object.optLong(key, 0) + operation.getLong("amount"));
        } else {
            JSONArray current = object.optJSONArray(key) != null ? object.getJSONArray(key) : new JSONArray();
            JSONArray objects = operation.getJSONArray("objects");
            JSONArray result = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                if (!"Remove".equals(name) || !contains(objects, current.get(i))) {
                    result.put(current.get(i));
                }
            }
            for (int i = 0; i < objects.length(); i++) {
                boolean add = "Add".equals(name) || "AddUnique".equals(name) && !contains(result, objects.get(i));
                if (add) {
                    result.put(objects.get(i));
                }
            }
            object.put(key, result);
        }
    }

    /** Equality constraints; an array field matches when it contains the value. */
    private static boolean matches(JSONObject object, JSONObject where) {
        if (where == null) {
            return true;
        }
        // Only plain equality and array membership are checked: a constraint object such as
        // {"$in": [...]} or {"$exists": true} is compared as its JSON text, so it matches only a
        // field with that same text, whereas Parse evaluates these query operators.
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object expected = where.opt(key);
            Object actual = object.opt(key);
            boolean matching = actual instanceof JSONArray ? contains((JSONArray) actual, expected)
                    : actual != null && String.valueOf(actual).equals(String.valueOf(expected));
            if (!matching) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static Answer error(int status, int code, String message) throws Exception {
        return new Answer(status, new JSONObject().put("code", code).put("error", message));
    }

    private static String newObjectId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
