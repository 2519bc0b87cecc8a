// Stand-in for Facebook's sign-in servers on the app's side: the Facebook SDK's https://graph.facebook.com traffic
// goes to the replacement's Graph stand-in, and the SDK's login screen is answered as Facebook's would answer it.
package stubs.server;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Sends graph.facebook.com requests to {@link Graph}; the login screen (com.facebook.FacebookActivity) gets the
 * result intent that screen would return.
 */
public final class FacebookStandIn extends URLStreamHandler implements URLStreamHandlerFactory {

    private static final String INSTALLED_PROPERTY = "stubs.server.facebook";

    private final String mGraphBase;

    /** Keeps the JVM's own https handler for every other host. */
    private final URL mHttps;

    private FacebookStandIn(String graphBase) throws IOException {
        mGraphBase = graphBase;
        mHttps = new URL("https://localhost/");
    }

    /** Sends the SDK's Graph requests to the stand-in server; once per JVM (the factory can be set only once). */
    public static void install() throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new FacebookStandIn(StubServer.launch() + "/graph"));
                System.setProperty(INSTALLED_PROPERTY, "true");
            }
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if ("graph.facebook.com".equals(url.getHost())) {
            return new GraphConnection(new URL(mGraphBase + url.getFile()));
        }
        return new URL(mHttps, url.toString()).openConnection();
    }

    /**
     * The JVM's http connection, unlike Android's, wants a request body once chunked streaming is set, which the
     * SDK sets for GETs too: the real connection is opened on connect, streaming only a body there is.
     */
    private static final class GraphConnection extends HttpURLConnection {
        private HttpURLConnection mConnection;

        GraphConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (mConnection == null) {
                mConnection = (HttpURLConnection) url.openConnection();
                mConnection.setRequestMethod(method);
                mConnection.setDoOutput(doOutput);
                if (doOutput) {
                    mConnection.setChunkedStreamingMode(chunkLength);
                }
                for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                    // The SDK marks GETs "Content-Encoding: gzip" too; without a body there is nothing to decode.
                    if (doOutput || !"Content-Encoding".equalsIgnoreCase(header.getKey())) {
                        for (String value : header.getValue()) {
                            mConnection.addRequestProperty(header.getKey(), value);
                        }
                    }
                }
                connected = true;
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return mConnection.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return mConnection.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mConnection == null ? null : mConnection.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return mConnection.getResponseCode();
        }

        @Override
        public String getHeaderField(String name) {
            return mConnection == null ? null : mConnection.getHeaderField(name);
        }

        @Override
        public void disconnect() {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /** The login screen's answer (RESULT_OK) to the started intent: fbId signed in, granted what was asked. */
    @SuppressWarnings("unchecked")
    public static Intent loginResult(Intent started, String fbId) throws Exception {
        Parcelable request = request(started);
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        URLConnection connection = new URL(StubServer.launch() + "/graph/oauth?fbid=" + fbId).openConnection();
        JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")
                .next());
        Date expires = new Date(System.currentTimeMillis() + answer.getLong("expires_in") * 1000);
        AccessToken token = new AccessToken(answer.getString("access_token"), FacebookSdk.getApplicationId(),
                answer.getString("user_id"), (Collection<String>) permissions.invoke(request), null,
                AccessTokenSource.WEB_VIEW, expires, new Date(), expires);
        return result(request, "createTokenResult", token);
    }

    /** The login screen's answer (RESULT_CANCELED) when the user backs out of it. */
    public static Intent cancelResult(Intent started) throws Exception {
        return result(request(started), "createCancelResult", "User canceled log in.");
    }

    private static Parcelable request(Intent started) {
        return started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    /** LoginClient is package-private: its Result comes from its own factory method, as on the login screen. */
    private static Intent result(Parcelable request, String factory, Object answer) throws Exception {
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result", true,
                request.getClass().getClassLoader());
        Method create = result.getDeclaredMethod(factory, request.getClass(), answer.getClass());
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) create.invoke(null, request, answer));
    }
}
