/*
 * Launches the home screen as a first start and follows it through the sync it starts, the Parse
 * registration and a screenshot of the rendered window. The logged-out actions must show before
 * anything runs, and the single started service must fill each listed table. The Parse server is
 * then polled over REST until the installation carries a notify field. Finally the decor view is
 * drawn into a bitmap and saved.
 */
package com.rentera.letstrip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.push.ParseUtils;
import com.s16.data.DataTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1, and the README's start: the launcher, the main sync, Parse; a screenshot in target/home.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTestBase {

    @Test
    public void startsSyncsAndShowsHome() throws Exception {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameHomeLoginAction).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameHomeLogoutAction).getVisibility());

        // Exactly one started service is expected from the launch, and the table checks below rely
        // on it having run.
        assertEquals(1, runStartedServices());
        DataTable[] synced = { DataContents.TABLE_CATEGORY, DataContents.TABLE_PROMOTION, DataContents.TABLE_CITY,
                DataContents.TABLE_FESTIVALS, DataContents.TABLE_CRUISE, DataContents.TABLE_CRUISE_ITEM,
                DataContents.TABLE_CRUISE_RATE };
        for (DataTable table : synced) {
            // The table name is the assertion message, so a failure names the table that was left
            // empty.
            assertTrue(table.getTableName(), DataUtils.hasData(activity, table.getTableName()));
        }

        final String installationId = com.parse.ParseInstallation.getCurrentInstallation().getInstallationId();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The installation is matched by its id, and its raw JSON is searched for a
                // "notify" key wherever that key is nested.
                return parseInstallation(installationId).toString().contains("\"notify\"");
            }
        });

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode makes
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/home.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static JSONArray parseInstallation(String installationId) throws Exception {
        // The where clause is the JSON object {"installationId": id}, URL-encoded as a query
        // parameter.
        String where = URLEncoder.encode(new JSONObject().put("installationId", installationId).toString(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(ParseUtils.PARSE_SERVER_URL
                + "classes/_Installation?where=" + where).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", ParseUtils.PARSE_APPLICATION_ID);
        // The "\\A" delimiter makes Scanner return the whole response body as one token. Its
        // results array holds the matching installations.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONArray("results");
    }
}
