package com.pritelor.fin360.service;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Lee las hojas de un libro XLSX como filas de texto. Cada celda queda en su columna ("" si está
 * vacía), los números enteros sin ".0" y las fechas como número de serie de Excel.
 */
public class XlsxMiniReader {
    public List<SheetData> readSheets(File file) throws Exception {
        List<SheetData> sheets = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : workbook) {
                List<List<String>> rows = new ArrayList<>();
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> cells = new ArrayList<>();
                    if (row != null) for (int c = 0; c < Math.max(0, row.getLastCellNum()); c++) cells.add(text(row.getCell(c)));
                    rows.add(cells);
                }
                sheets.add(new SheetData(sheet.getSheetName(), rows));
            }
        }
        return sheets;
    }

    private String text(Cell cell) {
        if (cell == null) return "";
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Fechas incluidas: getNumericCellValue da el número de serie. toPlainString evita la
                // notación científica de un RUC guardado como número.
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
            default:
                return "";
        }
    }

    public static class SheetData {
        private final String name;
        private final List<List<String>> rows;

        SheetData(String name, List<List<String>> rows) { this.name = name; this.rows = rows; }

        public String getName() { return name; }
        public List<List<String>> getRows() { return rows; }
    }
}
