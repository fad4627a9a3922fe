/*
 * Turns an SRI electronic voucher, given either bare or wrapped in an authorization, into a
 * FinancialDocument for the active company. parseSriDocument unwraps the authorization and reads
 * infoTributaria and the info block. It sets the direction by matching the company's tax id
 * against the issuer and the counterparty. It then fills either retention totals or tax subtotals.
 * Element lookups search descendants at any depth and ignore namespaces, so missing elements give
 * empty text and zero amounts.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.TaxIdUtil;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lee un comprobante electrónico del SRI (factura, nota de crédito, nota de débito, retención 1.0.0
 * y 2.0.0, liquidación de compra), suelto o dentro de su autorización, como FinancialDocument.
 */
public class SriXmlParser {
    // Los mismos nombres de tipo que PdfRideParser y AppService.
    private static final Map<String, String> documentTypes = Map.of(
            "factura", "FACTURA",
            "notaCredito", "NOTA DE CRÉDITO",
            "notaDebito", "NOTA DE DÉBITO",
            "comprobanteRetencion", "RETENCIÓN",
            "liquidacionCompra", "LIQUIDACIÓN DE COMPRA");

    public FinancialDocument parseSriDocument(InputStream in, Company company, String sourceName) throws Exception {
        Element root = parse(in.readAllBytes());
        String authorizationNumber = "", authorizationDate = "";
        // Only a root whose local name is one of the map keys is read directly; any other root
        // must contain an authorization.
        if (!documentTypes.containsKey(root.getLocalName())) {
            // Autorización (o respuesta SOAP del SRI) que envuelve al comprobante.
            Element authorization = "autorizacion".equals(root.getLocalName()) ? root : first(root, "autorizacion");
            if (authorization == null) throw new IllegalArgumentException("XML no reconocido como comprobante del SRI: " + root.getLocalName());
            String state = text(authorization, "estado");
            // Any state other than AUTORIZADO, compared ignoring case, is rejected. An absent
            // estado reads as blank and is reported as sin estado.
            if (!"AUTORIZADO".equalsIgnoreCase(state))
                throw new IllegalArgumentException("Comprobante no autorizado por el SRI (estado: " + (state.isBlank() ? "sin estado" : state) + ").");
            authorizationNumber = text(authorization, "numeroAutorizacion");
            authorizationDate = text(authorization, "fechaAutorizacion");
            Element voucher = first(authorization, "comprobante");
            if (voucher == null) throw new IllegalArgumentException("La autorización no contiene el comprobante.");
            Element child = firstChildElement(voucher);
            // The voucher comes either as a child element or as XML text inside comprobante; in
            // the second case that text is parsed as a document of its own.
            root = child != null ? child : parse(voucher.getTextContent().trim().getBytes(StandardCharsets.UTF_8));
            if (!documentTypes.containsKey(root.getLocalName()))
                throw new IllegalArgumentException("Tipo de comprobante no soportado: " + root.getLocalName());
        }
        String kind = root.getLocalName();
        Element tax = first(root, "infoTributaria");
        Element info = firstInfo(root);
        if (tax == null || info == null) throw new IllegalArgumentException("Comprobante sin infoTributaria o sin información del documento.");

        FinancialDocument d = new FinancialDocument();
        // A fresh id is made on every call, so parsing the same file twice yields two documents
        // with different ids.
        d.id = UniqueIdUtil.withUniqueSuffix("DOC");
        d.companyId = company.id;
        d.source = Enums.SourceType.XML;
        d.sourceFile = sourceName;
        d.documentType = documentTypes.get(kind);
        d.number = text(tax, "estab") + "-" + text(tax, "ptoEmi") + "-" + text(tax, "secuencial");
        // Falls back to the authorization number when claveAcceso is blank.
        d.accessKey = firstNonBlank(text(tax, "claveAcceso"), authorizationNumber);
        d.issueDate = date(text(info, "fechaEmision"));
        // The due date is 30 days after issue. There is none when the issue date is missing or not
        // in dd/MM/yyyy form.
        d.dueDate = d.issueDate == null ? null : d.issueDate.plusDays(30);
        d.issuerTaxId = text(tax, "ruc");
        d.issuerName = text(tax, "razonSocial");
        // The three field names are tried in order, and the first non-blank value is used.
        d.counterpartyTaxId = firstNonBlank(text(info, "identificacionComprador"), text(info, "identificacionSujetoRetenido"), text(info, "identificacionProveedor"));
        d.counterpartyName = firstNonBlank(text(info, "razonSocialComprador"), text(info, "razonSocialSujetoRetenido"), text(info, "razonSocialProveedor"));
        if ("liquidacionCompra".equals(kind)) {
            // En la liquidación el comprador la emite: el proveedor queda como emisor, como en una compra.
            String buyerId = d.issuerTaxId, buyerName = d.issuerName;
            d.issuerTaxId = d.counterpartyTaxId; d.issuerName = d.counterpartyName;
            d.counterpartyTaxId = buyerId; d.counterpartyName = buyerName;
        }
        // The issuer is checked first, so a document where both sides match the company is
        // EMITIDO. sameTaxId compares digits only and treats a 10-digit id plus 001 as equal. For
        // a liquidación this runs after the swap.
        if (TaxIdUtil.sameTaxId(company.taxId, d.issuerTaxId)) d.direction = Enums.Direction.EMITIDO;
        else if (TaxIdUtil.sameTaxId(company.taxId, d.counterpartyTaxId)) d.direction = Enums.Direction.RECIBIDO;
        else throw new IllegalArgumentException("El comprobante " + d.number + " no corresponde a la empresa activa (RUC " + company.taxId
                + "): emisor " + d.issuerTaxId + ", receptor " + d.counterpartyTaxId + ".");

        if ("comprobanteRetencion".equals(kind)) {
            // 2.0.0: docsSustento/docSustento/retenciones/retencion; 1.0.0: impuestos/impuesto.
            List<Element> lines = all(root, "retencion");
            if (lines.isEmpty()) lines = all(root, "impuesto");
            Set<String> codes = new LinkedHashSet<>();
            // Bases and withheld values are summed over all lines. The LinkedHashSet keeps each
            // code once in first-seen order, so codes A, A, B join as "A, B".
            for (Element line : lines) {
                d.retentionBase += amount(text(line, "baseImponible"));
                d.retentionAmount += amount(text(line, "valorRetenido"));
                codes.add(text(line, "codigoRetencion"));
            }
            d.retentionCode = String.join(", ", codes);
            // A rate is set only when there is a single line; with several lines, retentionRate
            // keeps the value it had on the new FinancialDocument.
            if (lines.size() == 1) d.retentionRate = amount(text(lines.get(0), "porcentajeRetener"));
            d.total = d.retentionAmount;
            d.modifiedDocument = documentNumber(text(root, "numDocSustento"));
            d.description = "Retención período " + text(info, "periodoFiscal");
        } else {
            // Both totalImpuesto and impuesto elements under the info block are read, and only
            // those with codigo 2 are counted. codigoPorcentaje 0, 6 and 7 each go to their own
            // subtotal. Any other code puts the base into subtotalTaxable and valor into iva, so
            // base 100.00 with valor 15.00 adds 100.00 and 15.00.
            for (Element t : all(info, "totalImpuesto", "impuesto")) {
                if (!"2".equals(text(t, "codigo"))) continue;
                double base = amount(text(t, "baseImponible"));
                switch (text(t, "codigoPorcentaje")) {
                    case "0" -> d.subtotal0 += base;
                    case "6" -> d.subtotalNonTaxable += base;
                    case "7" -> d.subtotalExempt += base;
                    default -> { d.subtotalTaxable += base; d.iva += amount(text(t, "valor")); }
                }
            }
            d.discount = amount(text(info, "totalDescuento"));
            // The first non-blank of the three total fields is parsed; if all three are blank, the
            // total is 0.
            d.total = amount(firstNonBlank(text(info, "importeTotal"), text(info, "valorModificacion"), text(info, "valorTotal")));
            d.paymentMethod = text(info, "formaPago");
            d.modifiedDocument = documentNumber(text(info, "numDocModificado"));
            d.description = firstNonBlank(text(root, "descripcion"), text(root, "razon"), text(info, "motivo"));
        }
        d.validationStatus = "VALIDADO_XML";
        d.taxEligible = true;
        d.note = authorizationNumber.isBlank() ? "XML del SRI." : "Autorización SRI " + authorizationNumber + (authorizationDate.isBlank() ? "" : " del " + authorizationDate) + ".";
        return d;
    }

    /**
     * Namespace awareness makes getLocalName return names without prefixes. Any DOCTYPE
     * declaration makes parsing throw.
     */
    private Element parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    }

    /** infoFactura, infoNotaCredito, infoNotaDebito, infoCompRetencion o infoLiquidacionCompra. */
    private Element firstInfo(Element root) {
        // Only direct children of root are checked. The first element whose local name starts with
        // info, other than infoTributaria, is returned.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && e.getLocalName().startsWith("info") && !"infoTributaria".equals(e.getLocalName())) return e;
        return null;
    }

    private Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) return e;
        return null;
    }

    /**
     * Results are grouped by name in the order the names are given, and each group is in document
     * order.
     */
    private List<Element> all(Element parent, String... names) {
        List<Element> out = new ArrayList<>();
        for (String name : names) {
            NodeList list = parent.getElementsByTagNameNS("*", name);
            for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i));
        }
        return out;
    }

    private Element first(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        // Returns the first descendant in document order at any depth, or null when there is none.
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private String firstNonBlank(String... values) {
        // null and blank values are skipped; if all are blank, an empty string is returned.
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return "";
    }

    private double amount(String value) {
        // A comma is read as the decimal point, so 12,50 gives 12.5. Blank or unparseable text
        // gives 0 instead of an error.
        try { return value == null || value.isBlank() ? 0 : Double.parseDouble(value.replace(",", ".")); } catch (Exception e) { return 0; }
    }

    private LocalDate date(String value) {
        try { return value == null || value.isBlank() ? null : LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/yyyy")); } catch (Exception e) { return null; }
    }

    /** 001001000000123 pasa a 001-001-000000123; otros formatos quedan como vienen. */
    private String documentNumber(String value) {
        // Non-digits are removed first, so 001-001-000000123 also comes out in that form. A value
        // that does not have 15 digits, blank included, is returned unchanged.
        String digits = TaxIdUtil.digits(value);
        return digits.length() == 15 ? digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6) : value;
    }
}
