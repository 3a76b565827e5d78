/*
 * Stand-in for the catalog servers that the app names (reference.example, files.example,
 * reference-site.example, reference-server.example), which do not exist on these machines.
 * A plain HTTP file server that the JVM reaches as its proxy (http.proxyHost / http.proxyPort):
 * each request's host and path name a file under the folder it serves, stubs/www by default
 * (files.example is a link to reference.example there); what is not there is answered with 404.
 *
 * Run: java stubs/CatalogServer.java [port] [folder]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CatalogServer {

    private final HttpServer server;

    public CatalogServer(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // A proxy request carries the whole URL; a direct one names its host in the header.
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path file = root.resolve(host + uri.getPath()).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/www");
        CatalogServer server = new CatalogServer(port, folder);
        System.out.println("Catalog stand-in on 127.0.0.1:" + server.port() + ", serving " + folder.toAbsolutePath());
    }
}
