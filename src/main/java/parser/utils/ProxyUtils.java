/*
 * Reloads the whole properties file on each call, so edits to the file apply to the next lookup.
 */
package parser.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProxyUtils {

    /**
     * The proxy of an airline as "user:password@host:port", from the properties file that the
     * system property proxy.settings names (proxy.properties by default), keyed by airline code.
     */
    public static String getProxy(String airline) throws IOException {
        Properties proxies = new Properties();
        // The default name is resolved against the working directory. A missing file throws
        // FileNotFoundException, and try-with-resources closes the stream in either case.
        try (InputStream in = new FileInputStream(System.getProperty("proxy.settings", "proxy.properties"))) {
            proxies.load(in);
        }
        // An airline code with no entry returns null.
        return proxies.getProperty(airline);
    }
}
