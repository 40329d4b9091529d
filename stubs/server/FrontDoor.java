// Front door of the stand-in server (stands in for the app's API host, which serves plain HTTP and
// web sockets on one address). The JDK HttpServer cannot upgrade a connection to a web socket, so
// OkHttp's MockWebServer (mockwebserver3) listens on the server's public port: it upgrades the
// web-socket routes itself (QuoteStream: /stream/quotes, /stream/trades, /stream/iex) and hands
// every other request on, unchanged (method, path, query, headers with the Host the app sent,
// body), to the JDK HttpServer behind it on 127.0.0.1, and passes its answer back.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ByteString;

final class FrontDoor extends Dispatcher {
    /** Held so that its level stays set: MockWebServer logs each request, as the server behind does. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    /** Headers that belong to one hop, not handed on. */
    private static final Set<String> HOP_HEADERS = Set.of("connection", "keep-alive", "proxy-connection",
            "transfer-encoding", "te", "trailer", "upgrade", "content-length");

    private final StandInServer standIn;
    private final int innerPort;
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    FrontDoor(StandInServer standIn, int port, int innerPort) throws IOException {
        this.standIn = standIn;
        this.innerPort = innerPort;
        MOCK_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    int getPort() {
        return server.getPort();
    }

    void stop() {
        QuoteStream.closeAll();
        server.close();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String target = request.getTarget();
        String upgrade = request.getHeaders().get("Upgrade");
        String route = QuoteStream.routeOf(target);
        if (upgrade != null && upgrade.equalsIgnoreCase("websocket") && route != null) {
            StandInServer.log("web socket " + target);
            return new MockResponse.Builder().webSocketUpgrade(new QuoteStream(standIn, route)).build();
        }
        return forward(request);
    }

    /** Hands the request to the JDK server behind and returns its answer (502 when it cannot be reached). */
    private MockResponse forward(RecordedRequest request) {
        Headers.Builder headers = new Headers.Builder();
        for (int i = 0; i < request.getHeaders().size(); i++) {
            String name = request.getHeaders().name(i);
            if (!HOP_HEADERS.contains(name.toLowerCase(Locale.US))) {
                headers.addUnsafeNonAscii(name, request.getHeaders().value(i));
            }
        }
        ByteString body = request.getBody();
        String method = request.getMethod();
        RequestBody requestBody = null;
        if ((body != null && body.size() > 0) || method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            String type = request.getHeaders().get("Content-Type");
            requestBody = RequestBody.create(body != null ? body : ByteString.EMPTY, type != null ? MediaType.parse(type) : null);
        }
        Request inner = new Request.Builder()
                .url("http://127.0.0.1:" + innerPort + request.getTarget())
                .headers(headers.build())
                .method(method, requestBody)
                .build();
        try (Response response = client.newCall(inner).execute()) {
            MockResponse.Builder out = new MockResponse.Builder().code(response.code());
            for (int i = 0; i < response.headers().size(); i++) {
                String name = response.headers().name(i);
                if (!HOP_HEADERS.contains(name.toLowerCase(Locale.US))) {
                    out.addHeaderLenient(name, response.headers().value(i));
                }
            }
            ResponseBody responseBody = response.body();
            return out.body(new Buffer().write(responseBody.bytes())).build();
        } catch (IOException e) {
            StandInServer.log("front door: " + method + " " + request.getTarget() + " failed: " + e);
            return new MockResponse.Builder().code(502).body(e.toString()).build();
        }
    }
}
