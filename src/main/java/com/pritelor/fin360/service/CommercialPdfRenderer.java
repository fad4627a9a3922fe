/*
 * Builds the text lines of a cash receipt or a proforma and passes them, with a title, subtitle
 * and output path, to ReportPdfExporter.writeCompanyReport. Null texts print as empty, optional
 * fields are left out when blank, and every amount is formatted through money.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.Proforma;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** PDF del recibo de caja y de la proforma, con la cabecera de empresa de ReportPdfExporter. */
public final class CommercialPdfRenderer {
    private static final DateTimeFormatter day = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private CommercialPdfRenderer() {}

    /**
     * A PAGO movement is worded as money paid out, and any other type as money received; the title
     * is picked from the type at the end.
     */
    public static void renderReceipt(CashMovement m, Company company, FinancialDocument doc, Path out) throws Exception {
        boolean payment = m.type == Enums.CashType.PAGO;
        List<String> lines = new ArrayList<>();
        lines.add((payment ? "Pagado a: " : "Recibido de: ") + text(m.partyName));
        // Party, date and concept are always printed, possibly empty. Identification, payment
        // method and reference are printed only when they have text.
        if (!blank(m.partyTaxId)) lines.add("Identificación: " + m.partyTaxId);
        lines.add("Fecha: " + (m.date == null ? "" : m.date.format(day)));
        lines.add("Concepto: " + text(m.receiptConcept));
        if (!blank(m.paymentMethod)) lines.add("Forma de pago: " + m.paymentMethod);
        if (!blank(m.bankReference)) lines.add("Referencia: " + m.bankReference);
        if (doc != null) lines.add("Documento: " + text(doc.documentType) + " " + text(doc.number) + " por " + money(doc.total));
        // The line with cash tendered and change appears only when some cash was tendered.
        if (m.cashTendered > 0) lines.add("Efectivo entregado: " + money(m.cashTendered) + "   Cambio: " + money(m.changeGiven));
        lines.add("");
        lines.add("#" + (payment ? "VALOR PAGADO: " : "VALOR RECIBIDO: ") + money(m.amount));
        // These blank lines leave room to sign above the two rules below.
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("______________________________          ______________________________");
        // The two signature labels swap sides with the direction of the money.
        lines.add(payment ? "Entregado por                           Recibido por" : "Recibido por                            Entregado por");
        // PAGO gets the payment voucher title and COBRO the collection receipt title; every other
        // type gets the generic cash receipt title.
        String title = payment ? "COMPROBANTE DE PAGO" : m.type == Enums.CashType.COBRO ? "RECIBO DE COBRO" : "RECIBO DE CAJA";
        ReportPdfExporter.writeCompanyReport(out, company, title, "N. " + text(m.receiptNumber), lines);
    }

    public static void renderProforma(Proforma p, Company company, Path out) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("Cliente: " + text(p.customerName));
        lines.add("RUC/CI: " + text(p.customerTaxId));
        if (!blank(p.customerAddress)) lines.add("Dirección: " + p.customerAddress);
        if (!blank(p.customerEmail) || !blank(p.customerPhone)) lines.add("Correo: " + text(p.customerEmail) + "   Teléfono: " + text(p.customerPhone));
        lines.add("");
        // The header's column widths match the row format below, so the columns line up.
        lines.add(String.format(Locale.US, "%-10s %-52s %12s %10s %8s %14s", "Código", "Descripción", "Cantidad", "P. unit.", "Desc.", "Subtotal"));
        for (ElectronicInvoiceLine line : p.lines) {
            String description = text(line.description);
            // The precision in %-10.10s and %-52.52s cuts long values, so a 60-character
            // description prints only its first 52 characters. Quantity, unit price and discount
            // show two decimals.
            lines.add(String.format(Locale.US, "%-10.10s %-52.52s %12.2f %10.2f %8.2f %14s", text(line.code),
                    description, line.quantity, line.unitPrice, line.discount, money(line.base())));
        }
        lines.add("");
        lines.add("SUBTOTAL: " + money(p.subtotal()));
        lines.add("IVA: " + money(p.iva()));
        lines.add("#TOTAL: " + money(p.total()));
        lines.add("");
        if (!blank(p.paymentTerms)) lines.add("Forma de pago: " + p.paymentTerms);
        if (!blank(p.deliveryTerms)) lines.add("Entrega: " + p.deliveryTerms);
        if (!blank(p.observation)) lines.add("Observación: " + p.observation);
        // A missing issue date or validity date leaves an empty gap after its label.
        String subtitle = "Emisión " + (p.issueDate == null ? "" : p.issueDate.format(day)) + "   Válida hasta " + (p.validUntil == null ? "" : p.validUntil.format(day));
        ReportPdfExporter.writeCompanyReport(out, company, "PROFORMA " + p.displayNumber(), subtitle, lines);
    }

    private static String money(double value) {
        // Locale.US fixes comma grouping and a dot for decimals whatever the machine's locale, so
        // 1234.5 prints as $ 1,234.50.
        return "$ " + String.format(Locale.US, "%,.2f", value);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
