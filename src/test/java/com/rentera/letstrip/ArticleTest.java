package com.rentera.letstrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rentera.letstrip.activity.ArticleActivity;
import com.rentera.letstrip.activity.ArticleDetailActivity;
import com.rentera.letstrip.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTestBase {

    @Test
    public void listsFeedAndOpensArticle() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());

        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        View row = waitForRow(articles, "Sunrise over Bagan");
        assertEquals("May 01, 2024", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        row.performClick();
        intent = shadowOf(articles).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        assertEquals("Sunrise over Bagan", text(detail, R.id.textArticleTitle));
        assertEquals("May 01, 2024", text(detail, R.id.textArticleDate));
        assertEquals("Where to watch the balloons rise.", text(detail, R.id.textArticleDescription).trim());
        assertTrue(text(detail, R.id.textArticleLink).endsWith("/articles/3"));
    }

    /**
     * Offline, the list comes from the feed cached by the last online load; RssManager reports it from its own
     * thread, and the loading dialog must still close.
     */
    @Test
    public void offlineShowsCachedFeed() throws Exception {
        waitForRow(Robolectric.buildActivity(ArticleActivity.class).setup().get(), "A weekend in Mandalay");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ArticleActivity offline = Robolectric.buildActivity(ArticleActivity.class).setup().get();
        waitForRow(offline, "A weekend in Mandalay");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * When the service answers the feed with an error, the list comes from the cached feed and the loading dialog
     * closes. The error comes from a proxy that answers every request with 503.
     */
    @Test
    public void serviceErrorShowsCachedFeed() throws Exception {
        waitForRow(Robolectric.buildActivity(ArticleActivity.class).setup().get(), "A weekend in Mandalay");
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        failing.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, failing.getAddress());
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class).setup().get();
            waitForRow(articles, "A weekend in Mandalay");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ProxySelector.setDefault(original);
            failing.stop(0);
        }
    }

    private static View waitForRow(Activity activity, final String title) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (title.equals(((TextView) child.findViewById(android.R.id.text1)).getText().toString())) {
                        row[0] = child;
                    }
                }
                return row[0] != null;
            }
        });
        assertNotNull(row[0]);
        return row[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
