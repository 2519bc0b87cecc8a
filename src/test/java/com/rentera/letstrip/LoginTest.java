package com.rentera.letstrip;

import com.rentera.letstrip.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {
    @Test
    public void second() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println(service("get_user", "name", "alice"));
    }
}
