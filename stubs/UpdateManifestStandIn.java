/*
 * Stand-in for the update server that the program's update check asks (updates.manifest.url,
 * by default on www.acme.example), which cannot be reached from development machines. JDK only,
 * listens on 127.0.0.1 and serves the files of one folder: the manifest factiva360.json
 * ({"version", "downloadUrl", "notes"}) and the download page it names.
 *
 *   java stubs/UpdateManifestStandIn.java [port] [folder]   (default 8092 and stubs/updates; 0 = a free port)
 *
 * The first line printed is the base URL; set updates.manifest.url=<that URL>/factiva360.json in
 * workstation.properties. Files are read on every request, so editing the version takes effect at once.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateManifestStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/updates").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                Path file = folder.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
                boolean found = file.startsWith(folder) && Files.isRegularFile(file);
                byte[] bytes = found ? Files.readAllBytes(file) : "No encontrado".getBytes();
                String name = file.getFileName() == null ? "" : file.getFileName().toString();
                ex.getResponseHeaders().set("Content-Type", !found ? "text/plain" : name.endsWith(".json")
                        ? "application/json; charset=utf-8" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
                ex.sendResponseHeaders(found ? 200 : 404, bytes.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }
}
