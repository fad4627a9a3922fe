package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.util.LinkedHashMap;
import java.util.Map;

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
        String version = SriCreditNoteXmlGenerator.blank(config.invoiceVersion) ? "2.1.0" : config.invoiceVersion;
        Map<String, double[]> taxes = SriCreditNoteXmlGenerator.aggregateTaxes(invoice.lines);
        Map<String, double[]> ice = new LinkedHashMap<>();
        for (ElectronicInvoiceLine line : invoice.lines) {
            if (line.ice() <= 0) continue;
            double[] values = ice.computeIfAbsent(SriCreditNoteXmlGenerator.trimOrEmpty(line.iceCode), unused -> new double[2]);
            values[0] += line.base();
            values[1] += line.ice();
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<factura id=\"comprobante\" version=\"").append(SriCreditNoteXmlGenerator.escapeXml(version)).append("\">\n");
        SriCreditNoteXmlGenerator.appendTaxInfo(xml, invoice, issuer, config, "01");
        xml.append("  <infoFactura>\n");
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "fechaEmision", SriCreditNoteXmlGenerator.formatDate(invoice.issueDate));
        if (SriCreditNoteXmlGenerator.hasText(config.establishmentAddress))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "dirEstablecimiento", config.establishmentAddress);
        if (SriCreditNoteXmlGenerator.hasText(config.specialContributor))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "contribuyenteEspecial", config.specialContributor);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "obligadoContabilidad", SriCreditNoteXmlGenerator.blank(config.accountingObliged) ? "NO" : config.accountingObliged);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "tipoIdentificacionComprador", SriCreditNoteXmlGenerator.trimOrEmpty(invoice.customerIdType));
        if (SriCreditNoteXmlGenerator.hasText(invoice.remissionGuideNumber))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "guiaRemision", invoice.remissionGuideNumber.trim());
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "razonSocialComprador", SriCreditNoteXmlGenerator.trimOrEmpty(invoice.customerName));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "identificacionComprador", SriCreditNoteXmlGenerator.trimOrEmpty(invoice.customerTaxId));
        if (SriCreditNoteXmlGenerator.hasText(invoice.customerAddress))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "direccionComprador", invoice.customerAddress.trim());
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "totalSinImpuestos", SriCreditNoteXmlGenerator.formatAmount(invoice.subtotal()));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "totalDescuento",
                SriCreditNoteXmlGenerator.formatAmount(invoice.lines.stream().mapToDouble(line -> line.discount).sum()));
        xml.append("    <totalConImpuestos>\n");
        for (var entry : taxes.entrySet())
            appendTotalTax(xml, "2", entry.getKey().split("\\|", -1)[0], entry.getValue());
        for (var entry : ice.entrySet())
            appendTotalTax(xml, "3", entry.getKey(), entry.getValue());
        xml.append("    </totalConImpuestos>\n");
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "propina", SriCreditNoteXmlGenerator.formatAmount(Math.max(0, invoice.tip)));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "importeTotal", SriCreditNoteXmlGenerator.formatAmount(invoice.total()));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "moneda", SriCreditNoteXmlGenerator.blank(invoice.currency) ? "DOLAR" : invoice.currency);
        // One payment carrying the full total; the term is written only when there is one.
        xml.append("    <pagos>\n      <pago>\n");
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "formaPago", SriCreditNoteXmlGenerator.blank(invoice.paymentMethod) ? "01" : invoice.paymentMethod);
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "total", SriCreditNoteXmlGenerator.formatAmount(invoice.total()));
        if (invoice.paymentTermDays > 0) {
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "plazo", String.valueOf(invoice.paymentTermDays));
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "unidadTiempo", SriCreditNoteXmlGenerator.blank(invoice.paymentTermUnit) ? "dias" : invoice.paymentTermUnit);
        }
        xml.append("      </pago>\n    </pagos>\n");
        xml.append("  </infoFactura>\n");
        xml.append("  <detalles>\n");
        int index = 1;
        for (ElectronicInvoiceLine line : invoice.lines) {
            double base = line.base();
            xml.append("    <detalle>\n");
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "codigoPrincipal", SriCreditNoteXmlGenerator.itemCode(line.code, index));
            if (SriCreditNoteXmlGenerator.hasText(line.auxiliaryCode))
                SriCreditNoteXmlGenerator.appendElement(xml, 6, "codigoAuxiliar", line.auxiliaryCode.trim());
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "descripcion", SriCreditNoteXmlGenerator.trimOrEmpty(line.description));
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "cantidad", SriCreditNoteXmlGenerator.formatQuantity(line.quantity));
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "precioUnitario", SriCreditNoteXmlGenerator.formatQuantity(line.unitPrice));
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "descuento", SriCreditNoteXmlGenerator.formatAmount(line.discount));
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "precioTotalSinImpuesto", SriCreditNoteXmlGenerator.formatAmount(base));
            xml.append("      <impuestos>\n");
            appendLineTax(xml, "2", SriCreditNoteXmlGenerator.taxCode(line), line.ivaRate, base, line.iva());
            if (line.ice() > 0)
                appendLineTax(xml, "3", SriCreditNoteXmlGenerator.trimOrEmpty(line.iceCode), line.iceRate, base, line.ice());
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
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "codigo", code);
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "codigoPorcentaje", percentageCode);
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "baseImponible", SriCreditNoteXmlGenerator.formatAmount(totals[0]));
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "valor", SriCreditNoteXmlGenerator.formatAmount(totals[1]));
        xml.append("      </totalImpuesto>\n");
    }

    private static void appendLineTax(StringBuilder xml, String code, String percentageCode,
                                      double rate, double base, double value) {
        xml.append("        <impuesto>\n");
        SriCreditNoteXmlGenerator.appendElement(xml, 10, "codigo", code);
        SriCreditNoteXmlGenerator.appendElement(xml, 10, "codigoPorcentaje", percentageCode);
        SriCreditNoteXmlGenerator.appendElement(xml, 10, "tarifa", SriCreditNoteXmlGenerator.formatAmount(rate));
        SriCreditNoteXmlGenerator.appendElement(xml, 10, "baseImponible", SriCreditNoteXmlGenerator.formatAmount(base));
        SriCreditNoteXmlGenerator.appendElement(xml, 10, "valor", SriCreditNoteXmlGenerator.formatAmount(value));
        xml.append("        </impuesto>\n");
    }
}
