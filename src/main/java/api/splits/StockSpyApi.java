package api.splits;

import app.data2.Logger2;
import app.feed.AppProperties;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Addresses of the app's own API and the one HTTP client shared by its loaders. In local mode every
 * address points at the development server named by the "StockSpyApi.localUrl" setting (for
 * example "http://127.0.0.1:8080"); the setting is read on each call, so it may be stored after
 * local mode was switched on.
 */
public final class StockSpyApi {
    private static final String TAG = "StockSpyApi";

    private static final String BASE_URL = "https://ssapi.example";
    private static final String API_BASE_URL = "https://api.ssapi.example";
    private static final String STREAM_HOST = "wss://stream.ssapi.example";

    private static volatile boolean localMode;
    private static OkHttpClient client;

    private StockSpyApi() {
    }

    public static void enableLocalMode() {
        localMode = true;
    }

    /**
     * The local server's address without a trailing slash, or null when local mode is off or no
     * address is stored.
     */
    private static String localUrl() {
        if (!localMode) {
            return null;
        }
        String url = AppProperties.getString("StockSpyApi.localUrl");
        if (url == null || url.isEmpty()) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getBaseUrl() {
        String local = localUrl();
        return local != null ? local : BASE_URL;
    }

    public static String getApiBaseUrl() {
        String local = localUrl();
        return local != null ? local : API_BASE_URL;
    }

    /**
     * Host (and port, if any) of the API, for URL patterns written as "https://{ssApiHost}/...".
     */
    public static String getSsApiHost() {
        String url = getApiBaseUrl();
        return url.substring(url.indexOf("://") + 3);
    }

    private static String streamBase() {
        String local = localUrl();
        // http becomes ws and https becomes wss.
        return local != null ? "ws" + local.substring(4) : STREAM_HOST;
    }

    /** Trade stream (SSApiStreamer). */
    public static String getStreamUrl() {
        return streamBase() + "/stream/trades";
    }

    /** Quote stream with IEX fields (SSApiPriceStreamer). */
    public static String getIexStreamUrl() {
        return streamBase() + "/stream/iex";
    }

    /** Protobuf quote stream (SocketStreamer). */
    public static String getQuoteStreamUrl() {
        return streamBase() + "/stream/quotes";
    }

    /**
     * The shared client; it keeps session cookies in memory for the cloud calls.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new MemoryCookieJar())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static OkHttpClient getHttpClient() {
        return getClient();
    }

    /**
     * A builder on the shared client that checks server certificates against the platform's
     * trusted roots; callers set their own
     * timeouts and host name check.
     */
    public static OkHttpClient.Builder createVerifyingClient() {
        OkHttpClient.Builder builder = getClient().newBuilder();
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
            X509TrustManager verifying = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    platform.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platform.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{verifying}, new SecureRandom());
            builder.sslSocketFactory(context.getSocketFactory(), verifying);
        } catch (Exception e) {
            Logger2.logErrorWithThrowable(TAG, "createVerifyingClient", e);
        }
        return builder;
    }

    /**
     * POSTs the JSON text to the API path and returns the response body, or null when the call
     * fails or the status is not 2xx. When the "StockSpyApi.signingKey" setting holds a key, the
     * body's HMAC-SHA256 goes along as the hex "X-Signature" header.
     */
    public static String postSigned(String path, String json) {
        String url = getBaseUrl() + path;
        Request.Builder request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
        String key = AppProperties.getString("StockSpyApi.signingKey");
        try {
            if (key != null && !key.isEmpty()) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
                StringBuilder signature = new StringBuilder();
                for (byte b : mac.doFinal(json.getBytes("UTF-8"))) {
                    signature.append(String.format("%02x", b));
                }
                request.header("X-Signature", signature.toString());
            }
            try (Response response = getClient().newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    Logger2.logInfo(TAG, "postSigned: " + url + " status " + response.code());
                    return null;
                }
                return response.body().string();
            }
        } catch (Exception e) {
            Logger2.logErrorWithThrowable(TAG, "postSigned: " + url, e);
            return null;
        }
    }
}
