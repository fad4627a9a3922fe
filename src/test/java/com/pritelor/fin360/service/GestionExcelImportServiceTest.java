/*
 * Checks that GestionExcelImportService reads the Documentos sheet of an exported workbook. The
 * test builds a workbook whose first sheet holds unrelated content, then writes a header row and
 * three document rows with a blank row among them. It imports the file and looks each document up
 * by its number. The rows mix a date-formatted cell with text dates, a RUC stored as a number, a
 * missing cell and a discount column, and the assertions show how direction and VAT are derived
 * from them.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class GestionExcelImportServiceTest {
    @TempDir Path dir;

    @Test
    void importsDocumentsSheetWithDateCellsNumericRucAndGaps() throws Exception {
        AppService app = new JobsFixture(dir, "0991234567001").app;

        Path xlsx = dir.resolve("gestion.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            // A first sheet with other content, so the documents are not on the sheet at index 0.
            wb.createSheet("Resumen").createRow(0).createCell(0).setCellValue("Exportado de Gestión 360");
            Sheet sheet = wb.createSheet("Documentos");
            String[] head = {"Tipo Comprobante", "No. Comprobante", "Fecha Emisión", "RUC Emisor", "Razón Social Emisor",
                    "Identificación Cliente", "Cliente / Razón Social", "Subtotal 0", "Subtotal sin impuestos", "Valor Total", "Total descuento"};
            Row header = sheet.createRow(0);
            for (int i = 0; i < head.length; i++) header.createCell(i).setCellValue(head[i]);
            // A real date cell: the value is stored as a number with a date format, and the import
            // must turn it back into the issue date.
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
            Row r1 = sheet.createRow(1);
            r1.createCell(0).setCellValue("FACTURA");
            r1.createCell(1).setCellValue("001-002-000000045");
            r1.createCell(2).setCellValue(LocalDate.of(2024, 3, 5)); r1.getCell(2).setCellStyle(dateStyle);
            // The RUC is written as a double. The test expects all 13 digits back as text, not in
            // scientific notation or with a decimal part.
            r1.createCell(3).setCellValue(1790012345001d);
            r1.createCell(4).setCellValue("Distribuidora Sierra Cia. Ltda.");
            r1.createCell(5).setCellValue("0991234567001");
            r1.createCell(6).setCellValue("Ferreteria Ejemplo S.A.");
            // Column 7 (Subtotal 0) left without a cell.
            r1.createCell(8).setCellValue(100);
            // With no Subtotal 0 cell, VAT is expected to be Valor Total minus Subtotal sin
            // impuestos: 115.5 - 100 = 15.5.
            r1.createCell(9).setCellValue(115.5);
            // Row 2 is left blank.
            Row r3 = sheet.createRow(3);
            r3.createCell(0).setCellValue("FACTURA");
            r3.createCell(1).setCellValue("001-001-000000301");
            // A text date in ISO form, which the import is expected to read as well as the date
            // cell above.
            r3.createCell(2).setCellValue("2024-03-08");
            // The issuer RUC here is the company's own, so this row is expected as an issued
            // (EMITIDO) document. Subtotal 0, base and total are all 40, which leaves no VAT.
            r3.createCell(3).setCellValue("0991234567001");
            r3.createCell(4).setCellValue("Ferreteria Ejemplo S.A.");
            r3.createCell(5).setCellValue("1712345678");
            r3.createCell(6).setCellValue("Juan Perez");
            r3.createCell(7).setCellValue(40);
            r3.createCell(8).setCellValue(40);
            r3.createCell(9).setCellValue(40);
            Row r4 = sheet.createRow(4); // sin impuestos is already net of the discount
            String[] discounted = {"FACTURA", "001-002-000000046", "2024-03-09", "1790012345001", "Distribuidora Sierra Cia. Ltda.", "0991234567001", "Ferreteria Ejemplo S.A."};
            for (int i = 0; i < discounted.length; i++) r4.createCell(i).setCellValue(discounted[i]);
            r4.createCell(8).setCellValue(100);
            r4.createCell(9).setCellValue(115);
            // Total descuento is 10. The VAT expected is 115 - 100 = 15, with the 10 kept in
            // discount and not added back to the base.
            r4.createCell(10).setCellValue(10);
            wb.write(out);
        }
        ImportResult result = new GestionExcelImportService(app).importFile(xlsx.toFile());
        // excelRows is 3 for rows 1, 3 and 4, so the blank row 2 is not counted.
        assertEquals(3, result.excelRows);
        assertEquals(3, result.newCount, result.messages.toString());

        FinancialDocument bought = app.getAppData().documents.stream().filter(d -> d.number.equals("001-002-000000045")).findFirst().orElseThrow();
        assertEquals(LocalDate.of(2024, 3, 5), bought.issueDate);
        assertEquals("1790012345001", bought.issuerTaxId);
        assertEquals(Enums.Direction.RECIBIDO, bought.direction);
        assertEquals(100.0, bought.subtotalTaxable, 0.001);
        assertEquals(15.5, bought.iva, 0.001);
        FinancialDocument sold = app.getAppData().documents.stream().filter(d -> d.number.equals("001-001-000000301")).findFirst().orElseThrow();
        assertEquals(Enums.Direction.EMITIDO, sold.direction);
        assertEquals(40.0, sold.subtotal0, 0.001);
        FinancialDocument discounted = app.getAppData().documents.stream().filter(d -> d.number.equals("001-002-000000046")).findFirst().orElseThrow();
        assertEquals(10.0, discounted.discount, 0.001);
        assertEquals(15.0, discounted.iva, 0.001, "the discount is not added back to the VAT");
    }
}
