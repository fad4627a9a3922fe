/*
 * Builds credit-note XML as text in a fixed order: the tax-info header, then infoNotaCredito with
 * its totals and taxes grouped by code and rate, then one detalle per line, then additional info.
 * The note object is changed when it has no access key, because one is generated and stored on it.
 * The package-level static helpers here are reused by the debit-note generator: the header block,
 * tax grouping, escaping, and number and date formatting. All monetary values go through round2
 * and are written with two decimals and a dot separator.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SriCreditNoteXmlGenerator {
    private SriCreditNoteXmlGenerator() {}

    public static String generate(ElectronicInvoice note, Company issuer, SriCompanyConfig config) {
        // The key is stored on the note before the support-document check, so a note that is later
        // rejected keeps its new key. appendTaxInfo reads it from the note, so this step must come
        // first.
        if (note.accessKey == null || note.accessKey.isBlank())
            note.accessKey = AccessKeyService.buildInvoiceAccessKey(note, config.issuerRuc);
        if (note.supportDocumentNumber == null || note.supportDocumentNumber.isBlank()
                || note.supportIssueDate == null) {
            throw new IllegalArgumentException(
                    "La Nota de Crédito requiere factura sustento y fecha del sustento.");
        }
        // The configured version wins; blank or null falls back to "1.1.0".
        String version = config.creditNoteVersion == null || config.creditNoteVersion.isBlank()
                ? "1.1.0" : config.creditNoteVersion;
        // Grouping runs before any XML is built, so a line without a resolvable tax code throws
        // before output starts.
        Map<String, double[]> taxes = aggregateTaxes(note.lines);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<notaCredito id=\"comprobante\" version=\"")
                .append(escapeXml(version)).append("\">\n");
        appendTaxInfo(xml, note, issuer, config, "04");
        xml.append("  <infoNotaCredito>\n");
        // formatDate calls format on the date, so issueDate must be non-null here, as must
        // supportIssueDate further down.
        appendElement(xml, 4, "fechaEmision", formatDate(note.issueDate));
        if (hasText(config.establishmentAddress))
            appendElement(xml, 4, "dirEstablecimiento", config.establishmentAddress);
        appendElement(xml, 4, "tipoIdentificacionComprador",
                trimOrEmpty(note.customerIdType));
        appendElement(xml, 4, "razonSocialComprador", trimOrEmpty(note.customerName));
        appendElement(xml, 4, "identificacionComprador",
                trimOrEmpty(note.customerTaxId));
        if (hasText(config.specialContributor))
            appendElement(xml, 4, "contribuyenteEspecial", config.specialContributor);
        appendElement(xml, 4, "obligadoContabilidad", blank(config.accountingObliged)
                ? "NO" : config.accountingObliged);
        // A blank modified-document code defaults to "01".
        appendElement(xml, 4, "codDocModificado", blank(note.supportDocumentCode)
                ? "01" : note.supportDocumentCode);
        appendElement(xml, 4, "numDocModificado", note.supportDocumentNumber);
        appendElement(xml, 4, "fechaEmisionDocSustento",
                formatDate(note.supportIssueDate));
        appendElement(xml, 4, "totalSinImpuestos", formatAmount(note.subtotal()));
        appendElement(xml, 4, "valorModificacion", formatAmount(note.total()));
        appendElement(xml, 4, "moneda", blank(note.currency) ? "DOLAR" : note.currency);
        xml.append("    <totalConImpuestos>\n");
        for (var entry : taxes.entrySet()) {
            // The limit of -1 keeps empty parts. Only the tax code, parts[0], is written here,
            // because credit-note totals carry no rate element.
            String[] parts = entry.getKey().split("\\|", -1);
            double[] totals = entry.getValue();
            xml.append("      <totalImpuesto>\n");
            // The tax type is fixed at "2" for every group and every line.
            appendElement(xml, 8, "codigo", "2");
            appendElement(xml, 8, "codigoPorcentaje", parts[0]);
            appendElement(xml, 8, "baseImponible", formatAmount(totals[0]));
            appendElement(xml, 8, "valor", formatAmount(totals[1]));
            xml.append("      </totalImpuesto>\n");
        }
        xml.append("    </totalConImpuestos>\n");
        appendElement(xml, 4, "motivo", blank(note.reason)
                ? "AJUSTE / DEVOLUCIÓN" : note.reason);
        xml.append("  </infoNotaCredito>\n");
        xml.append("  <detalles>\n");
        // The one-based index feeds itemCode, so a third line without a code becomes "ITEM003".
        int index = 1;
        for (ElectronicInvoiceLine line : note.lines) {
            double base = line.base();
            double tax = line.iva();
            xml.append("    <detalle>\n");
            appendElement(xml, 6, "codigoInterno", itemCode(line.code, index));
            appendElement(xml, 6, "descripcion", trimOrEmpty(line.description));
            // Quantity and unit price are written with six decimals and are not rounded to two.
            appendElement(xml, 6, "cantidad", formatQuantity(line.quantity));
            appendElement(xml, 6, "precioUnitario", formatQuantity(line.unitPrice));
            appendElement(xml, 6, "descuento", formatAmount(line.discount));
            appendElement(xml, 6, "precioTotalSinImpuesto", formatAmount(base));
            xml.append("      <impuestos>\n");
            xml.append("        <impuesto>\n");
            appendElement(xml, 10, "codigo", "2");
            appendElement(xml, 10, "codigoPorcentaje", taxCode(line));
            appendElement(xml, 10, "tarifa", formatAmount(line.ivaRate));
            appendElement(xml, 10, "baseImponible", formatAmount(base));
            appendElement(xml, 10, "valor", formatAmount(tax));
            xml.append("        </impuesto>\n");
            xml.append("      </impuestos>\n");
            xml.append("    </detalle>\n");
            index++;
        }
        xml.append("  </detalles>\n");
        SriAdditionalInfo.append(xml, note, issuer);
        xml.append("</notaCredito>");
        return xml.toString();
    }

    /**
     * Shared header writer; docCode is "04" for credit notes and "05" for debit notes. The RUC
     * keeps digits only, so "179-123" becomes "179123". The sequential is zero-padded to nine
     * digits, so 123 becomes "000000123". estab and ptoEmi are written as given.
     */
    static void appendTaxInfo(StringBuilder xml, ElectronicInvoice note,
                              Company issuer, SriCompanyConfig config, String docCode) {
        xml.append("  <infoTributaria>\n");
        appendElement(xml, 4, "ambiente", AccessKeyService.environmentCode(note.environment));
        appendElement(xml, 4, "tipoEmision", "1");
        appendElement(xml, 4, "razonSocial", trimOrEmpty(issuer.name));
        if (hasText(issuer.tradeName))
            appendElement(xml, 4, "nombreComercial", issuer.tradeName);
        appendElement(xml, 4, "ruc", digits(config.issuerRuc));
        appendElement(xml, 4, "claveAcceso", note.accessKey);
        appendElement(xml, 4, "codDoc", docCode);
        appendElement(xml, 4, "estab", note.establishment);
        appendElement(xml, 4, "ptoEmi", note.emissionPoint);
        appendElement(xml, 4, "secuencial", String.format("%09d", note.sequential));
        appendElement(xml, 4, "dirMatriz", trimOrEmpty(config.matrixAddress));
        xml.append("  </infoTributaria>\n");
    }

    // Groups base and tax per "code|rate", keeping line order
    static Map<String, double[]> aggregateTaxes(List<ElectronicInvoiceLine> lines) {
        // Keys use the double's string form, so rate 15 makes the key "4|15.0". Example: lines
        // with base 10, tax 1.5 and base 20, tax 3, both at 15%, give one entry [30.0, 4.5]. Sums
        // stay unrounded until they are formatted.
        Map<String, double[]> totals = new LinkedHashMap<>();
        for (ElectronicInvoiceLine line : lines) {
            String key = taxCode(line) + "|" + line.ivaRate;
            double[] values = totals.computeIfAbsent(key, unused -> new double[2]);
            values[0] += line.base();
            values[1] += line.iva();
        }
        return totals;
    }

    /**
     * An explicit SRI code always wins. Without one, a rate within 0.001 of 0 maps to "0" and one
     * within 0.001 of 15 maps to "4". Any other rate, such as 12, throws.
     */
    static String taxCode(ElectronicInvoiceLine line) {
        if (hasText(line.ivaSriCode))
            return line.ivaSriCode.trim();
        if (Math.abs(line.ivaRate) < 0.001)
            return "0";
        if (Math.abs(line.ivaRate - 15.0) < 0.001)
            return "4";
        throw new IllegalArgumentException("Ítem sin código SRI parametrizado: "
                + line.description);
    }

    /**
     * Writes a single Observacion field, and only when note.note has text.
     */
    static void appendAdditionalInfo(StringBuilder xml, ElectronicInvoice note) {
        if (!hasText(note.note))
            return;
        xml.append("  <infoAdicional>\n");
        xml.append("    <campoAdicional nombre=\"Observacion\">")
                .append(escapeXml(note.note))
                .append("</campoAdicional>\n");
        xml.append("  </infoAdicional>\n");
    }

    static void appendElement(StringBuilder xml, int spaces, String name, String value) {
        // Only the value is escaped; the element name is written as given, after the number of
        // spaces that sets its indent.
        xml.append(" ".repeat(spaces)).append('<').append(name).append('>')
                .append(escapeXml(value)).append("</").append(name).append(">\n");
    }

    /**
     * Ampersand is replaced first so the entities added after it are not escaped again, e.g. "a<b
     * & c" -> "a&lt;b &amp; c". Null becomes "".
     */
    static String escapeXml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }
    static boolean blank(String value) { return value == null || value.isBlank(); }
    static boolean hasText(String value) { return !blank(value); }
    /**
     * Removes every non-digit character; null becomes "".
     */
    static String digits(String value) { return value == null ? "" : value.replaceAll("\\D", ""); }
    static String formatDate(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }
    /**
     * Rounds through Math.round on hundredths, so 10.126 becomes 1012.6, then 1013, then 10.13.
     */
    static double round2(double value) { return Math.round(value * 100.0) / 100.0; }
    static String formatAmount(double value) {
        // Locale.US forces a dot separator, so 3 is written as "3.00" whatever the default locale
        // is.
        return String.format(Locale.US, "%.2f", round2(value));
    }
    static String formatQuantity(double value) {
        return String.format(Locale.US, "%.6f", value);
    }
    static String itemCode(String code, int index) {
        // A blank code falls back to "ITEM" plus the zero-padded index; any other code is trimmed.
        return blank(code) ? "ITEM" + String.format("%03d", index) : code.trim();
    }
}
