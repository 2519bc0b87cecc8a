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
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.exec;
import static stubs.server.StubServer.insert;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.one;
import static stubs.server.StubServer.rows;

/** The service dispatcher: JSON methods picked by __method, q=image downloads and the article feed. */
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

    static JSONObject call(StubServer.Req r) throws Exception {
        String method = String.valueOf(r.p("__method"));
        String id = r.p("__id");
        try {
            switch (method) {
                case "authenticate":
                    return empty(r.p("__selection")) ? d(new JSONArray()) : select(r, "register_user", null);
                case "get_user":
                    return select(r, "register_user", "username = ? OR emailid = ?", r.p("name"), r.p("name"));
                case "register":
                    return register(r);
                case "update_user":
                    return updateUser(r);
                case "forgotpassword":
                    return forgotPassword(r.p("refid"));
                case "upload_userimage":
                    return upload(r);
                case "getReview":
                    return getReview(lower(r.p("type")), r.p("refid"));
                case "saveReview":
                    return saveReview(r);
                case "register_user":
                    return select(r, "register_user", "id = ?", id);
                case "get_userfriend":
                    return select(r, "register_user", "id IN (" + FRIENDS + ")", id, id);
                case "get_userimagewithfriends":
                    return select(r, "user_images", "userid = ? OR userid IN (" + FRIENDS + ")", id, id, id);
                default:
                    if (TABLES.contains(method)) return syncTable(r, method);
                    return error("Unknown method " + method);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return error(String.valueOf(e.getMessage()));
        }
    }

    /** Table sync; with __cityid, items and rates are limited to the city's places, hotels, ... */
    private static JSONObject syncTable(StubServer.Req r, String table) throws Exception {
        String cityId = r.p("__cityid");
        String base = table.replaceFirst("_(item|rate)$", "");
        if (empty(cityId) || !TYPES.contains(base)) return select(r, table, null);
        if (base.equals(table)) return select(r, table, "cityid = ?", cityId);
        return select(r, table, base + "id IN (SELECT id FROM " + base + " WHERE cityid = ?)", cityId);
    }

    /** Rows of the table matching the filter, the caller's __selection and __modified_date. */
    private static JSONObject select(StubServer.Req r, String table, String filter, Object... filterArgs)
            throws Exception {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE 1");
        List<Object> args = new ArrayList<>();
        if (filter != null) {
            sql.append(" AND (").append(filter).append(')');
            args.addAll(Arrays.asList(filterArgs));
        }
        if (!empty(r.p("__selection"))) {
            sql.append(" AND (").append(r.p("__selection")).append(')');
            args.addAll(selectionArgs(r));
        }
        long since = empty(r.p("__modified_date")) ? 0 : Long.parseLong(r.p("__modified_date").trim());
        if (since > 0) {
            sql.append(" AND updated_date > ?");
            args.add(StubServer.date(since));
        }
        String sort = r.p("__sortOrder");
        sql.append(" ORDER BY ").append(empty(sort) ? "id" : sort);
        return d(rows(sql.toString(), args));
    }

    private static List<Object> selectionArgs(StubServer.Req r) throws Exception {
        List<Object> args = new ArrayList<>();
        String json = r.p("__selectionArgs");
        if (json != null && !json.trim().isEmpty()) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) args.add(array.optString(i));
        }
        return args;
    }

    private static JSONObject register(StubServer.Req r) throws Exception {
        String name = r.p("username");
        if (empty(name) || empty(r.p("password")) || one("SELECT id FROM register_user WHERE username = ?"
                + " OR (emailid = ? AND emailid <> '')", name, r.p("emailid")) != null) {
            return result(-1);
        }
        StringBuilder columns = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String column : USER_COLUMNS) {
            columns.append(column).append(", ");
            args.add(userValue(r, column));
        }
        args.add(now());
        return result(insert("INSERT INTO register_user (" + columns + "updated_date)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args.toArray()));
    }

    /** Updates the users picked by __selection with the fields sent; result = rows changed. */
    private static JSONObject updateUser(StubServer.Req r) throws Exception {
        if (empty(r.p("__selection"))) return result(-1);
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String column : USER_COLUMNS) {
            if (r.params.containsKey(column)) {
                set.append(column).append(" = ?, ");
                args.add(userValue(r, column));
            }
        }
        set.append("updated_date = ?");
        args.add(now());
        args.addAll(selectionArgs(r));
        return result(exec("UPDATE register_user SET " + set + " WHERE " + r.p("__selection"), args));
    }

    private static Object userValue(StubServer.Req r, String column) {
        String value = r.p(column);
        if ("gender".equals(column) || "createtype".equals(column)) {
            return empty(value) ? ("gender".equals(column) ? 0 : 1) : Integer.valueOf(value.trim());
        }
        if ("dob".equals(column)) {
            // The app sends yyyy/MM/dd, or "0" when unknown
            if (value != null && value.matches("\\d{4}/\\d{2}/\\d{2}")) return value.replace('/', '-') + " 00:00:00";
            return value != null && value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? value : null;
        }
        return value == null ? "" : value;
    }

    /** Records a password reset for the user (the mail itself is not sent); 0 if no such user. */
    private static JSONObject forgotPassword(String userId) throws Exception {
        Object email = one("SELECT emailid FROM register_user WHERE id = ?", userId);
        if (email == null) return result(0);
        insert("INSERT INTO password_reset (userid, emailid, token, updated_date) VALUES (?, ?, ?, ?)",
                userId, email, UUID.randomUUID().toString(), now());
        return result(1);
    }

    private static JSONObject upload(StubServer.Req r) throws Exception {
        String userId = r.p("__id");
        byte[] file = r.files.get("uploaded_file");
        String type = empty(r.p("type")) ? "profile" : r.p("type");
        if (file == null || one("SELECT id FROM register_user WHERE id = ?", userId) == null) return result(-1);
        insert("INSERT INTO upload (userid, type, filename, data, updated_date) VALUES (?, ?, ?, ?, ?)",
                userId, type, r.fileNames.get("uploaded_file"), file, now());
        return result(1).put("filepath", r.base() + r.path + "?q=image&type=user&subtype="
                + URLEncoder.encode(type, "UTF-8") + "&size=normal&refid=" + userId);
    }

    private static JSONObject getReview(String type, String itemId) throws Exception {
        if (!TYPES.contains(type)) return error("Unknown type " + type);
        return d(rows("SELECT r.*, u.username FROM " + type + "_review r LEFT JOIN register_user u ON u.id = r.userid"
                + " WHERE r." + type + "id = ? ORDER BY r.updated_date DESC, r.id DESC", itemId));
    }

    /** Adds or edits a review and keeps the item's rate (sum) and numusers; result = review id. */
    private static JSONObject saveReview(StubServer.Req r) throws Exception {
        String type = lower(r.p("type"));
        if (!TYPES.contains(type)) return result(-1);
        String itemId = empty(r.p(type + "id")) ? r.p("refid") : r.p(type + "id");
        String userId = r.p("userid");
        int rate = empty(r.p("rate")) ? 0 : Integer.parseInt(r.p("rate").trim());
        if (rate < 1 || rate > 5 || one("SELECT id FROM " + type + " WHERE id = ?", itemId) == null
                || one("SELECT id FROM register_user WHERE id = ?", userId) == null) {
            return result(-1);
        }
        String now = now();
        long id = empty(r.p("id")) ? 0 : Long.parseLong(r.p("id").trim());
        int users = 1;
        int delta = rate;
        if (id > 0) {
            Object old = one("SELECT rate FROM " + type + "_review WHERE id = ? AND userid = ? AND " + type + "id = ?",
                    id, userId, itemId);
            if (old == null) return result(-1);
            exec("UPDATE " + type + "_review SET rate = ?, reviewtext = ?, updated_date = ? WHERE id = ?",
                    Arrays.<Object>asList(rate, r.p("reviewtext"), now, id));
            users = 0;
            delta = rate - ((Number) old).intValue();
        } else {
            id = insert("INSERT INTO " + type + "_review (" + type + "id, userid, rate, reviewtext, updated_date)"
                    + " VALUES (?, ?, ?, ?, ?)", itemId, userId, rate, r.p("reviewtext"), now);
        }
        if (exec("UPDATE " + type + "_rate SET numusers = numusers + ?, rate = rate + ?, updated_date = ? WHERE "
                + type + "id = ?", Arrays.<Object>asList(users, delta, now, itemId)) == 0) {
            insert("INSERT INTO " + type + "_rate (" + type + "id, numusers, rate, updated_date) VALUES (?, ?, ?, ?)",
                    itemId, users, delta, now);
        }
        return result(id);
    }

    /** q=image: uploaded bytes for users who sent one, else a picture drawn from the row's data. */
    static void image(StubServer.Req r) throws Exception {
        String type = String.valueOf(r.p("type"));
        String refId = r.p("refid");
        String size = r.p("size");
        String text = null;
        Color color = null;
        int width = 640;
        int height = 400;
        if (TYPES.contains(type)) {
            text = (String) one("SELECT title FROM " + type + "_item WHERE " + type + "id = ?"
                    + " ORDER BY language <> 'en', id LIMIT 1", refId);
            if ("small".equals(size)) {
                width = 240;
                height = 160;
            }
        } else if ("app".equals(type)) {
            text = (String) one("SELECT title FROM app_image WHERE id = ? AND subtype = ?", refId, r.p("subtype"));
            width = 480;
            height = 800;
        } else if ("user".equals(type)) {
            byte[] data = (byte[]) one("SELECT data FROM upload WHERE userid = ? AND type = ? ORDER BY id DESC LIMIT 1",
                    refId, r.p("subtype"));
            if (data != null) {
                r.send(200, mimeType(data), data);
                return;
            }
            String name = (String) one("SELECT username FROM register_user WHERE id = ?", refId);
            text = empty(name) ? name : name.substring(0, 1).toUpperCase();
            width = 200;
            height = 200;
        } else if ("promotion".equals(type)) {
            JSONArray row = rows("SELECT title, color FROM promotion WHERE id = ?", refId);
            if (row.length() > 0) {
                text = row.getJSONObject(0).getString("title");
                color = new Color(row.getJSONObject(0).getInt("color"));
            }
            width = 720;
            height = "details".equals(size) ? 480 : "normal".equals(size) ? 240 : 300;
        }
        if (empty(text)) {
            r.json(404, new JSONObject().put("error", "No image for " + type + " " + refId));
            return;
        }
        if (color == null) color = Color.getHSBColor((type + "/" + refId).hashCode() % 360 / 360f, 0.55f, 0.75f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color, width, height, color.darker().darker()));
        g.fillRect(0, 0, width, height);
        g.dispose();
        boolean png = "user".equals(type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        r.send(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private static String mimeType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
        return "application/octet-stream";
    }

    /** RSS 2.0 of the article table, newest first. */
    static void rss(StubServer.Req r) throws Exception {
        SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        JSONArray articles = rows("SELECT * FROM article ORDER BY pubdate DESC");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Travel Guide Articles</title><link>").append(r.base()).append("/</link>")
                .append("<description>Travel articles and guides</description><language>en</language>");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.getJSONObject(i);
            String link = r.base() + a.getString("link");
            xml.append("\n<item><title>").append(escape(a.getString("title")))
                    .append("</title><link>").append(escape(link))
                    .append("</link><description>").append(escape(a.getString("description")))
                    .append("</description><author>").append(escape(a.getString("author")))
                    .append("</author><category>").append(escape(a.getString("category")))
                    .append("</category><guid isPermaLink=\"true\">").append(escape(link))
                    .append("</guid><pubDate>").append(rfc.format(db.parse(a.getString("pubdate"))))
                    .append("</pubDate></item>");
        }
        xml.append("\n</channel></rss>\n");
        r.send(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StubServer.UTF8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static JSONObject d(JSONArray rows) throws Exception {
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
