/*
 * Writes the rows and columns of a Swing JTable, in the order the table currently shows them, to
 * an .xlsx workbook using Apache POI. The workbook goes either to a given path or to one picked in
 * a save dialog, which afterwards opens the file. Each cell's type and format come from its Java
 * value, or, for text, from keywords in the column header: dates, amounts, plain numbers and
 * percentages become formatted numeric cells, and anything else stays text. Before writing, row
 * counts and per-column sums are checked against the table, and afterwards the file size is
 * checked. The last chosen folder is kept in a static field shared by all calls.
 */
package com.pritelor.fin360.service;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelExporter {
    /**
     * Holds the folder of the last successful dialog export so the next dialog starts there; it is
     * set only after exportTable returns without throwing.
     */
    private static Path lastDirectory;

    private ExcelExporter() {
    }

    public static Path chooseAndExport(Component parent, JTable table, String defaultName) throws Exception {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        if (lastDirectory != null && Files.isDirectory(lastDirectory)) {
            chooser.setCurrentDirectory(lastDirectory.toFile());
        }
        // Null or blank names fall back to "reporte", and every character other than letters,
        // digits, dot, underscore and hyphen becomes an underscore, so "Ventas enero/IVA" becomes
        // "Ventas_enero_IVA".
        String safeName = (defaultName == null || defaultName.isBlank() ? "reporte" : defaultName)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The suggested name gets a minute-precision timestamp, so exports made in different
        // minutes do not suggest the same file.
        chooser.setSelectedFile(new File(safeName + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".xlsx"));
        // Cancelling or closing the dialog returns null, and callers must treat null as "nothing
        // exported".
        if (chooser.showSaveDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION) return null;
        Path target = chooser.getSelectedFile().toPath();
        // The extension check ignores case, so "datos.XLSX" is kept as is, while "datos.xls"
        // becomes "datos.xls.xlsx".
        if (!target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            target = Paths.get(target.toString() + ".xlsx");
        }
        // The export runs before lastDirectory is updated and before opening, so a failed export
        // leaves the remembered folder unchanged and opens nothing.
        exportTable(table, target);
        lastDirectory = target.toAbsolutePath().getParent();
        openFile(target);
        return target;
    }

    /**
     * Throws on a null table or a table with no columns, and creates missing parent folders; an
     * existing file at target is overwritten.
     */
    public static void exportTable(JTable table, Path target) throws Exception {
        if (table == null) throw new IllegalArgumentException("No existe una tabla para exportar.");
        if (table.getColumnCount() == 0) throw new IllegalStateException("El reporte no contiene columnas.");
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);

        // The workbook is closed even when verification throws, and since the file is written only
        // after verification passes, a failed check leaves the target untouched.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Datos");
            Styles styles = new Styles(workbook);
            // The header sits in sheet row 0, so table row r lands in sheet row r + 1;
            // verifyControlTotals relies on this offset.
            Row header = sheet.createRow(0);
            for (int col = 0; col < table.getColumnCount(); col++) {
                Cell cell = header.createCell(col, CellType.STRING);
                cell.setCellValue(table.getColumnName(col));
                cell.setCellStyle(styles.headerStyle);
            }

            for (int row = 0; row < table.getRowCount(); row++) {
                Row excelRow = sheet.createRow(row + 1);
                for (int col = 0; col < table.getColumnCount(); col++) {
                    Cell cell = excelRow.createCell(col);
                    Object value = valueAt(table, row, col);
                    // The view column name, not the model's, decides how fillCell types the value.
                    fillCell(cell, table.getColumnName(col), value, styles);
                }
            }

            sheet.createFreezePane(0, 1);
            // With 10 rows and 4 columns the filter spans A1:D11, and with no rows it covers only
            // the header row.
            sheet.setAutoFilter(new CellRangeAddress(0, Math.max(0, table.getRowCount()), 0, Math.max(0, table.getColumnCount() - 1)));
            for (int col = 0; col < table.getColumnCount(); col++) {
                sheet.autoSizeColumn(col);
                int width = sheet.getColumnWidth(col);
                // Widths are in 1/256 of a character: the autosized width plus two characters is
                // clamped between 11 and 60 characters, so an autosized 1,000 becomes 1,512 and is
                // raised to 2,816.
                sheet.setColumnWidth(col, Math.min(15_360, Math.max(2_816, width + 512)));
                if (isTextColumn(table.getColumnName(col))) {
                    // Text-heavy columns get at least 28 characters even when their content is
                    // short.
                    sheet.setColumnWidth(col, Math.max(sheet.getColumnWidth(col), 7_168));
                }
            }
            verifyControlTotals(sheet, table);
            try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                workbook.write(out);
            }
        }
        // A missing file, or one under 1,500 bytes, after the workbook is closed counts as a
        // failed generation.
        if (!Files.exists(target) || Files.size(target) < 1_500) {
            throw new IOException("El archivo Excel no fue generado correctamente: " + target);
        }
    }

    /**
     * Typed Java values are handled first, regardless of the header; only text is then read
     * according to the header, trying percent, then date, then numeric, and falling back to the
     * trimmed string. A Number in a percent column is stored unchanged, while text such as "12,5%"
     * is stored as 0.125.
     */
    private static void fillCell(Cell cell, String columnName, Object value, Styles s) {
        if (value == null) { cell.setBlank(); return; }
        if (value instanceof LocalDate date) {
            // The LocalDate becomes a date at local midnight, which POI stores as an Excel date
            // serial shown through dateStyle.
            cell.setCellValue(java.sql.Date.valueOf(date));
            cell.setCellStyle(s.dateStyle); return;
        }
        if (value instanceof LocalDateTime dt) {
            cell.setCellValue(java.sql.Timestamp.valueOf(dt));
            cell.setCellStyle(s.dateTimeStyle); return;
        }
        if (value instanceof Number n) {
            cell.setCellValue(n.doubleValue());
            cell.setCellStyle(isAmountColumn(columnName) ? s.amountStyle : s.numberStyle); return;
        }
        // Booleans are stored as Excel booleans with no style.
        if (value instanceof Boolean b) { cell.setCellValue(b); return; }
        String raw = String.valueOf(value).trim();
        if (isPercentColumn(columnName)) {
            Double percent = percentFraction(raw);
            if (percent != null) {
                cell.setCellValue(percent);
                cell.setCellStyle(s.percentStyle); return;
            }
        }
        // Only ISO text such as yyyy-MM-dd parses here; any other text swallows the parse error
        // and falls through to the numeric and text handling.
        if (isDateColumn(columnName)) {
            try {
                cell.setCellValue(java.sql.Date.valueOf(LocalDate.parse(raw)));
                cell.setCellStyle(s.dateStyle); return;
            } catch (Exception ignored) {}
        }
        // Unparseable text in a numeric column, such as "N/A", stays text, and verifyControlTotals
        // then counts it on neither side.
        if (isNumericColumn(columnName)) {
            Double number = parseNumber(raw);
            if (number != null) {
                cell.setCellValue(number);
                cell.setCellStyle(isAmountColumn(columnName) ? s.amountStyle : s.numberStyle);
                return;
            }
        }
        cell.setCellValue(raw);
    }

    /**
     * All "%" signs are removed before parsing, so "12,5%" gives 12.5 and then 0.125; unparseable
     * text returns null.
     */
    private static Double percentFraction(String raw) {
        Double percent = parseNumber(raw.replace("%", ""));
        return percent == null ? null : percent / 100d;
    }

    /**
     * getLastRowNum is the 0-based index of the last row, which equals the data row count because
     * the header is row 0, and it is 0 when there are no data rows. For every numeric column,
     * source values parsed the same way fillCell parses them are summed and counted against the
     * numeric cells, with a tolerance of 0.005.
     */
    private static void verifyControlTotals(Sheet sheet, JTable table) {
        int lastRow = Math.max(0, sheet.getLastRowNum());
        if (lastRow != table.getRowCount()) throw new IllegalStateException("Control Excel: se esperaban " + table.getRowCount() + " registros y se escribieron " + lastRow + ".");
        for (int col = 0; col < table.getColumnCount(); col++) if (isNumericColumn(table.getColumnName(col))) {
            double expected = 0, actual = 0; int expectedN = 0, actualN = 0;
            for (int row = 0; row < table.getRowCount(); row++) {
                Object source = valueAt(table, row, col);
                Double value = toDouble(source);
                // Text in percent columns is converted to a fraction, matching what fillCell
                // stored, so "50%" is expected as 0.5 rather than 50.
                if (source != null && !(source instanceof Number) && isPercentColumn(table.getColumnName(col))) {
                    value = percentFraction(String.valueOf(source).trim());
                }
                if (value != null) { expected += value; expectedN++; }
                // The row always exists because exportTable created one sheet row per table row.
                Cell cell = sheet.getRow(row + 1).getCell(col);
                if (cell != null && cell.getCellType() == CellType.NUMERIC) { actual += cell.getNumericCellValue(); actualN++; }
            }
            // Columns with no parseable source value are not checked at all.
            if (expectedN > 0 && (actualN != expectedN || Math.abs(expected - actual) > 0.005)) {
                throw new IllegalStateException("Control Excel: la columna '" + table.getColumnName(col) + "' no coincide con los datos del reporte.");
            }
        }
    }

    /**
     * The row is converted only when a sorter exists, while the column is always converted, so
     * reordered columns export in view order. The raw model value is read, not the text a renderer
     * shows.
     */
    private static Object valueAt(JTable table, int row, int col) {
        int modelRow = table.getRowSorter() == null ? row : table.convertRowIndexToModel(row);
        int modelCol = table.convertColumnIndexToModel(col);
        return table.getModel().getValueAt(modelRow, modelCol);
    }

    /**
     * Every failure is swallowed, so opening problems never reach chooseAndExport's caller.
     */
    private static void openFile(Path target) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(target.toFile());
                return;
            }
        } catch (Exception ignored) {}
        // Sin escritorio disponible o si falla la apertura, se intenta mostrar el archivo en el explorador de Windows
        try {
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) new ProcessBuilder("explorer.exe", "/select,", target.toAbsolutePath().toString()).start();
        } catch (Exception ignored) {}
    }

    /**
     * Null becomes an empty string, which parseNumber turns into null.
     */
    private static Double toDouble(Object value) { return value instanceof Number n ? n.doubleValue() : parseNumber(value == null ? "" : String.valueOf(value)); }
    /**
     * Removes "$" and spaces, strips commas when they are thousand separators ("1,234,567.89"
     * gives 1234567.89, and "1,234" gives 1234), treats a lone comma as a decimal point ("12,5"
     * gives 12.5), and returns null for anything unparseable, such as "1.234,56".
     */
    private static Double parseNumber(String text) {
        try { String clean = text.replace("$", "").replace(" ", "").trim(); if (clean.isEmpty()) return null; if (clean.matches("-?\\d{1,3}(,\\d{3})+(\\.\\d+)?")) clean = clean.replace(",", ""); else if (clean.contains(",") && !clean.contains(".")) clean = clean.replace(',', '.'); return Double.parseDouble(clean); } catch (Exception ignored) { return null; }
    }
    /**
     * Null headers become "", so none of the header predicates match them.
     */
    private static String normalizeText(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Matches the exact header "fecha", or headers containing the issue or authorization date
     * phrases with or without accents.
     */
    private static boolean isDateColumn(String column) { String c = normalizeText(column); return c.equals("fecha") || c.contains("fecha emisión") || c.contains("fecha emision") || c.contains("fecha autorización") || c.contains("fecha autorizacion"); }
    private static boolean isPercentColumn(String column) { String c = normalizeText(column); return c.contains("%") || c.contains("porcentaje") || c.contains("participación") || c.contains("participacion"); }
    /**
     * Matching is by substring and broad: "total" also matches "subtotal", and any header
     * containing "base" or "valor" counts, whereas "iva" must match exactly.
     */
    private static boolean isAmountColumn(String column) { String c = normalizeText(column); return c.contains("subtotal") || c.equals("iva") || c.contains("total") || c.contains("saldo") || c.contains("débito") || c.contains("debito") || c.contains("crédito") || c.contains("credito") || c.contains("importe") || c.contains("precio") || c.contains("valor") || c.contains("base"); }
    /**
     * Every amount column is also numeric, so verifyControlTotals checks amount columns too.
     */
    private static boolean isNumericColumn(String column) { String c = normalizeText(column); return isAmountColumn(column) || c.equals("cantidad") || c.equals("stock") || c.equals("mínimo") || c.equals("minimo") || c.equals("descuento"); }
    /**
     * Only affects the minimum column width in exportTable.
     */
    private static boolean isTextColumn(String column) { String c = normalizeText(column); return c.contains("detalle") || c.contains("descripción") || c.contains("descripcion") || c.contains("tercero") || c.contains("cliente") || c.contains("razón") || c.contains("razon"); }

    /**
     * Built once per export and shared by every cell, rather than creating a style per cell.
     */
    private static final class Styles {
        final CellStyle headerStyle;
        final CellStyle dateStyle;
        final CellStyle dateTimeStyle;
        final CellStyle amountStyle;
        final CellStyle numberStyle;
        final CellStyle percentStyle;

        Styles(Workbook workbook) {
            Font bold = workbook.createFont();
            bold.setBold(true);
            headerStyle = workbook.createCellStyle();
            headerStyle.setFont(bold);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
            dateTimeStyle = workbook.createCellStyle();
            dateTimeStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
            amountStyle = workbook.createCellStyle();
            // Amounts show a "$" prefix with thousand separators and two decimals, while
            // numberStyle shows the same without the symbol.
            amountStyle.setDataFormat(workbook.createDataFormat().getFormat("$ #,##0.00"));
            numberStyle = workbook.createCellStyle();
            numberStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            percentStyle = workbook.createCellStyle();
            percentStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
        }
    }
}
