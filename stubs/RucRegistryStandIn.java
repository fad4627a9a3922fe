/*
 * Stand-in for the SRI's public taxpayer registry (catastro REST service under
 * srienlinea.sri.gob.ec/sri-catastro-sujeto-servicio-internet/rest) that "Consultar RUC" asks, which
 * cannot be reached from development machines. JDK only, listens on 127.0.0.1.
 *
 *   java stubs/RucRegistryStandIn.java [port] [registry.csv]   (default 8091 and stubs/ruc-registry.csv; 0 = a free port)
 *
 * The first line printed is the base URL; run the program with -Dpritelor.sri.ruc.url=<that URL>.
 * The registry file is read again on every request: `;`-separated, the first line names the JSON fields.
 * GET /ConsolidadoContribuyente/obtenerPorNumerosRuc?ruc=N  -> [{taxpayer fields, informacionFechasContribuyente:{dates}}]
 * GET /Establecimiento/consultarPorNumeroRuc?numeroRuc=N    -> [{numeroRuc, trade name, address}]
 * A RUC not in the file gets 404 with [].
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public class RucRegistryStandIn {
    static final Set<String> ESTABLISHMENT = Set.of("nombreFantasiaComercial", "direccionCompleta");
    static final Set<String> DATES = Set.of("fechaInicioActividades", "fechaActualizacion", "fechaCese");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path registry = Path.of(args.length > 1 ? args[1] : "stubs/ruc-registry.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ConsolidadoContribuyente/obtenerPorNumerosRuc", ex -> answer(ex, registry, "ruc", false));
        server.createContext("/Establecimiento/consultarPorNumeroRuc", ex -> answer(ex, registry, "numeroRuc", true));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange ex, Path registry, String param, boolean establishment) {
        try (ex) {
            String ruc = "";
            String query = ex.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith(param + "=")) ruc = pair.substring(param.length() + 1).trim();
            }
            List<String> lines = Files.readAllLines(registry, StandardCharsets.UTF_8);
            String[] header = lines.get(0).split(";", -1);
            String body = null;
            for (String line : lines.subList(1, lines.size())) {
                String[] row = line.split(";", -1);
                if (!row[0].trim().equals(ruc) || ruc.isEmpty()) continue;
                StringBuilder fields = new StringBuilder(), dates = new StringBuilder();
                for (int i = 0; i < header.length; i++) {
                    String name = header[i].trim();
                    boolean wanted = name.equals("numeroRuc") || ESTABLISHMENT.contains(name) == establishment;
                    if (!wanted) continue;
                    StringBuilder target = !establishment && DATES.contains(name) ? dates : fields;
                    if (target.length() > 0) target.append(',');
                    target.append(json(name)).append(':').append(json(i < row.length ? row[i].trim() : ""));
                }
                if (dates.length() > 0) fields.append(",\"informacionFechasContribuyente\":{").append(dates).append('}');
                body = "[{" + fields + "}]";
                break;
            }
            byte[] bytes = (body == null ? "[]" : body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
