/*
 * Builds PDF files with PDFBox from either a Swing table or a list of text lines, and adds Swing
 * helpers to save, open and print them. The dialog methods propose a timestamped file name, make
 * sure the path ends in .pdf, and pass it to writeTablePdf or writeReport. writeReport goes
 * through writeCompanyReport with no company. Both writers create the parent folder, keep adding
 * pages while input remains, and draw every string through truncate and drawText. They close each
 * page stream before the document is saved and closed.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Company;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/** Exportación PDF de reportes y de tablas filtradas. */
public final class ReportPdfExporter {
    /**
     * Only static methods are exposed, so no instance is ever created.
     */
    private ReportPdfExporter() {}

    /**
     * Returns null when the user cancels, otherwise the path that was written.
     */
    public static Path exportTableWithDialog(Component parent, JTable table, String title, String baseName) throws Exception {
        JFileChooser chooser = new JFileChooser();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "Ventas/Q1" is proposed as "Ventas_Q1_" followed by a minute-resolution timestamp.
        chooser.setSelectedFile(new File((baseName == null ? "reporte" : baseName.replaceAll("[^A-Za-z0-9._-]", "_"))
                + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".pdf"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        Path out = chooser.getSelectedFile().toPath();
        // The check ignores case, so "a.PDF" is kept as is and "a" becomes "a.pdf".
        if (!out.toString().toLowerCase().endsWith(".pdf")) out = Paths.get(out + ".pdf");
        writeTablePdf(table, out, title);
        return out;
    }

    public static void writeTablePdf(JTable table, Path out, String title) throws Exception {
        // toAbsolutePath gives a bare file name a parent, so getParent does not return null here.
        Files.createDirectories(out.toAbsolutePath().getParent());
        PDDocument doc = new PDDocument();
        try {
        PDType1Font regular = PDType1Font.HELVETICA;
        PDType1Font bold = PDType1Font.HELVETICA_BOLD;
        // Taking the A4 height as the width and the width as the height turns the page to
        // landscape.
        float pageW = PDPage.PAGE_SIZE_A4.getHeight(); // landscape
        float pageH = PDPage.PAGE_SIZE_A4.getWidth();
        float margin = 28;
        float y;
        int row = 0;
        int pageNo = 0;
        // With an empty table the bound is 1, so one page is still made, and the empty-table
        // branch below moves row past it. The row counter is kept across pages, so each new page
        // starts where the last one stopped.
        while (row < Math.max(1, table.getRowCount())) {
            PDPage page = new PDPage(new PDRectangle(pageW, pageH));
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            try {
                pageNo++;
                y = pageH - 30;
                drawText(cs, bold, 14, margin, y, title == null ? "REPORTE" : title);
                y -= 13;
                drawText(cs, regular, 7, margin, y, "PRITELOR FACTIVA 360 · " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " · pág. " + pageNo);
                y -= 19;
                StringBuilder head = new StringBuilder();
                // Column names are cut to 18 characters and joined with pipes, and the whole
                // header is then cut to 180.
                for (int c = 0; c < table.getColumnCount(); c++) {
                    if (c > 0) head.append(" | ");
                    head.append(truncate(table.getColumnName(c), 18));
                }
                drawText(cs, PDType1Font.COURIER_BOLD, 5.5f, margin, y, truncate(head.toString(), 180));
                y -= 12;
                int linesPerPage = 38;
                // At most 38 rows go on a page, so 100 rows give pages of 38, 38 and 24.
                for (int rendered = 0; rendered < linesPerPage && row < table.getRowCount(); rendered++, row++) {
                    StringBuilder line = new StringBuilder();
                    for (int c = 0; c < table.getColumnCount(); c++) {
                        if (c > 0) line.append(" | ");
                        Object value = table.getValueAt(row, c);
                        line.append(truncate(value == null ? "" : String.valueOf(value), 18));
                    }
                    drawText(cs, PDType1Font.COURIER, 5.2f, margin, y, truncate(line.toString(), 185));
                    y -= 12;
                }
                if (table.getRowCount() == 0) {
                    drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 8, margin, y, "Sin registros para los filtros seleccionados.");
                    row = Math.max(1, table.getRowCount());
                }
            } finally {
                // Each content stream is closed before the next page is added or the document is
                // saved.
                cs.close();
            }
        }
        doc.save(out.toFile());
        } finally {
            doc.close();
        }
    }

    public static void writeReport(Path out, String title, String subtitle, List<String> lines) throws Exception {
        writeCompanyReport(out, null, title, subtitle, lines);
    }

    public static void writeCompanyReport(Path out, Company company, String title, String subtitle, List<String> lines) throws Exception {
        Files.createDirectories(out.toAbsolutePath().getParent());
        PDDocument doc = new PDDocument();
        try {
        PDType1Font regular = PDType1Font.HELVETICA;
        PDType1Font bold = PDType1Font.HELVETICA_BOLD;
        PDType1Font mono = PDType1Font.COURIER;
        float pageH = PDPage.PAGE_SIZE_A4.getHeight();
        float margin = 38;
        float y;
        int line = 0;
        int pageNo = 0;
        // A null list is treated as empty.
        List<String> input = lines == null ? List.of() : lines;
        // The do-while always renders at least one page, so an empty report still gets its header
        // and footer.
        do {
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            try {
                pageNo++;
                float textX = margin;
                // When a logo is drawn in the 70 by 42 box, the company text moves 82 points to
                // the right so it does not overlap the logo.
                if (drawLogo(doc, cs, company, margin, pageH - 82, 70, 42)) textX += 82;
                if (company != null) {
                    drawText(cs, bold, 10, textX, pageH - 38, nullToEmpty(company.name));
                    // The trade name is appended only when it is not blank.
                    drawText(cs, regular, 7, textX, pageH - 51, "RUC: " + nullToEmpty(company.taxId) + (blank(company.tradeName) ? "" : " · " + company.tradeName));
                    if (!blank(company.matrixAddress)) drawText(cs, regular, 6.8f, textX, pageH - 63, truncate(company.matrixAddress, 82));
                }
                drawText(cs, bold, 15, margin, pageH - 105, title == null ? "REPORTE" : title);
                if (subtitle != null && !subtitle.isBlank()) drawText(cs, regular, 8, margin, pageH - 120, truncate(subtitle, 100));
                drawText(cs, regular, 6.5f, margin, pageH - 134,
                        "Generado " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " · pág. " + pageNo);
                y = pageH - 157;
                int maxLines = 45;
                // At most 45 lines per page, with the line index shared across pages.
                for (int c = 0; c < maxLines && line < input.size(); c++, line++) {
                    String raw = input.get(line) == null ? "" : input.get(line);
                    // A leading "#" marks a heading: the marker is stripped and the line is drawn
                    // in bold.
                    String text = raw.startsWith("#") ? raw.substring(1).trim() : raw;
                    boolean emphasis = raw.startsWith("#") || text.toUpperCase().contains("SALDO PENDIENTE") || text.toUpperCase().contains("SALDO A FAVOR") || text.toUpperCase().startsWith("TOTAL ");
                    // Any text containing "SALDO " is drawn at size 11 even if it is not
                    // emphasized, so "Saldo inicial" comes out at size 11 in Courier. Other
                    // emphasized lines use 8.8 and plain lines use 7.2.
                    float size = text.toUpperCase().contains("SALDO ") ? 11 : (emphasis ? 8.8f : 7.2f);
                    drawText(cs, emphasis ? bold : mono, size, margin, y, truncate(text, emphasis ? 105 : 115));
                    // Blank lines advance 9 points and others 14. Forty-five full lines from pageH
                    // - 157 (about 685) end near 55, above the footer at 18.
                    y -= text.isBlank() ? 9 : 14;
                }
                if (input.isEmpty()) line = 1;
                drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.7f, margin, 18, "PRITELOR FACTIVA 360 · reporte del contribuyente activo");
            } finally {
                cs.close();
            }
        } while (line < input.size());
        doc.save(out.toFile());
        } finally {
            doc.close();
        }
    }

    public static Path exportReportWithDialog(Component parent, String title, String baseName, List<String> lines) throws Exception {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File((baseName == null ? "reporte" : baseName.replaceAll("[^A-Za-z0-9._-]", "_"))
                + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".pdf"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        Path out = chooser.getSelectedFile().toPath();
        if (!out.toString().toLowerCase().endsWith(".pdf")) out = Paths.get(out + ".pdf");
        // The subtitle is empty, so the subtitle line is skipped.
        writeReport(out, title, "", lines);
        return out;
    }

    public static void openPdf(Path pdf) throws Exception {
        // A null path is ignored.
        if (pdf != null) Desktop.getDesktop().open(pdf.toFile());
    }

    public static void printPdf(Path pdf) throws Exception {
        // Muestra el diálogo nativo de impresión.
        printWithDialog(pdf, null);
    }

    public static void printWithDialog(Path pdf, Component parent) throws Exception {
        if (pdf == null) return;
        // The loaded document is given to the job as its Pageable and closed after printing.
        // Nothing is printed if the user dismisses the dialog.
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName(pdf.getFileName().toString());
            job.setPageable(doc);
            if (job.printDialog()) job.print();
        }
    }

    /**
     * Returns false when there is no company, no path, no regular file or no decodable image. Any
     * exception also returns false, so the report still renders without a logo.
     */
    private static boolean drawLogo(PDDocument doc, PDPageContentStream cs, Company company, float x, float y, float maxW, float maxH) {
        try {
            if (company == null || blank(company.logoPath) || !Files.isRegularFile(java.nio.file.Paths.get(company.logoPath))) return false;
            BufferedImage img = ImageIO.read(new File(company.logoPath));
            if (img == null) return false;
            PDPixelMap image = new PDPixelMap(doc, img);
            // The smaller ratio fits the box while keeping the aspect ratio: a 140 by 42 image
            // gets scale 0.5 and is drawn at 70 by 21.
            double scale = Math.min(maxW / img.getWidth(), maxH / img.getHeight());
            cs.drawXObject(image, x, y, (float) (img.getWidth() * scale), (float) (img.getHeight() * scale));
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Line breaks become spaces and the ellipsis character becomes three dots. Text longer than
     * max keeps max - 3 characters plus "...", so a 20-character value with max 18 becomes 15
     * characters plus "...".
     */
    private static String truncate(String value, int max) {
        String text = (value == null ? "" : value).replace('\n', ' ').replace('\r', ' ').replace("…", "...");
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Each call opens its own text block, and the position starts from the origin, so x and y are
     * absolute page coordinates.
     */
    private static void drawText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, String text) throws Exception {
        cs.beginText();
        cs.setFont(font, size);
        cs.moveTextPositionByAmount(x, y);
        // Las fuentes estándar usan WinAnsi; se reemplazan los símbolos fuera de esa codificación.
        String safe = nullToEmpty(text).replaceAll("[^\\x20-\\x7EáéíóúÁÉÍÓÚñÑüÜ]", " ");
        cs.drawString(safe);
        cs.endText();
    }
}
