package com.rentera.letstrip;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubs.server.FacebookStandIn;
import stubs.server.StubServer;

/**
 * Starts the web-service replacement (one per test JVM) and points the app at it before Robolectric creates the
 * app, whose classes read these settings once when they load; the Facebook SDK's Graph requests go to its stand-in.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (System.getProperty("letstrip.web_base_url") == null) {
            try {
                String url = StubServer.launch();
                System.setProperty("letstrip.web_base_url", url);
                System.setProperty("letstrip.parse_server_url", url + "/parse/");
                FacebookStandIn.install();
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }
    }
}
