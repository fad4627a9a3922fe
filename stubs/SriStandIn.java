/*
 * Stand-in for the SRI's offline e-document web services (RecepcionComprobantesOffline and
 * AutorizacionComprobantesOffline on celcer.sri.gob.ec / cel.sri.gob.ec), which cannot be reached
 * from development machines. JDK only, listens on 127.0.0.1, keeps what it received in memory.
 *
 *   java stubs/SriStandIn.java [port]        (default 8089; 0 = a free port)
 *
 * The first line printed is the base URL; run the program with -Dpritelor.sri.base.url=<that URL>.
 * Reception decodes the Base64 comprobante, checks it is well-formed, that its access key has 49 digits,
 * a valid check digit and matches the infoTributaria fields, that it carries a ds:Signature that verifies
 * with the certificate inside it, and that neither the key nor the sequential was received before.
 * Authorization answers AUTORIZADO for a received key and no authorization for an unknown one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SriStandIn {
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    record Received(String xml, String ambiente, String ruc, String codDoc, String sequential) {}

    private static final Map<String, Received> byKey = new HashMap<>();
    private static final Map<String, String> keyBySequential = new HashMap<>();
    private static final Map<String, String> authorizedAt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SriStandIn::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String body;
            try {
                Document soap = parse(exchange.getRequestBody().readAllBytes());
                if (path.endsWith("/RecepcionComprobantesOffline")) body = reception(text(soap, "xml"));
                else if (path.endsWith("/AutorizacionComprobantesOffline")) body = authorization(text(soap, "claveAccesoComprobante"));
                else { status = 404; body = fault("Servicio desconocido: " + path); }
            } catch (Exception e) {
                status = 500;
                body = fault("Solicitud SOAP invalida: " + e.getMessage());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String reception(String base64) {
        String xml;
        Document doc;
        try {
            xml = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
            doc = parse(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return receptionResponse("", "35", "ARCHIVO NO CUMPLE ESTRUCTURA XML", "No se pudo leer el comprobante: " + e.getMessage());
        }
        NodeList info = doc.getElementsByTagNameNS("*", "infoTributaria");
        if (info.getLength() == 0) return receptionResponse("", "35", "ARCHIVO NO CUMPLE ESTRUCTURA XML", "Falta infoTributaria.");
        Element tax = (Element) info.item(0);
        String key = text(tax, "claveAcceso"), ruc = text(tax, "ruc"), codDoc = text(tax, "codDoc"),
                ambiente = text(tax, "ambiente"), estab = text(tax, "estab"), ptoEmi = text(tax, "ptoEmi"),
                secuencial = text(tax, "secuencial");
        String keyProblem = checkKey(key, codDoc, ruc, ambiente, estab + ptoEmi, secuencial);
        if (keyProblem != null) return receptionResponse(key, "35", "ARCHIVO NO CUMPLE ESTRUCTURA XML", keyProblem);
        String signatureProblem = checkSignature(doc);
        if (signatureProblem != null) return receptionResponse(key, "39", "FIRMA INVALIDA", signatureProblem);
        if (byKey.containsKey(key)) return receptionResponse(key, "43", "CLAVE ACCESO REGISTRADA", "La clave de acceso " + key + " ya fue recibida.");
        String sequentialId = ruc + "|" + codDoc + "|" + estab + "-" + ptoEmi + "-" + secuencial;
        String earlier = keyBySequential.get(sequentialId);
        if (earlier != null) return receptionResponse(key, "45", "ERROR SECUENCIAL REGISTRADO",
                "El comprobante " + codDoc + " " + estab + "-" + ptoEmi + "-" + secuencial + " del RUC " + ruc + " ya fue recibido con la clave " + earlier + ".");
        byKey.put(key, new Received(xml, ambiente, ruc, codDoc, secuencial));
        keyBySequential.put(sequentialId, key);
        return receptionResponse(key, null, null, null);
    }

    /** Access key layout: ddMMyyyy, codDoc(2), RUC(13), ambiente(1), serie(6), secuencial(9), codigo(8), tipoEmision(1), digito(1). */
    private static String checkKey(String key, String codDoc, String ruc, String ambiente, String serie, String secuencial) {
        if (!key.matches("\\d{49}")) return "La clave de acceso debe tener 49 digitos: " + key;
        if (checkDigit(key.substring(0, 48)) != key.charAt(48) - '0') return "Digito verificador incorrecto en la clave " + key;
        if (!key.substring(8, 10).equals(codDoc) || !key.substring(10, 23).equals(ruc) || !key.substring(23, 24).equals(ambiente)
                || !key.substring(24, 30).equals(serie) || !key.substring(30, 39).equals(secuencial))
            return "La clave de acceso no coincide con codDoc, ruc, ambiente, estab, ptoEmi o secuencial del comprobante.";
        return null;
    }

    private static int checkDigit(String digits) {
        int sum = 0, weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int digit = 11 - sum % 11;
        return digit == 11 ? 0 : digit == 10 ? 1 : digit;
    }

    private static String checkSignature(Document doc) {
        NodeList signatures = doc.getElementsByTagNameNS(DS, "Signature");
        if (signatures.getLength() == 0) return "El comprobante no tiene firma electronica.";
        markIds(doc.getDocumentElement());
        try {
            for (int i = 0; i < signatures.getLength(); i++) {
                // The signature is verified only against the public key of the certificate inside
                // it, whoever issued that certificate and whether or not it has expired. The SRI
                // also rejects signatures made with certificates it does not accept.
                DOMValidateContext context = new DOMValidateContext(new CertificateInside(), signatures.item(i));
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
                XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                if (!signature.validate(context)) return "La firma no corresponde al contenido del comprobante.";
            }
            return null;
        } catch (Exception e) {
            return "No se pudo verificar la firma: " + e.getMessage();
        }
    }

    /** References point at id/Id attributes (#comprobante, SignedProperties); DOM must know them as IDs. */
    private static void markIds(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (attribute.getLocalName() != null && attribute.getLocalName().equalsIgnoreCase("id")) element.setIdAttributeNode(attribute, true);
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element child) markIds(child);
    }

    /** Takes the public key of the first X509 certificate in the signature's KeyInfo. */
    static final class CertificateInside extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) for (Object item : keyInfo.getContent()) {
                if (!(item instanceof X509Data data)) continue;
                for (Object content : data.getContent())
                    if (content instanceof X509Certificate certificate) {
                        Key key = certificate.getPublicKey();
                        return () -> key;
                    }
            }
            throw new KeySelectorException("La firma no incluye certificado X509.");
        }
    }

    private static String authorization(String key) {
        Received received = byKey.get(key);
        StringBuilder out = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:autorizacionComprobanteResponse xmlns:ns2=\"http://ec.gob.sri.ws.autorizacion\"><RespuestaAutorizacionComprobante>"
                + "<claveAccesoConsultada>" + escape(key) + "</claveAccesoConsultada>");
        if (received == null) {
            out.append("<numeroComprobantes>0</numeroComprobantes><autorizaciones/>");
        } else {
            String date = authorizedAt.computeIfAbsent(key, k -> OffsetDateTime.now(ZoneOffset.ofHours(-5))
                    .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            out.append("<numeroComprobantes>1</numeroComprobantes><autorizaciones><autorizacion>")
                    .append("<estado>AUTORIZADO</estado><numeroAutorizacion>").append(key).append("</numeroAutorizacion>")
                    .append("<fechaAutorizacion>").append(date).append("</fechaAutorizacion>")
                    .append("<ambiente>").append("2".equals(received.ambiente()) ? "PRODUCCION" : "PRUEBAS").append("</ambiente>")
                    .append("<comprobante><![CDATA[").append(received.xml().replace("]]>", "]]]]><![CDATA[>")).append("]]></comprobante>")
                    .append("<mensajes/></autorizacion></autorizaciones>");
        }
        return out.append("</RespuestaAutorizacionComprobante></ns2:autorizacionComprobanteResponse></soap:Body></soap:Envelope>").toString();
    }

    private static String receptionResponse(String key, String id, String message, String detail) {
        String messages = id == null ? "<mensajes/>" : "<mensajes><mensaje><identificador>" + id + "</identificador><mensaje>" + message
                + "</mensaje><informacionAdicional>" + escape(detail) + "</informacionAdicional><tipo>ERROR</tipo></mensaje></mensajes>";
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:validarComprobanteResponse xmlns:ns2=\"http://ec.gob.sri.ws.recepcion\"><RespuestaRecepcionComprobante>"
                + "<estado>" + (id == null ? "RECIBIDA" : "DEVUELTA") + "</estado><comprobantes><comprobante><claveAcceso>" + escape(key)
                + "</claveAcceso>" + messages + "</comprobante></comprobantes></RespuestaRecepcionComprobante>"
                + "</ns2:validarComprobanteResponse></soap:Body></soap:Envelope>";
    }

    private static String fault(String text) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + escape(text) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static Document parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static String text(Document doc, String localName) {
        return text(doc.getDocumentElement(), localName);
    }

    private static String text(Element scope, String localName) {
        NodeList nodes = scope.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
