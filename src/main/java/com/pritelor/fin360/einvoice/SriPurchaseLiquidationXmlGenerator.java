/*
 * Builds the XML text of a purchase liquidation by appending fixed tags to one StringBuilder, in
 * the order they must appear. The inputs are an electronic document, its company and the SRI
 * company settings. generate first fills a blank access key on the document itself, so the
 * caller's object changes and the same key is written to claveAcceso. The header comes first, then
 * the totals with IVA grouped by code and rate, then one detalle per line, then the additional
 * info block. Every element passes through appendElement, which indents and escapes its text, and
 * every amount goes through formatAmount.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SriPurchaseLiquidationXmlGenerator {

    private SriPurchaseLiquidationXmlGenerator() {
    }

    /**
     * The document's element order is the order of these appends, so a new element must be
     * appended at its schema position rather than at the end.
     */
    public static String generate(ElectronicInvoice document, Company company, SriCompanyConfig config) {
        if (document.accessKey == null || document.accessKey.isBlank()) {
            // A key already on the document is reused, so regenerating the XML keeps the key
            // stable; only a null or blank key is rebuilt from the document and the issuer RUC.
            document.accessKey = AccessKeyService.buildInvoiceAccessKey(document, config.issuerRuc);
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<liquidacionCompra id=\"comprobante\" version=\"1.1.0\">\n");
        xml.append("  <infoTributaria>\n");
        appendElement(xml, 4, "ambiente", AccessKeyService.environmentCode(document.environment));
        appendElement(xml, 4, "tipoEmision", "1");
        appendElement(xml, 4, "razonSocial", company.name);
        appendElement(xml, 4, "ruc", digits(config.issuerRuc));
        appendElement(xml, 4, "claveAcceso", document.accessKey);
        appendElement(xml, 4, "codDoc", "03");
        appendElement(xml, 4, "estab", document.establishment);
        appendElement(xml, 4, "ptoEmi", document.emissionPoint);
        // The sequential is padded to nine digits, so 123 becomes 000000123; a value with more
        // digits is written in full.
        appendElement(xml, 4, "secuencial", String.format("%09d", document.sequential));
        appendElement(xml, 4, "dirMatriz", config.matrixAddress);
        xml.append("  </infoTributaria>\n");

        xml.append("  <infoLiquidacionCompra>\n");
        appendElement(xml, 4, "fechaEmision", document.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        appendElement(xml, 4, "tipoIdentificacionProveedor", document.customerIdType);
        appendElement(xml, 4, "razonSocialProveedor", document.customerName);
        appendElement(xml, 4, "identificacionProveedor", document.customerTaxId);
        appendElement(xml, 4, "direccionProveedor", document.customerAddress);
        appendElement(xml, 4, "totalSinImpuestos", formatAmount(document.subtotal()));
        appendElement(xml, 4, "totalDescuento",
                formatAmount(document.lines.stream().mapToDouble(l -> l.discount).sum()));
        xml.append("    <totalConImpuestos>\n");
        // Lines are grouped by IVA code and rate. Two lines with code 4 at rate 15, with bases 100
        // and 50 and IVA 15 and 7.5, yield one totalImpuesto with base 150.00 and valor 22.50.
        // LinkedHashMap keeps the groups in the order their first line appears.
        Map<String, double[]> taxGroups = new LinkedHashMap<>();
        for (ElectronicInvoiceLine line : document.lines) {
            String key = "2|" + line.ivaSriCode + "|" + line.ivaRate;
            double[] totals = taxGroups.computeIfAbsent(key, ignored -> new double[2]);
            totals[0] += line.base();
            totals[1] += line.iva();
        }
        for (var entry : taxGroups.entrySet()) {
            // The key splits back into the fixed tax code 2 and the line's IVA code. The rate part
            // only separates groups, so two rates sharing one code still give two entries.
            String[] parts = entry.getKey().split("\\|");
            xml.append("      <totalImpuesto>\n");
            appendElement(xml, 8, "codigo", parts[0]);
            appendElement(xml, 8, "codigoPorcentaje", parts[1]);
            appendElement(xml, 8, "baseImponible", formatAmount(entry.getValue()[0]));
            appendElement(xml, 8, "valor", formatAmount(entry.getValue()[1]));
            xml.append("      </totalImpuesto>\n");
        }
        xml.append("    </totalConImpuestos>\n");
        appendElement(xml, 4, "importeTotal", formatAmount(document.total()));
        appendElement(xml, 4, "moneda", "DOLAR");
        xml.append("    <pagos><pago>");
        appendElement(xml, 8, "formaPago",
                document.paymentMethod == null || document.paymentMethod.isBlank() ? "01" : document.paymentMethod);
        appendElement(xml, 8, "total", formatAmount(document.total()));
        xml.append("    </pago></pagos>\n");
        xml.append("  </infoLiquidacionCompra>\n");

        xml.append("  <detalles>\n");
        int detailIndex = 1;
        for (ElectronicInvoiceLine line : document.lines) {
            xml.append("    <detalle>\n");
            appendElement(xml, 6, "codigoPrincipal",
                    line.code == null || line.code.isBlank() ? "ITEM" + detailIndex : line.code);
            if (line.auxiliaryCode != null && !line.auxiliaryCode.isBlank()) {
                appendElement(xml, 6, "codigoAuxiliar", line.auxiliaryCode);
            }
            appendElement(xml, 6, "descripcion", line.description);
            // Quantity and unit price keep six decimals and amounts keep two, all with Locale.US
            // so the separator is a dot: 2.5 becomes 2.500000.
            appendElement(xml, 6, "cantidad", String.format(Locale.US, "%.6f", line.quantity));
            appendElement(xml, 6, "precioUnitario", String.format(Locale.US, "%.6f", line.unitPrice));
            appendElement(xml, 6, "descuento", formatAmount(line.discount));
            appendElement(xml, 6, "precioTotalSinImpuesto", formatAmount(line.base()));
            xml.append("      <impuestos><impuesto>\n");
            appendElement(xml, 10, "codigo", "2");
            appendElement(xml, 10, "codigoPorcentaje", line.ivaSriCode);
            appendElement(xml, 10, "tarifa", formatAmount(line.ivaRate));
            appendElement(xml, 10, "baseImponible", formatAmount(line.base()));
            appendElement(xml, 10, "valor", formatAmount(line.iva()));
            xml.append("      </impuesto></impuestos>\n");
            xml.append("    </detalle>\n");
            detailIndex++;
        }
        xml.append("  </detalles>\n");
        // The additional info block goes after detalles and before the closing root tag.
        SriAdditionalInfo.append(xml, document, company);
        xml.append("</liquidacionCompra>");
        return xml.toString();
    }

    private static void appendElement(StringBuilder builder, int indentation, String tag, String value) {
        builder.append(" ".repeat(indentation)).append('<').append(tag).append('>')
                .append(escapeXml(value)).append("</").append(tag).append(">\n");
    }

    /**
     * & is replaced first so the entities produced for < and > are not escaped again; quotes are
     * left as they are, and null gives an empty element.
     */
    private static String escapeXml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Keeps only the digits, so a RUC stored with spaces or dashes is written as its bare digits;
     * null gives an empty string.
     */
    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    /**
     * Rounds to two decimals with a dot separator whatever the default locale, so 1234.5 becomes
     * 1234.50.
     */
    private static String formatAmount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
