// Stand-in for the vendor's licence server, which cannot be had here. It always refuses: every
// GET /rest/licenses/{module}/{entity} gets 404 and a body naming what was asked; no license is ever returned.
// Start: java stubs/LicenseServer.java 8089 (listens on 127.0.0.1 only).
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rest/licenses/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
            final String[] partes = exchange.getRequestURI().getPath().substring("/rest/licenses/".length()).split("/", 2);
            final byte[] body = String.format("Nenhuma licença para o módulo '%s' e a entidade '%s'.%n",
                    partes[0], partes.length > 1 ? partes[1] : "").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Servidor de licenças (stand-in) em http://127.0.0.1:" + args[0] + " - recusa todas as licenças");
    }
}
