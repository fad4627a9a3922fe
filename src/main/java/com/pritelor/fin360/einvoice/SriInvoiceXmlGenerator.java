package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.aggregateTaxes;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.appendElement;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.appendTaxInfo;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.blank;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.escapeXml;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.formatAmount;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.formatDate;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.formatQuantity;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.hasText;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.itemCode;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.taxCode;
import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.trimOrEmpty;

/**
 * Factura electrónica (codDoc 01), con el mismo infoTributaria, agrupación de IVA y formato que la
 * nota de crédito. Las líneas con ICE llevan además su impuesto código 3, que entra en importeTotal.
 */
public final class SriInvoiceXmlGenerator {
    private SriInvoiceXmlGenerator() {}

    /** A blank access key is generated and stored on the invoice, as the sibling generators do. */
    public static String generate(ElectronicInvoice invoice, Company issuer, SriCompanyConfig config) {
        if (invoice.accessKey == null || invoice.accessKey.isBlank())
            invoice.accessKey = AccessKeyService.buildInvoiceAccessKey(invoice, config.issuerRuc);
        String version = blank(config.invoiceVersion) ? "2.1.0" : config.invoiceVersion;
        Map<String, double[]> taxes = aggregateTaxes(invoice.lines);
        Map<String, double[]> ice = new LinkedHashMap<>();
        for (ElectronicInvoiceLine line : invoice.lines) {
            if (line.ice() <= 0) continue;
            double[] values = ice.computeIfAbsent(trimOrEmpty(line.iceCode), unused -> new double[2]);
            values[0] += line.base();
            values[1] += line.ice();
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<factura id=\"comprobante\" version=\"").append(escapeXml(version)).append("\">\n");
        appendTaxInfo(xml, invoice, issuer, config, "01");
        xml.append("  <infoFactura>\n");
        appendElement(xml, 4, "fechaEmision", formatDate(invoice.issueDate));
        if (hasText(config.establishmentAddress))
            appendElement(xml, 4, "dirEstablecimiento", config.establishmentAddress);
        if (hasText(config.specialContributor))
            appendElement(xml, 4, "contribuyenteEspecial", config.specialContributor);
        appendElement(xml, 4, "obligadoContabilidad", blank(config.accountingObliged) ? "NO" : config.accountingObliged);
        appendElement(xml, 4, "tipoIdentificacionComprador", trimOrEmpty(invoice.customerIdType));
        if (hasText(invoice.remissionGuideNumber))
            appendElement(xml, 4, "guiaRemision", invoice.remissionGuideNumber.trim());
        appendElement(xml, 4, "razonSocialComprador", trimOrEmpty(invoice.customerName));
        appendElement(xml, 4, "identificacionComprador", trimOrEmpty(invoice.customerTaxId));
        if (hasText(invoice.customerAddress))
            appendElement(xml, 4, "direccionComprador", invoice.customerAddress.trim());
        appendElement(xml, 4, "totalSinImpuestos", formatAmount(invoice.subtotal()));
        appendElement(xml, 4, "totalDescuento",
                formatAmount(invoice.lines.stream().mapToDouble(line -> line.discount).sum()));
        xml.append("    <totalConImpuestos>\n");
        for (var entry : taxes.entrySet())
            appendTotalTax(xml, "2", entry.getKey().split("\\|", -1)[0], entry.getValue());
        for (var entry : ice.entrySet())
            appendTotalTax(xml, "3", entry.getKey(), entry.getValue());
        xml.append("    </totalConImpuestos>\n");
        appendElement(xml, 4, "propina", formatAmount(Math.max(0, invoice.tip)));
        appendElement(xml, 4, "importeTotal", formatAmount(invoice.total()));
        appendElement(xml, 4, "moneda", blank(invoice.currency) ? "DOLAR" : invoice.currency);
        // One payment carrying the full total; the term is written only when there is one.
        xml.append("    <pagos>\n      <pago>\n");
        appendElement(xml, 8, "formaPago", blank(invoice.paymentMethod) ? "01" : invoice.paymentMethod);
        appendElement(xml, 8, "total", formatAmount(invoice.total()));
        if (invoice.paymentTermDays > 0) {
            appendElement(xml, 8, "plazo", String.valueOf(invoice.paymentTermDays));
            appendElement(xml, 8, "unidadTiempo", blank(invoice.paymentTermUnit) ? "dias" : invoice.paymentTermUnit);
        }
        xml.append("      </pago>\n    </pagos>\n");
        xml.append("  </infoFactura>\n");
        xml.append("  <detalles>\n");
        int index = 1;
        for (ElectronicInvoiceLine line : invoice.lines) {
            double base = line.base();
            xml.append("    <detalle>\n");
            appendElement(xml, 6, "codigoPrincipal", itemCode(line.code, index));
            if (hasText(line.auxiliaryCode))
                appendElement(xml, 6, "codigoAuxiliar", line.auxiliaryCode.trim());
            appendElement(xml, 6, "descripcion", trimOrEmpty(line.description));
            appendElement(xml, 6, "cantidad", formatQuantity(line.quantity));
            appendElement(xml, 6, "precioUnitario", formatQuantity(line.unitPrice));
            appendElement(xml, 6, "descuento", formatAmount(line.discount));
            appendElement(xml, 6, "precioTotalSinImpuesto", formatAmount(base));
            xml.append("      <impuestos>\n");
            appendLineTax(xml, "2", taxCode(line), line.ivaRate, base, line.iva());
            if (line.ice() > 0)
                appendLineTax(xml, "3", trimOrEmpty(line.iceCode), line.iceRate, base, line.ice());
            xml.append("      </impuestos>\n");
            xml.append("    </detalle>\n");
            index++;
        }
        xml.append("  </detalles>\n");
        SriAdditionalInfo.append(xml, invoice, issuer);
        xml.append("</factura>");
        return xml.toString();
    }

    private static void appendTotalTax(StringBuilder xml, String code, String percentageCode, double[] totals) {
        xml.append("      <totalImpuesto>\n");
        appendElement(xml, 8, "codigo", code);
        appendElement(xml, 8, "codigoPorcentaje", percentageCode);
        appendElement(xml, 8, "baseImponible", formatAmount(totals[0]));
        appendElement(xml, 8, "valor", formatAmount(totals[1]));
        xml.append("      </totalImpuesto>\n");
    }

    private static void appendLineTax(StringBuilder xml, String code, String percentageCode,
                                      double rate, double base, double value) {
        xml.append("        <impuesto>\n");
        appendElement(xml, 10, "codigo", code);
        appendElement(xml, 10, "codigoPorcentaje", percentageCode);
        appendElement(xml, 10, "tarifa", formatAmount(rate));
        appendElement(xml, 10, "baseImponible", formatAmount(base));
        appendElement(xml, 10, "valor", formatAmount(value));
        xml.append("        </impuesto>\n");
    }
}
