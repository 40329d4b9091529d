/*
 * Opens URL connections through an HTTP proxy built from the JVM system properties http.proxyHost
 * and http.proxyPort, when an app property allows it. Otherwise it connects directly. A proxy
 * attempt that throws or yields no connection falls back to a direct one.
 */
package app.data2;

import app.feed.AppProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public abstract class ProxyHelper {

    static public Proxy getSystemProxy() {
         String proxyHost = System.getProperty("http.proxyHost", null);
         String proxyPort = System.getProperty("http.proxyPort");
         if (proxyHost == null || proxyPort == null) {
            return null;
         }
         try {
             // A non-numeric port throws here and is caught, so the caller gets null and connects
             // directly.
             int port = Integer.parseInt(proxyPort);
             return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), port));
         } catch (Exception ex) {
             ex.printStackTrace();
         }
         return null;
    }

    static public URLConnection openConnection(URL url) {
        if (AppProperties.getBoolean("ProxyHelper.allowProxy", true)) {
            Proxy proxy = ProxyHelper.getSystemProxy();
            if (proxy != null) {
                try {
                    URLConnection conn = url.openConnection(proxy);
                      if (conn != null) {
                          return conn;
                      }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            return url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null only when even the direct open threw an IOException.
        return null;
    }
}
