/*
 * Writes a one-row .xlsx workbook with Apache POI, containing a numeric code cell, a
 * date-formatted cell and a boolean cell. It then checks that
 * RetentionCatalogService.importCatalog reads each cell type into the entry's text, number, date
 * and boolean fields.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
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
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RetentionCatalogServiceTest {
    @TempDir Path dir;

    @Test
    void importsXlsxCatalogWithNumericCodeDateAndBooleanCells() throws Exception {
        Path xlsx = dir.resolve("catalogo.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("Catalogo");
            // The header row names the columns the importer is expected to match.
            String[] head = {"tax_type", "code", "description", "percentage", "valid_from", "active"};
            Row header = sheet.createRow(0);
            for (int i = 0; i < head.length; i++) header.createCell(i).setCellValue(head[i]);
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("renta");
            // A numeric cell, so the importer must give back "312" rather than a decimal form such
            // as "312.0".
            row.createCell(1).setCellValue(312);
            row.createCell(2).setCellValue("Transferencia de bienes muebles de naturaleza corporal");
            row.createCell(3).setCellValue(1.75);
            // The cell reads as a date only because of the yyyy-mm-dd style; without the style it
            // would show as a plain number.
            row.createCell(4).setCellValue(LocalDate.of(2024, 1, 1)); row.getCell(4).setCellStyle(dateStyle);
            row.createCell(5).setCellValue(true);
            wb.write(out);
        }
        List<RetentionTaxCatalogEntry> rows = RetentionCatalogService.importCatalog(xlsx, "EMP-1");
        assertEquals(1, rows.size());
        RetentionTaxCatalogEntry e = rows.get(0);
        // The lower-case "renta" comes back upper-cased.
        assertEquals("RENTA", e.taxType);
        assertEquals("312", e.code);
        assertEquals(1.75, e.percentage, 0.0001);
        assertEquals(LocalDate.of(2024, 1, 1), e.validFrom);
        assertTrue(e.active);
    }
}
