/*
 * Renders a cash receipt and a proforma to PDF and reads the text back with PdfTextExtractor. Each
 * document must carry the company, the other party, its own number and its amount.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.Proforma;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class CommercialPdfRendererTest {
    @TempDir Path dir;

    @Test
    void receiptAndProformaHoldCompanyPartyNumberAndTotal() throws Exception {
        Company company = new Company();
        company.id = "EMP-1"; company.name = "Ferreteria Ejemplo S.A."; company.taxId = "0991234567001";

        CashMovement m = new CashMovement();
        m.type = Enums.CashType.COBRO; m.date = LocalDate.of(2024, 3, 15); m.amount = 1234.5;
        m.receiptNumber = "REC-000000007"; m.partyName = "Comercial Andina S.A."; m.partyTaxId = "1791234567001";
        m.receiptConcept = "Abono factura de marzo"; m.paymentMethod = "Transferencia";
        FinancialDocument doc = new FinancialDocument();
        // The linked document's number must appear on the receipt.
        doc.number = "001-001-000000099"; doc.total = 2000;
        Path receipt = dir.resolve("recibos/REC-000000007.pdf");
        CommercialPdfRenderer.renderReceipt(m, company, doc, receipt);
        String text = new PdfTextExtractor().extractText(Files.readAllBytes(receipt));
        // The amount 1234.5 must appear as 1,234.50, with a thousands comma and two decimals.
        for (String expected : new String[]{"Ferreteria Ejemplo S.A.", "Comercial Andina S.A.", "REC-000000007", "001-001-000000099", "1,234.50"})
            assertTrue(text.contains(expected), expected + " missing in:\n" + text);

        Proforma p = new Proforma();
        p.number = 42; p.customerName = "Juan Perez"; p.customerTaxId = "1712345678";
        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.code = "CEM50"; line.description = "Cemento 50 kg"; line.quantity = 10; line.unitPrice = 8; line.ivaRate = 15;
        p.lines.add(line);
        // displayNumber turns 42 into PRO-000000042, which the file name uses and the text must
        // show.
        Path proforma = dir.resolve("proformas/" + p.displayNumber() + ".pdf");
        CommercialPdfRenderer.renderProforma(p, company, proforma);
        text = new PdfTextExtractor().extractText(Files.readAllBytes(proforma));
        // 92.00 is the line total with tax: 10 × 8 = 80, plus 15 % IVA of 12.
        for (String expected : new String[]{"Ferreteria Ejemplo S.A.", "PRO-000000042", "Juan Perez", "Cemento 50 kg", "92.00"})
            assertTrue(text.contains(expected), expected + " missing in:\n" + text);
    }
}
