/*
 * Builds the XML text of a remission guide in four parts: the tax header, the transport data, a
 * single destinatario and the additional info block. The destinatario is taken from the document's
 * customer fields and holds every line as a detalle. Like the liquidation builder, generate fills
 * a blank access key on the passed document before writing it. Each element goes through
 * appendElement, which indents and escapes its value. The transporter's id type is derived by
 * idType and the transport dates pass through formatDate; the guide carries quantities but no
 * prices or taxes.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class SriRemissionGuideXmlGenerator {

    private SriRemissionGuideXmlGenerator() {
    }

    /**
     * Tags are appended in schema order, so a new element must go at its place in that order and
     * not simply at the end.
     */
    public static String generate(ElectronicInvoice document, Company company, SriCompanyConfig config) {
        if (document.accessKey == null || document.accessKey.isBlank()) {
            // Only a null or blank key is rebuilt, so a key already stored on the document is kept
            // across regenerations.
            document.accessKey = AccessKeyService.buildInvoiceAccessKey(document, config.issuerRuc);
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<guiaRemision id=\"comprobante\" version=\"1.1.0\">\n");
        xml.append("  <infoTributaria>\n");
        appendElement(xml, 4, "ambiente", AccessKeyService.environmentCode(document.environment));
        appendElement(xml, 4, "tipoEmision", "1");
        appendElement(xml, 4, "razonSocial", company.name);
        appendElement(xml, 4, "ruc", digits(config.issuerRuc));
        appendElement(xml, 4, "claveAcceso", document.accessKey);
        appendElement(xml, 4, "codDoc", "06");
        appendElement(xml, 4, "estab", document.establishment);
        appendElement(xml, 4, "ptoEmi", document.emissionPoint);
        appendElement(xml, 4, "secuencial", String.format("%09d", document.sequential));
        appendElement(xml, 4, "dirMatriz", config.matrixAddress);
        xml.append("  </infoTributaria>\n");

        xml.append("  <infoGuiaRemision>\n");
        appendElement(xml, 4, "dirPartida", document.originAddress);
        appendElement(xml, 4, "razonSocialTransportista", document.transporterName);
        // The id type comes from the digit count of the transporter id, while rucTransportista is
        // written as entered. An id stored with dashes keeps them in the element but is still
        // typed by its digits.
        appendElement(xml, 4, "tipoIdentificacionTransportista", idType(document.transporterTaxId));
        appendElement(xml, 4, "rucTransportista", document.transporterTaxId);
        // Both transport dates are held as text and converted by formatDate; text not in
        // yyyy-MM-dd form is written unchanged.
        appendElement(xml, 4, "fechaIniTransporte", formatDate(document.transportStartDate));
        appendElement(xml, 4, "fechaFinTransporte", formatDate(document.transportEndDate));
        appendElement(xml, 4, "placa", document.vehiclePlate);
        xml.append("  </infoGuiaRemision>\n");

        // Exactly one destinatario is written, built from the customer fields plus the destination
        // address and the transport reason.
        xml.append("  <destinatarios>\n    <destinatario>\n");
        appendElement(xml, 6, "identificacionDestinatario", document.customerTaxId);
        appendElement(xml, 6, "razonSocialDestinatario", document.customerName);
        appendElement(xml, 6, "dirDestinatario", document.destinationAddress);
        appendElement(xml, 6, "motivoTraslado", document.transportReason);
        // The route is optional and is left out when blank. It comes before the support
        // document, as the schema orders them.
        if (document.transportRoute != null && !document.transportRoute.isBlank()) {
            appendElement(xml, 6, "ruta", document.transportRoute);
        }
        // The whole support-document block is written only when a support number is present. The
        // code defaults to "01", and the number keeps its dashes, as in "001-002-000000123", which
        // is the schema's form for a guide.
        if (document.supportDocumentNumber != null && !document.supportDocumentNumber.isBlank()) {
            appendElement(xml, 6, "codDocSustento", document.supportDocumentCode == null ||
                    document.supportDocumentCode.isBlank() ? "01" : document.supportDocumentCode);
            appendElement(xml, 6, "numDocSustento", document.supportDocumentNumber.trim());
            if (document.supportAuthorization != null && !document.supportAuthorization.isBlank()) {
                // Only the digits of the authorization are written, so any separators in the
                // stored value are dropped.
                appendElement(xml, 6, "numAutDocSustento", digits(document.supportAuthorization));
            }
            if (document.supportIssueDate != null) {
                appendElement(xml, 6, "fechaEmisionDocSustento",
                        document.supportIssueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            }
        }
        xml.append("      <detalles>\n");
        int detailIndex = 1;
        // Every document line becomes a detalle under the single destinatario.
        for (ElectronicInvoiceLine line : document.lines) {
            xml.append("        <detalle>\n");
            appendElement(xml, 10, "codigoInterno",
                    line.code == null || line.code.isBlank() ? "ITEM" + detailIndex : line.code);
            if (line.auxiliaryCode != null && !line.auxiliaryCode.isBlank()) {
                appendElement(xml, 10, "codigoAdicional", line.auxiliaryCode);
            }
            appendElement(xml, 10, "descripcion", line.description);
            // Quantity keeps six decimals with a dot separator whatever the default locale, so 3
            // becomes 3.000000.
            appendElement(xml, 10, "cantidad", String.format(Locale.US, "%.6f", line.quantity));
            xml.append("        </detalle>\n");
            detailIndex++;
        }
        xml.append("      </detalles>\n    </destinatario>\n  </destinatarios>\n");
        // Additional info is written after destinatarios and before the root closes.
        SriAdditionalInfo.append(xml, document, company);
        xml.append("</guiaRemision>");
        return xml.toString();
    }

    private static String idType(String identification) {
        String cleaned = digits(identification);
        // Counts digits only. 13 digits give 04, 10 give 05, and any other count, including an
        // empty or null id, gives 06; for example 0912345678 has 10 digits and yields 05.
        return cleaned.length() == 13 ? "04" : cleaned.length() == 10 ? "05" : "06";
    }

    /**
     * Converts ISO yyyy-MM-dd text into dd/MM/yyyy. Any parse failure, including null, falls back
     * to the text itself, or to an empty string for null, so a date already in dd/MM/yyyy passes
     * through unchanged.
     */
    private static String formatDate(String value) {
        try {
            return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (Exception ignored) {
            return value == null ? "" : value;
        }
    }

    private static void appendElement(StringBuilder builder, int indentation, String tag, String value) {
        builder.append(" ".repeat(indentation)).append('<').append(tag).append('>')
                .append(escapeXml(value)).append("</").append(tag).append(">\n");
    }

    private static String escapeXml(String value) {
        // & is replaced first so the entities produced for < and > are not escaped twice; null
        // gives an empty element.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }
}
