/*
 * Draws a two-page bank statement PDF with PDFBox and imports it twice into the same account. It
 * checks the parsed movements, their fields and duplicate detection. Only the three dated rows
 * should become movements. The title, column headings, opening and closing balance lines and the
 * page marker are not counted.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.BankMovement;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class BankImportServiceTest {
    @TempDir Path dir;

    @Test
    void importsTwoPageStatementThenCountsEveryLineAsDuplicate() throws Exception {
        AppService app = new JobsFixture(dir).app;

        // Each field drawn in its own column, as a bank prints its statement.
        String[][][] pages = {
                {{"BANCO EJEMPLO S.A.   ESTADO DE CUENTA CORRIENTE 2100123456"}, {"FECHA", "OFICINA", "DOCUMENTO", "DESCRIPCION", "DEBITO", "CREDITO", "SALDO"},
                        {"SALDO ANTERIOR 1,000.00"},
                        {"02/03/2024", "MATRIZ", "100234", "DEPOSITO CLIENTE SIERRA", "0.00", "1,150.00", "2,150.00"},
                        {"05/03/2024", "NORTE", "100240", "PAGO PROVEEDOR COSTA", "150.25", "0.00", "1,999.75"}},
                {{"Pagina 2 de 2"}, {"10/03/2024", "MATRIZ", "100251", "COMISION MANTENIMIENTO", "2.50", "0.00", "1,997.25"},
                        {"SALDO FINAL 1,997.25"}}};
        // These are the left edges of the columns in points. Field i of a row is drawn at x[i], so
        // a one-field line starts at 40.
        float[] x = {40, 100, 160, 220, 380, 450, 520};
        Path pdf = dir.resolve("estado_marzo.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (String[][] lines : pages) {
                PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
                doc.addPage(page);
                PDPageContentStream cs = new PDPageContentStream(doc, page);
                // Rows start near the top of an A4 page, and each row is drawn 14 points lower
                // than the one before it.
                float y = 790;
                for (String[] line : lines) {
                    for (int i = 0; i < line.length; i++) {
                        cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 8); cs.moveTextPositionByAmount(x[i], y); cs.drawString(line[i]); cs.endText();
                    }
                    y -= 14;
                }
                cs.close();
            }
            try (OutputStream out = Files.newOutputStream(pdf)) { doc.save(out); }
        }
        BankImportService service = new BankImportService(app);
        // The first import stores all three rows as new.
        ImportResult first = service.importBankFile(pdf.toFile(), "CTA-1");
        assertEquals(3, first.bankMovements);
        assertEquals(3, first.newCount);
        assertEquals(0, first.duplicateCount);
        BankMovement deposit = app.getAppData().bankMovements.stream().filter(m -> m.documentNumber.equals("100234")).findFirst().orElseThrow();
        assertNotNull(deposit.id);
        assertEquals("CTA-1", deposit.accountId);
        // 02/03/2024 is read day first, giving 2 March 2024, and 1,150.00 with its thousands comma
        // becomes 1150.0.
        assertEquals(LocalDate.of(2024, 3, 2), deposit.date);
        assertEquals("DEPOSITO CLIENTE SIERRA", deposit.description);
        assertEquals(1150.0, deposit.credit, 0.001);
        assertEquals(2150.0, deposit.balance, 0.001);
        assertEquals(150.25, app.getAppData().bankMovements.stream().filter(m -> m.documentNumber.equals("100240")).findFirst().orElseThrow().debit, 0.001);

        // Importing the same file again adds nothing: all three rows count as duplicates and the
        // stored list stays at three. Each import still leaves one IMPORTAR_ESTADO audit entry, so
        // there are two in all.
        ImportResult second = service.importBankFile(pdf.toFile(), "CTA-1");
        assertEquals(0, second.newCount);
        assertEquals(3, second.duplicateCount);
        assertEquals(3, app.getAppData().bankMovements.size());
        assertEquals(2, app.getAppData().auditTrail.stream().filter(a -> "IMPORTAR_ESTADO".equals(a.action)).count());
    }
}
