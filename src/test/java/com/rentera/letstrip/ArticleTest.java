/*
 * Robolectric tests for the article list and detail screens. They open the list, wait for the
 * RecyclerView to show a row with a given title, and check the row and detail text and that the
 * loading dialog is closed. They also check that the cached feed is shown when the network is off
 * or the service fails. throughProxy swaps the JVM-wide ProxySelector for one that sends every
 * HTTP request to a local HttpServer with a fixed status and body, then restores the old one.
 * waitForRow polls the list through waitFor, which idles the main looper between checks.
 */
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
import com.s16.rss.RssFeed;
import com.s16.rss.RssItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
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
        // button2 on the home screen starts the article list; the test checks the intent's target
        // and then builds that activity from the same intent.
        home.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());

        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        View row = waitForRow(articles, "Sunrise over Bagan");
        // In each row, text2 holds the date and text1 the title, which waitForRow matches on.
        assertEquals("May 01, 2024", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        row.performClick();
        intent = shadowOf(articles).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        assertEquals("Sunrise over Bagan", text(detail, R.id.textArticleTitle));
        assertEquals("May 01, 2024", text(detail, R.id.textArticleDate));
        // The description is compared after trimming, so whitespace around it does not matter.
        assertEquals("Where to watch the balloons rise.", text(detail, R.id.textArticleDescription).trim());
        assertTrue(text(detail, R.id.textArticleLink).endsWith("/articles/3"));
    }

    /**
     * Offline, the list comes from the feed cached by the last online load; RssManager reports it from its own
     * thread, and the loading dialog must still close.
     */
    @Test
    public void offlineShowsCachedFeed() throws Exception {
        // This load must come before the network goes away. Without it no cached feed exists, no
        // row ever shows, and waitForRow fails after its 30 s limit.
        waitForRow(Robolectric.buildActivity(ArticleActivity.class).setup().get(), "A weekend in Mandalay");
        // A null active network makes the app treat itself as offline.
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
        // The list is loaded online first, so a cached copy exists before requests start failing.
        waitForRow(Robolectric.buildActivity(ArticleActivity.class).setup().get(), "A weekend in Mandalay");
        // Every request made inside the body, the feed included, gets a 503 with no body.
        throughProxy(503, null, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class).setup().get();
                waitForRow(articles, "A weekend in Mandalay");
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                return null;
            }
        });
    }

    /**
     * A feed as many sites write it: an atom self-link after the channel's link, and a time such as "1:05" in an
     * item element the parser doesn't list. The channel keeps its own link; the time stays text.
     */
    @Test
    public void readsChannelLinkAndTimesAsWritten() throws Exception {
        // The atom:link element carries its address in an href attribute with no text and comes
        // after the channel's plain link element.
        String feed = "<rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Articles</title>"
                + "<link>https://articles.example/</link>\n<atom:link href=\"https://articles.example/rss\" rel=\"self\"/>"
                + "<item><title>Boat trip</title><pubDate>Wed, 01 May 2024 08:00:00 +0000</pubDate>"
                + "<duration>1:05</duration></item></channel></rss>";
        // With status 200 every request, whatever its address, gets this same feed, so the list is
        // built from it alone.
        throughProxy(200, feed.getBytes("UTF-8"), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class).setup().get();
                // The row's tag is the RssItem it shows; getStringExtra reads the value by the
                // element's name.
                RssItem item = (RssItem) waitForRow(articles, "Boat trip").getTag();
                assertEquals("1:05", item.getStringExtra("duration"));
                RecyclerView.Adapter adapter = ((RecyclerView) articles.findViewById(R.id.recyclerView)).getAdapter();
                // The adapter keeps the feed in a private field, which is read by reflection to
                // check the channel's link.
                Field field = adapter.getClass().getDeclaredField("mFeed");
                field.setAccessible(true);
                RssFeed rssFeed = (RssFeed) field.get(adapter);
                assertEquals("https://articles.example/", rssFeed.getLink());
                return null;
            }
        });
    }

    /** Runs the body with every HTTP request going to a proxy that answers with the given status and body. */
    private static void throughProxy(final int status, final byte[] body, Callable<Void> run) throws Exception {
        // Port 0 lets the system pick a free port; the proxy takes the bound address back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends no body; otherwise the exact length is given up front so
                // the client reads body.length bytes.
                exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        // HTTP clients that ask the default ProxySelector, as HttpURLConnection does, are sent to
        // this server, which answers each request itself.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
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
        // The original selector is restored and the server stopped even when the body fails, so
        // later tests in the same JVM are not routed here.
        try {
            run.call();
        } finally {
            ProxySelector.setDefault(original);
            server.stop(0);
        }
    }

    private static View waitForRow(Activity activity, final String title) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every visible row is checked; if more than one matches, the last one is kept.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (title.equals(((TextView) child.findViewById(android.R.id.text1)).getText().toString())) {
                        row[0] = child;
                    }
                }
                // A false result lets waitFor idle the main looper and poll again, up to its 30 s
                // limit.
                return row[0] != null;
            }
        });
        // waitFor already fails on timeout, so this only guards the value returned.
        assertNotNull(row[0]);
        return row[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
