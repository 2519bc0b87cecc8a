package com.rentera.letstrip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTestBase {

    @Test
    public void startsSyncsAndShowsHome() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameHomeLoginAction).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameHomeLogoutAction).getVisibility());

        assertEquals(1, runStartedServices());
        assertTrue(DataUtils.hasData(activity, DataContents.TABLE_CITY.getTableName()));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/home.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
