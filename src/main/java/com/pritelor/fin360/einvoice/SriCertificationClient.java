/*
 * Sends electronic documents and access-key queries to the tax authority's SOAP reception and
 * authorization services, and turns each reply into an SriResponse. validate base64-encodes the
 * document and authorize escapes the access key. Each of them builds an envelope, picks its
 * endpoint from the environment string through isProduction and localUrl, and posts it with the
 * shared HttpClient. parseResponse then reads the reply by local tag name in any namespace.
 */
package com.pritelor.fin360.einvoice;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Cliente SOAP simple para enviar comprobantes XML a la recepcion del SRI y
 * consultar su autorizacion, en pruebas o en produccion.
 */
public final class SriCertificationClient {
    public static final String TEST_RECEPTION_URL = "https://celcer.sri.gob.ec/comprobantes-electronicos-ws/RecepcionComprobantesOffline";
    public static final String TEST_AUTHORIZATION_URL = "https://celcer.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline";
    public static final String PROD_RECEPTION_URL = "https://cel.sri.gob.ec/comprobantes-electronicos-ws/RecepcionComprobantesOffline";
    public static final String PROD_AUTHORIZATION_URL = "https://cel.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline";

    /**
     * One client serves every call on this instance. Its 20-second limit covers connecting only;
     * post gives each request its own 45-second limit. No redirect policy is set, so redirects are
     * not followed.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    public static boolean isProduction(String environment) {
        // This is a case-insensitive substring test. "PRODUCCION" or "prod" selects production,
        // while null, "PRUEBAS" or any other text falls back to the test endpoints.
        return environment != null && environment.toUpperCase(Locale.ROOT).contains("PROD");
    }

    public static String receptionUrl(String environment) {
        return localUrl(isProduction(environment) ? PROD_RECEPTION_URL : TEST_RECEPTION_URL);
    }

    public static String authorizationUrl(String environment) {
        return localUrl(isProduction(environment) ? PROD_AUTHORIZATION_URL : TEST_AUTHORIZATION_URL);
    }

    /** With -Dpritelor.sri.base.url=http://host:port the service path goes to that base (e.g. stubs/SriStandIn.java). */
    private static String localUrl(String url) {
        // The property is read on every call, so a change takes effect on the next request.
        // Trailing slashes are stripped from the base, and only the path of the given URL is
        // appended, so the host in the constant is dropped.
        String base = System.getProperty("pritelor.sri.base.url", "");
        return base.isBlank() ? url : base.replaceAll("/+$", "") + URI.create(url).getPath();
    }

    public SriResponse validate(String xml) throws Exception {
        return validate(xml, "PRUEBAS");
    }

    public SriResponse validate(String xml, String environment) throws Exception {
        // The whole document is base64-encoded from its UTF-8 bytes, so nothing inside the xml
        // element needs XML escaping.
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ec=\"http://ec.gob.sri.ws.recepcion\"><soapenv:Header/><soapenv:Body>"
                + "<ec:validarComprobante><xml>" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))
                + "</xml></ec:validarComprobante></soapenv:Body></soapenv:Envelope>";
        String response = post(receptionUrl(environment), body);
        // Only estado is read, so the status is empty when that element is missing or blank.
        return parseResponse(response, List.of("estado"));
    }

    public SriResponse authorize(String accessKey) throws Exception {
        return authorize(accessKey, "PRUEBAS");
    }

    public SriResponse authorize(String accessKey, String environment) throws Exception {
        // A null access key produces an empty claveAccesoComprobante element.
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ec=\"http://ec.gob.sri.ws.autorizacion\"><soapenv:Header/><soapenv:Body>"
                + "<ec:autorizacionComprobante><claveAccesoComprobante>" + escapeXml(accessKey)
                + "</claveAccesoComprobante></ec:autorizacionComprobante></soapenv:Body></soapenv:Envelope>";
        // estado is tried first. numeroComprobantes becomes the status only when no non-blank
        // estado exists; for example, a reply with just a count of 0 yields status "0".
        return parseResponse(post(authorizationUrl(environment), body),
                List.of("estado", "numeroComprobantes"));
    }

    private String post(String url, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200–299 throws, redirects included, so the body of such a reply is
        // never parsed.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " del SRI");
        }
        return response.body();
    }

    private SriResponse parseResponse(String xml, List<String> statusTags) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getElementsByTagNameNS lookups. With the doctype
        // feature enabled, a reply that contains a DOCTYPE makes parse throw.
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String status = "";
        for (String tagName : statusTags) {
            NodeList nodes = document.getElementsByTagNameNS("*", tagName);
            // Only the first match in document order is read; a blank value moves on to the next
            // tag name.
            if (nodes.getLength() <= 0) continue;
            String value = nodes.item(0).getTextContent().trim();
            if (!value.isBlank()) {
                status = value;
                break;
            }
        }
        StringBuilder messages = new StringBuilder();
        // Values are grouped by tag: every identificador comes first, then every mensaje, and so
        // on. Each one is followed by " | ", so a trailing separator remains. An element with
        // children contributes all of its descendant text run together.
        for (String tag : new String[]{"identificador", "mensaje", "informacionAdicional", "tipo"}) {
            NodeList nodes = document.getElementsByTagNameNS("*", tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                String value = nodes.item(i).getTextContent().trim();
                if (!value.isBlank()) messages.append(tag).append(": ").append(value).append(" | ");
            }
        }
        return new SriResponse(status, messages.toString(), xml);
    }

    private static String escapeXml(String value) {
        // Only &, < and > are replaced, because the value is written only as element text.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The get-prefixed methods return the same fields as the record accessors.
     */
    public record SriResponse(String status, String messages, String xml) {
        public String getStatus() { return status; }
        public String getMessages() { return messages; }
        public String getXml() { return xml; }
    }
}
