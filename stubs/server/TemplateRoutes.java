// Stand-in for the server of the app's default link templates (ServerPropsLoader imports them from
// the "default.autolinks.url.V2" setting when the device has none):
//   GET /linktemplates/default.linktemplates  the templates in stubs/server/data/linktemplates.json, their
//                                       addresses on this server (for the request's host)
// Each template's address is a page of this server, /pages/..., which answers with a small HTML
// page naming the path it was asked for.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class TemplateRoutes {
    private TemplateRoutes() {
    }

    static void handle(StandInServer server, File dataDir, HttpExchange ex, String path) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1");
        int status = 200;
        String type;
        String body;
        if (path.equals("/linktemplates/default.linktemplates")) {
            type = "application/json";
            body = new String(Files.readAllBytes(new File(dataDir, "linktemplates.json").toPath()), StandardCharsets.UTF_8)
                    .replace("{{SERVER}}", base);
        } else if (path.startsWith("/pages/")) {
            type = "text/html";
            body = "<html><body><h1>" + path.substring("/pages/".length()).replace("<", "&lt;") + "</h1></body></html>";
        } else {
            status = 404;
            type = "text/plain";
            body = "no route for " + path;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        StandInServer.log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + bytes.length + " bytes)");
    }
}
