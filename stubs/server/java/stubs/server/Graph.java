// Stand-in for Facebook's Graph servers: issues tokens for seeded users, answers /me and users' pictures and stores
// Open Graph posts.
package stubs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.insert;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.one;
import static stubs.server.StubServer.rows;

/** The Graph API answers, kept in the fb_ tables. */
final class Graph {

    private static final long TOKEN_SECONDS = 60L * 24 * 3600;

    private Graph() {
    }

    static void handle(StubServer.Request request) throws Exception {
        long nowSeconds = System.currentTimeMillis() / 1000;
        String path = request.getPath();
        // A token is issued for any seeded user id with no credentials or app checked, unlike
        // Facebook's login.
        if (path.endsWith("/oauth")) {
            String fbId = (String) one("SELECT id FROM fb_user WHERE id = ?", request.getParam("fbid"));
            if (fbId == null) {
                error(request, "Unknown user " + request.getParam("fbid"), "OAuthException", 100);
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            insert("INSERT INTO fb_token (token, fbid, expires) VALUES (?, ?, ?)", token, fbId,
                    nowSeconds + TOKEN_SECONDS);
            request.sendJson(200, new JSONObject().put("access_token", token).put("user_id", fbId)
                    .put("expires_in", TOKEN_SECONDS));
            return;
        }
        // Facebook answers a picture request with a redirect to the image; here the image itself
        // comes back with status 200.
        if (path.endsWith("/picture")) {
            // A user's picture needs no token; it is drawn from the user id asked for.
            Services.sendPicture(request, 200, 200, Services.colorOf(path), false);
            return;
        }
        String token = request.getParam("access_token");
        String authorization = request.getHeader("Authorization");
        if (empty(token) && authorization != null && authorization.indexOf(' ') > 0) {
            token = authorization.substring(authorization.indexOf(' ') + 1).trim();
        }
        String fbId = (String) one("SELECT fbid FROM fb_token WHERE token = ? AND expires > ?", token, nowSeconds);
        if (fbId == null) {
            error(request, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        String method = empty(request.getParam("method")) ? request.getMethod()
                : request.getParam("method").toUpperCase();
        if ("GET".equals(method) && path.endsWith("/me")) {
            JSONObject user = rows("SELECT * FROM fb_user WHERE id = ?", fbId).getJSONObject(0);
            String fields = empty(request.getParam("fields")) ? "id,name" : request.getParam("fields");
            JSONObject answer = new JSONObject();
            for (String field : fields.split(",")) {
                if (user.has(field.trim())) {
                    answer.put(field.trim(), user.get(field.trim()));
                }
            }
            request.sendJson(200, answer);
        } else if ("POST".equals(method) && path.matches(".*/me/(objects/[^/]+|[^/]+:[^/]+)")) {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                String key = param.getKey();
                if (!key.equals("access_token") && !key.equals("format") && !key.equals("sdk")
                        && !key.equals("method")) {
                    data.put(key, param.getValue());
                }
            }
            long id = insert("INSERT INTO fb_object (fbid, path, data, created) VALUES (?, ?, ?, ?)",
                    fbId, path.substring(path.indexOf("/me/") + 4), data.toString(), now());
            request.sendJson(200, new JSONObject().put("id", String.valueOf(id)));
        } else {
            error(request, "Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
        }
    }

    private static void error(StubServer.Request request, String message, String type, int code) throws Exception {
        request.sendJson(400, new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", type).put("code", code)));
    }
}
