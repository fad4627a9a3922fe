/*
 * Builds debit-note XML by reusing the credit-note generator's helpers for the header, tax
 * grouping, escaping and formatting. It fills a missing access key on the note and requires a
 * support document the same way. The output differs from a credit note: the declaration is
 * standalone, the default version is "1.0.0", the document code is "05", each tax group carries
 * its rate, and there is a total plus a single payment. Lines become motivos instead of detalles.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.util.Map;

public final class SriDebitNoteXmlGenerator {
    private SriDebitNoteXmlGenerator() {}

    public static String generate(ElectronicInvoice note, Company issuer, SriCompanyConfig config) {
        // The key is stored on the note before validation, so a note rejected below still keeps
        // it.
        if (note.accessKey == null || note.accessKey.isBlank())
            note.accessKey = AccessKeyService.buildInvoiceAccessKey(note, config.issuerRuc);
        if (note.supportDocumentNumber == null || note.supportDocumentNumber.isBlank()
                || note.supportIssueDate == null)
            throw new IllegalArgumentException(
                    "La Nota de Débito requiere factura sustento y fecha del sustento.");
        // The configured version wins; blank or null falls back to "1.0.0".
        String version = config.debitNoteVersion == null || config.debitNoteVersion.isBlank()
                ? "1.0.0" : config.debitNoteVersion;
        // Grouping can throw for a line without a resolvable tax code before any XML is built.
        Map<String, double[]> taxes = SriCreditNoteXmlGenerator.aggregateTaxes(note.lines);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        xml.append("<notaDebito version=\"").append(SriCreditNoteXmlGenerator.escapeXml(version))
                .append("\" id=\"comprobante\">\n");
        SriCreditNoteXmlGenerator.appendTaxInfo(xml, note, issuer, config, "05");
        xml.append("  <infoNotaDebito>\n");
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "fechaEmision", SriCreditNoteXmlGenerator.formatDate(note.issueDate));
        if (SriCreditNoteXmlGenerator.hasText(config.establishmentAddress))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "dirEstablecimiento", config.establishmentAddress);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "tipoIdentificacionComprador", SriCreditNoteXmlGenerator.trimOrEmpty(note.customerIdType));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "razonSocialComprador", SriCreditNoteXmlGenerator.trimOrEmpty(note.customerName));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "identificacionComprador", SriCreditNoteXmlGenerator.trimOrEmpty(note.customerTaxId));
        if (SriCreditNoteXmlGenerator.hasText(config.specialContributor))
            SriCreditNoteXmlGenerator.appendElement(xml, 4, "contribuyenteEspecial", config.specialContributor);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "obligadoContabilidad", SriCreditNoteXmlGenerator.blank(config.accountingObliged) ? "NO" : config.accountingObliged);
        // A blank modified-document code defaults to "01".
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "codDocModificado", SriCreditNoteXmlGenerator.blank(note.supportDocumentCode) ? "01" : note.supportDocumentCode);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "numDocModificado", note.supportDocumentNumber);
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "fechaEmisionDocSustento", SriCreditNoteXmlGenerator.formatDate(note.supportIssueDate));
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "totalSinImpuestos", SriCreditNoteXmlGenerator.formatAmount(note.subtotal()));
        xml.append("    <impuestos>\n");
        for (var entry : taxes.entrySet()) {
            String[] parts = entry.getKey().split("\\|", -1);
            double[] totals = entry.getValue();
            xml.append("      <impuesto>\n");
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "codigo", "2");
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "codigoPorcentaje", parts[0]);
            // The rate is parsed back from the grouping key's second part, so "15.0" becomes 15.0
            // and is written as "15.00".
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "tarifa", SriCreditNoteXmlGenerator.formatAmount(Double.parseDouble(parts[1])));
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "baseImponible", SriCreditNoteXmlGenerator.formatAmount(totals[0]));
            SriCreditNoteXmlGenerator.appendElement(xml, 8, "valor", SriCreditNoteXmlGenerator.formatAmount(totals[1]));
            xml.append("      </impuesto>\n");
        }
        xml.append("    </impuestos>\n");
        // valorTotal and the single payment total both come from note.total().
        SriCreditNoteXmlGenerator.appendElement(xml, 4, "valorTotal", SriCreditNoteXmlGenerator.formatAmount(note.total()));
        xml.append("    <pagos>\n      <pago>\n");
        // Exactly one payment is written, using the note's method or "01" when it is blank.
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "formaPago", SriCreditNoteXmlGenerator.blank(note.paymentMethod) ? "01" : note.paymentMethod);
        SriCreditNoteXmlGenerator.appendElement(xml, 8, "total", SriCreditNoteXmlGenerator.formatAmount(note.total()));
        xml.append("      </pago>\n    </pagos>\n  </infoNotaDebito>\n");
        xml.append("  <motivos>\n");
        // Each line becomes a motivo holding its description and untaxed base. Its tax appears
        // only in the grouped impuestos. A note with no lines gives empty impuestos and motivos.
        for (ElectronicInvoiceLine line : note.lines) {
            xml.append("    <motivo>\n");
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "razon", SriCreditNoteXmlGenerator.trimOrEmpty(line.description));
            SriCreditNoteXmlGenerator.appendElement(xml, 6, "valor", SriCreditNoteXmlGenerator.formatAmount(line.base()));
            xml.append("    </motivo>\n");
        }
        xml.append("  </motivos>\n");
        SriAdditionalInfo.append(xml, note, issuer);
        xml.append("</notaDebito>");
        return xml.toString();
    }
}
