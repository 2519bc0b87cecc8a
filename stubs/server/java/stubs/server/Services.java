// Stand-in for the app's web service itself: the __method dispatcher's JSON methods, its q=image downloads and the
// article RSS feed.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.execute;
import static stubs.server.StubServer.insert;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.one;
import static stubs.server.StubServer.rows;

/** The service's answers, read from and written to the database. */
final class Services {

    /** Methods answered by a query of the same-named table. */
    private static final List<String> TABLES = Arrays.asList("category", "promotion", "city", "festivals",
            "cruise", "cruise_item", "cruise_rate", "place", "place_item", "place_rate", "hotel", "hotel_item",
            "hotel_rate", "restaurant", "restaurant_item", "restaurant_rate");
    private static final List<String> TYPES = Arrays.asList("place", "hotel", "restaurant", "cruise");
    private static final String[] USER_COLUMNS = {"username", "emailid", "password", "firstname", "lastname",
            "phoneno", "gender", "dob", "country", "city", "createtype"};
    private static final String FRIENDS = "SELECT friendid FROM user_friend WHERE userid = ?"
            + " UNION SELECT userid FROM user_friend WHERE friendid = ?";

    private Services() {
    }

    static JSONObject call(StubServer.Request request) throws Exception {
        String method = String.valueOf(request.getParam("__method"));
        String id = request.getParam("__id");
        String name = request.getParam("name");
        try {
            switch (method) {
                case "authenticate":
                    return empty(request.getParam("__selection")) ? data(new JSONArray())
                            : select(request, "register_user", null);
                case "get_user":
                    return select(request, "register_user", "username = ? OR emailid = ?", name, name);
                case "register":
                    return register(request);
                case "update_user":
                    return updateUser(request);
                case "forgotpassword":
                    return forgotPassword(request.getParam("refid"));
                case "upload_userimage":
                    return upload(request);
                case "getReview":
                    return getReview(lower(request.getParam("type")), request.getParam("refid"));
                case "saveReview":
                    return saveReview(request);
                case "register_user":
                    return select(request, "register_user", "id = ?", id);
                case "get_userfriend":
                    return select(request, "register_user", "id IN (" + FRIENDS + ")", id, id);
                case "get_userimagewithfriends":
                    return select(request, "user_images", "userid = ? OR userid IN (" + FRIENDS + ")", id, id, id);
                default:
                    if (TABLES.contains(method)) {
                        return syncTable(request, method);
                    }
                    return error("Unknown method " + method);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return error(String.valueOf(e.getMessage()));
        }
    }

    /** Table sync; with __cityid, items and rates are limited to the city's places, hotels, ... */
    private static JSONObject syncTable(StubServer.Request request, String table) throws Exception {
        String cityId = request.getParam("__cityid");
        String base = table.replaceFirst("_(item|rate)$", "");
        if (empty(cityId) || !TYPES.contains(base)) {
            return select(request, table, null);
        }
        if (base.equals(table)) {
            return select(request, table, "cityid = ?", cityId);
        }
        return select(request, table, base + "id IN (SELECT id FROM " + base + " WHERE cityid = ?)", cityId);
    }

    /** Rows of the table matching the filter, the caller's __selection and __modified_date. */
    private static JSONObject select(StubServer.Request request, String table, String filter, Object... filterArgs)
            throws Exception {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE 1");
        List<Object> args = new ArrayList<>();
        if (filter != null) {
            sql.append(" AND (").append(filter).append(')');
            args.addAll(Arrays.asList(filterArgs));
        }
        String selection = request.getParam("__selection");
        if (!empty(selection)) {
            sql.append(" AND (").append(selection).append(')');
            args.addAll(selectionArgs(request));
        }
        String modified = request.getParam("__modified_date");
        long since = empty(modified) ? 0 : Long.parseLong(modified.trim());
        if (since > 0) {
            sql.append(" AND updated_date > ?");
            args.add(StubServer.date(since));
        }
        String sort = request.getParam("__sortOrder");
        sql.append(" ORDER BY ").append(empty(sort) ? "id" : sort);
        return data(rows(sql.toString(), args));
    }

    private static List<Object> selectionArgs(StubServer.Request request) throws Exception {
        List<Object> args = new ArrayList<>();
        String json = request.getParam("__selectionArgs");
        if (json != null && !json.trim().isEmpty()) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                args.add(array.optString(i));
            }
        }
        return args;
    }

    private static JSONObject register(StubServer.Request request) throws Exception {
        String name = request.getParam("username");
        if (empty(name) || empty(request.getParam("password")) || one("SELECT id FROM register_user WHERE username = ?"
                + " OR (emailid = ? AND emailid <> '')", name, request.getParam("emailid")) != null) {
            return result(-1);
        }
        StringBuilder columns = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String column : USER_COLUMNS) {
            columns.append(column).append(", ");
            args.add(userValue(request, column));
        }
        args.add(now());
        return result(insert("INSERT INTO register_user (" + columns + "updated_date)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args.toArray()));
    }

    /** Updates the users picked by __selection with the fields sent; result = rows changed. */
    private static JSONObject updateUser(StubServer.Request request) throws Exception {
        if (empty(request.getParam("__selection"))) {
            return result(-1);
        }
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String column : USER_COLUMNS) {
            if (request.getParams().containsKey(column)) {
                set.append(column).append(" = ?, ");
                args.add(userValue(request, column));
            }
        }
        set.append("updated_date = ?");
        args.add(now());
        args.addAll(selectionArgs(request));
        return result(execute("UPDATE register_user SET " + set + " WHERE " + request.getParam("__selection"), args));
    }

    private static Object userValue(StubServer.Request request, String column) {
        String value = request.getParam(column);
        if ("gender".equals(column) || "createtype".equals(column)) {
            return empty(value) ? ("gender".equals(column) ? 0 : 1) : Integer.valueOf(value.trim());
        }
        if ("dob".equals(column)) {
            // The app sends yyyy/MM/dd, or "0" when unknown
            if (value != null && value.matches("\\d{4}/\\d{2}/\\d{2}")) {
                return value.replace('/', '-') + " 00:00:00";
            }
            return value != null && value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? value : null;
        }
        return value == null ? "" : value;
    }

    /** Records a password reset for the user (the mail itself is not sent); 0 if no such user. */
    private static JSONObject forgotPassword(String userId) throws Exception {
        Object email = one("SELECT emailid FROM register_user WHERE id = ?", userId);
        if (email == null) {
            return result(0);
        }
        insert("INSERT INTO password_reset (userid, emailid, token, updated_date) VALUES (?, ?, ?, ?)",
                userId, email, UUID.randomUUID().toString(), now());
        return result(1);
    }

    private static JSONObject upload(StubServer.Request request) throws Exception {
        String userId = request.getParam("__id");
        byte[] file = request.getFile("uploaded_file");
        String type = empty(request.getParam("type")) ? "profile" : request.getParam("type");
        if (file == null || one("SELECT id FROM register_user WHERE id = ?", userId) == null) {
            return result(-1);
        }
        insert("INSERT INTO upload (userid, type, filename, data, updated_date) VALUES (?, ?, ?, ?, ?)",
                userId, type, request.getFileName("uploaded_file"), file, now());
        return result(1).put("filepath", request.getBaseUrl() + request.getPath() + "?q=image&type=user&subtype="
                + URLEncoder.encode(type, "UTF-8") + "&size=normal&refid=" + userId);
    }

    private static JSONObject getReview(String type, String itemId) throws Exception {
        if (!TYPES.contains(type)) {
            return error("Unknown type " + type);
        }
        return data(rows("SELECT r.*, u.username FROM " + type + "_review r"
                + " LEFT JOIN register_user u ON u.id = r.userid"
                + " WHERE r." + type + "id = ? ORDER BY r.updated_date DESC, r.id DESC", itemId));
    }

    /** Adds or edits a review and keeps the item's rate (sum) and numusers; result = review id. */
    private static JSONObject saveReview(StubServer.Request request) throws Exception {
        String type = lower(request.getParam("type"));
        if (!TYPES.contains(type)) {
            return result(-1);
        }
        String itemId = request.getParam(type + "id");
        if (empty(itemId)) {
            itemId = request.getParam("refid");
        }
        String userId = request.getParam("userid");
        String reviewText = request.getParam("reviewtext");
        int rate = empty(request.getParam("rate")) ? 0 : Integer.parseInt(request.getParam("rate").trim());
        if (rate < 1 || rate > 5 || one("SELECT id FROM " + type + " WHERE id = ?", itemId) == null
                || one("SELECT id FROM register_user WHERE id = ?", userId) == null) {
            return result(-1);
        }
        String now = now();
        long id = empty(request.getParam("id")) ? 0 : Long.parseLong(request.getParam("id").trim());
        int users = 1;
        int delta = rate;
        if (id > 0) {
            Object old = one("SELECT rate FROM " + type + "_review WHERE id = ? AND userid = ? AND " + type + "id = ?",
                    id, userId, itemId);
            if (old == null) {
                return result(-1);
            }
            execute("UPDATE " + type + "_review SET rate = ?, reviewtext = ?, updated_date = ? WHERE id = ?",
                    Arrays.<Object>asList(rate, reviewText, now, id));
            users = 0;
            delta = rate - ((Number) old).intValue();
        } else {
            id = insert("INSERT INTO " + type + "_review (" + type + "id, userid, rate, reviewtext, updated_date)"
                    + " VALUES (?, ?, ?, ?, ?)", itemId, userId, rate, reviewText, now);
        }
        if (execute("UPDATE " + type + "_rate SET numusers = numusers + ?, rate = rate + ?, updated_date = ? WHERE "
                + type + "id = ?", Arrays.<Object>asList(users, delta, now, itemId)) == 0) {
            insert("INSERT INTO " + type + "_rate (" + type + "id, numusers, rate, updated_date) VALUES (?, ?, ?, ?)",
                    itemId, users, delta, now);
        }
        return result(id);
    }

    /** q=image: uploaded bytes for users who sent one, else a picture drawn for the row. */
    static void image(StubServer.Request request) throws Exception {
        String type = String.valueOf(request.getParam("type"));
        String refId = request.getParam("refid");
        String size = request.getParam("size");
        boolean found = false;
        Color color = null;
        int width = 640;
        int height = 400;
        if (TYPES.contains(type)) {
            found = one("SELECT id FROM " + type + "_item WHERE " + type + "id = ?", refId) != null;
            if ("small".equals(size)) {
                width = 240;
                height = 160;
            }
        } else if ("app".equals(type)) {
            String subtype = request.getParam("subtype");
            found = one("SELECT id FROM app_image WHERE id = ? AND subtype = ?", refId, subtype) != null;
            width = 480;
            height = 800;
        } else if ("user".equals(type)) {
            byte[] data = (byte[]) one("SELECT data FROM upload WHERE userid = ? AND type = ? ORDER BY id DESC LIMIT 1",
                    refId, request.getParam("subtype"));
            if (data != null) {
                request.send(200, mimeType(data), data);
                return;
            }
            found = one("SELECT id FROM register_user WHERE id = ?", refId) != null;
            width = 200;
            height = 200;
        } else if ("promotion".equals(type)) {
            JSONArray promotion = rows("SELECT color FROM promotion WHERE id = ?", refId);
            found = promotion.length() > 0;
            if (found) {
                color = new Color(promotion.getJSONObject(0).getInt("color"));
            }
            width = 720;
            height = "details".equals(size) ? 480 : "normal".equals(size) ? 240 : 300;
        }
        if (!found) {
            request.sendJson(404, new JSONObject().put("error", "No image for " + type + " " + refId));
            return;
        }
        sendPicture(request, width, height, color != null ? color : colorOf(type + "/" + refId), "user".equals(type));
    }

    /** The same color for the same key. */
    static Color colorOf(String key) {
        return Color.getHSBColor(key.hashCode() % 360 / 360f, 0.55f, 0.75f);
    }

    /** Answers a picture of the color fading to a darker one, as PNG or JPEG. */
    static void sendPicture(StubServer.Request request, int width, int height, Color color, boolean png)
            throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setPaint(new GradientPaint(0, 0, color, width, height, color.darker().darker()));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        request.send(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private static String mimeType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /** RSS 2.0 of the article table, newest first. */
    static void rss(StubServer.Request request) throws Exception {
        SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat rssFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        JSONArray articles = rows("SELECT * FROM article ORDER BY pubdate DESC");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\"><channel>")
                .append("<title>Travel Guide Articles</title><link>").append(request.getBaseUrl()).append("/</link>")
                .append("<description>Travel articles and guides</description><language>en</language>");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            String link = request.getBaseUrl() + article.getString("link");
            Date published = databaseFormat.parse(article.getString("pubdate"));
            xml.append("\n<item><title>").append(escape(article.getString("title")))
                    .append("</title><link>").append(escape(link))
                    .append("</link><description>").append(escape(article.getString("description")))
                    .append("</description><author>").append(escape(article.getString("author")))
                    .append("</author><category>").append(escape(article.getString("category")))
                    .append("</category><guid isPermaLink=\"true\">").append(escape(link))
                    .append("</guid><pubDate>").append(rssFormat.format(published))
                    .append("</pubDate></item>");
        }
        xml.append("\n</channel></rss>\n");
        request.send(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StubServer.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String lower(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /** The service's rows answer, {"d":[...]}. */
    private static JSONObject data(JSONArray rows) throws Exception {
        return new JSONObject().put("d", rows);
    }

    private static JSONObject result(long value) throws Exception {
        return new JSONObject().put("result", value);
    }

    /** The service's error marker, read by the sync as {"d":{"Result":...}}. */
    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("d", new JSONObject().put("Result", message));
    }
}
