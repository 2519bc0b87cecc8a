package stubs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.insert;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.one;
import static stubs.server.StubServer.rows;

/** Facebook Graph stand-in: issues tokens for seeded users, answers /me and stores Open Graph posts. */
final class Graph {

    private static final long TOKEN_SECONDS = 60L * 24 * 3600;

    private Graph() {
    }

    static void handle(StubServer.Req r) throws Exception {
        long nowSeconds = System.currentTimeMillis() / 1000;
        if (r.path.endsWith("/oauth")) {
            String fbId = (String) one("SELECT id FROM fb_user WHERE id = ?", r.p("fbid"));
            if (fbId == null) {
                error(r, "Unknown user " + r.p("fbid"), "OAuthException", 100);
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            insert("INSERT INTO fb_token (token, fbid, expires) VALUES (?, ?, ?)", token, fbId, nowSeconds + TOKEN_SECONDS);
            r.json(200, new JSONObject().put("access_token", token).put("user_id", fbId).put("expires_in", TOKEN_SECONDS));
            return;
        }
        String token = r.p("access_token");
        String auth = r.header("Authorization");
        if (empty(token) && auth != null && auth.indexOf(' ') > 0) token = auth.substring(auth.indexOf(' ') + 1).trim();
        String fbId = (String) one("SELECT fbid FROM fb_token WHERE token = ? AND expires > ?", token, nowSeconds);
        if (fbId == null) {
            error(r, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        String method = empty(r.p("method")) ? r.method : r.p("method").toUpperCase();
        if ("GET".equals(method) && r.path.endsWith("/me")) {
            JSONObject user = rows("SELECT * FROM fb_user WHERE id = ?", fbId).getJSONObject(0);
            String fields = empty(r.p("fields")) ? "id,name" : r.p("fields");
            JSONObject answer = new JSONObject();
            for (String field : fields.split(",")) {
                if (user.has(field.trim())) answer.put(field.trim(), user.get(field.trim()));
            }
            r.json(200, answer);
        } else if ("POST".equals(method) && r.path.matches(".*/me/(objects/[^/]+|[^/]+:[^/]+)")) {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> param : r.params.entrySet()) {
                String key = param.getKey();
                if (!key.equals("access_token") && !key.equals("format") && !key.equals("sdk") && !key.equals("method")) {
                    data.put(key, param.getValue());
                }
            }
            long id = insert("INSERT INTO fb_object (fbid, path, data, created) VALUES (?, ?, ?, ?)",
                    fbId, r.path.substring(r.path.indexOf("/me/") + 4), data.toString(), now());
            r.json(200, new JSONObject().put("id", String.valueOf(id)));
        } else {
            error(r, "Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
        }
    }

    private static void error(StubServer.Req r, String message, String type, int code) throws Exception {
        r.json(400, new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)
                .put("code", code)));
    }
}
