/*
 * Renders an electronic retention receipt as a one-page PDF with PDFBox, either as an A4 sheet or
 * as a narrow thermal-printer strip. The public entry points pick the layout from the template's
 * paper type and pass the retention, company and SriCompanyConfig data to one of two private
 * renderers. Those renderers place every box, label and value at fixed point coordinates measured
 * from the page's bottom-left corner. They share small helpers that clean text, measure it with
 * Type 1 font metrics to centre, right-align or wrap it, and draw a Code 39 style barcode. Each
 * renderer creates the output folder, fills one content stream, closes it, saves the file and then
 * closes the document.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.ElectronicRetentionLine;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * Holds only static methods and one constant pattern table, so calls share no mutable state.
 */
public final class RetentionRidePdfRenderer
{
    /**
     * Private so the class cannot be instantiated.
     */
    private RetentionRidePdfRenderer()
    {
    }

    /**
     * Passes a null customer, so the A4 layout gets no address, email or phone rows in its
     * additional-information box.
     */
    public static Path renderRide(ElectronicRetention doc,
                                  Company company,
                                  SriCompanyConfig cfg,
                                  RideTemplate template,
                                  Path outputPdf) throws Exception
    {
        return renderRideForPaper(doc, company, cfg, template, null, outputPdf);
    }

    /**
     * Returns the same outputPdf path it was given, after the file has been written.
     */
    public static Path renderRideForPaper(ElectronicRetention doc,
                                          Company company,
                                          SriCompanyConfig cfg,
                                          RideTemplate template,
                                          Customer customer,
                                          Path outputPdf) throws Exception
    {
        // The test is case-sensitive: "TERMICA_80" or "TERMICA_100" selects the thermal strip,
        // while "termica_80", a null template or a null paper type falls back to A4.
        boolean thermal = template != null && template.paperType != null && template.paperType.startsWith("TERMICA");
        return thermal
                ? renderThermalRide(doc, company, cfg, template, outputPdf)
                : renderA4Ride(doc, company, cfg, template, customer, outputPdf);
    }

    /**
     * Fills an A4 page top to bottom: logo and issuer box on the left, authorization box on the
     * right, then buyer strip, retention table, additional-information box and totals box. Heights
     * are fixed except after the table, where the info and totals boxes hang below the last drawn
     * row.
     */
    private static Path renderA4Ride(ElectronicRetention doc,
                                     Company company,
                                     SriCompanyConfig cfg,
                                     RideTemplate template,
                                     Customer customer,
                                     Path outputPdf) throws Exception
    {
        // Creating the parent folder first lets save succeed for a new output directory.
        Files.createDirectories(outputPdf.getParent());

        PDDocument pdf = new PDDocument();
        try {
        PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
        pdf.addPage(page);
        // The content stream must be closed before pdf.save, which the inner finally block
        // guarantees even when drawing throws.
        PDPageContentStream cs = new PDPageContentStream(pdf, page);
        try {
            cs.setStrokingColor(Color.BLACK);
            // Only stroked lines use this width and colour; text and barcode bars use the
            // non-stroking (fill) colour.
            cs.setLineWidth(0.8f);

            drawLogo(pdf, cs, company, template, 20, 726, 275, 82);

            // The authorization box spans y 500 to 818 and x 306 to 575, which leaves a 20-point
            // right margin on a page about 595 points wide.
            float authX = 306;
            float authY = 500;
            float authW = 269;
            drawRect(cs, authX, authY, authW, 318);
            // digits strips every non-digit, so a RUC stored as "12-34 5" prints as "12345"; the
            // configured issuer RUC wins over the company tax id when it is not blank.
            drawText(cs, PDType1Font.HELVETICA_BOLD, 11, authX + 10, 799, "R.U.C.:     " + digits(firstNonBlank(cfg.issuerRuc, company.taxId)));
            drawText(cs, PDType1Font.HELVETICA_BOLD, 10.5f, authX + 10, 770, "COMPROBANTE DE RETENCIÓN");
            drawText(cs, PDType1Font.HELVETICA, 7.2f, authX + 10, 747, "No.      " + doc.documentNumber());
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7.3f, authX + 10, 721, "NÚMERO DE AUTORIZACIÓN");
            // The access key is wrapped at 6 points into a 249-point column with 8-point leading,
            // because it is too long for one line.
            drawWrappedText(cs, PDType1Font.HELVETICA, 6.0f, authX + 10, 704, authW - 20, 8, blank(doc.accessKey) ? "PENDIENTE" : doc.accessKey);
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7, authX + 10, 676, "FECHA Y HORA DE");
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7, authX + 10, 666, "AUTORIZACIÓN:");
            drawText(cs, PDType1Font.HELVETICA, 7, authX + 150, 666, blank(doc.authorizationDate) ? "PENDIENTE" : truncate(doc.authorizationDate, 26));
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7, authX + 10, 638, "AMBIENTE:");
            drawText(cs, PDType1Font.HELVETICA, 7, authX + 150, 638, environmentLabel(doc.environment));
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7, authX + 10, 613, "EMISIÓN:");
            drawText(cs, PDType1Font.HELVETICA, 7, authX + 150, 613, "NORMAL");
            drawText(cs, PDType1Font.HELVETICA_BOLD, 7, authX + 10, 577, "CLAVE DE ACCESO");
            // A blank access key still gets a barcode, built from a run of zeros, so the box never
            // shows an empty slot. The bars sit at y 528, 31 points tall, and the digits print 6
            // points below.
            drawBarcode(cs, blank(doc.accessKey) ? "0000000000000" : doc.accessKey, authX + 12, authY + 28, authW - 24, 31);

            float issuerX = 20;
            float issuerY = 500;
            float issuerW = 275;
            // The issuer box runs from y 500 to 718; its text cursor starts 18 points under the
            // top, at 700.
            float issuerH = 218;
            drawRect(cs, issuerX, issuerY, issuerW, issuerH);
            float y = issuerY + issuerH - 18;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 8.2f, issuerX + 10, y, truncate(company.name, 52));
            // Each optional block moves y down only when it is drawn, so missing trade name or
            // special-contributor rows close the gap instead of leaving blank space.
            y -= 22;
            if (!blank(company.tradeName)) {
                drawText(cs, PDType1Font.HELVETICA, 7.3f, issuerX + 10, y, truncate(company.tradeName, 52));
                y -= 25;
            }
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.6f, issuerX + 10, y, "Dirección Matriz:");
            // Address values are wrapped in the 172-point column to the right of the label, and 35
            // points are reserved below, enough for about four 9-point lines.
            drawWrappedText(cs, PDType1Font.HELVETICA, 6.5f, issuerX + 93, y, issuerW - 103, 9, firstNonBlank(cfg.matrixAddress, company.matrixAddress));
            y -= 35;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.6f, issuerX + 10, y, "Dirección Sucursal:");
            drawWrappedText(cs, PDType1Font.HELVETICA, 6.5f, issuerX + 93, y, issuerW - 103, 9, cfg.establishmentAddress);
            y -= 34;
            if (!blank(cfg.specialContributor)) {
                drawText(cs, PDType1Font.HELVETICA, 6.4f, issuerX + 10, y, "Contribuyente Especial Nro");
                drawText(cs, PDType1Font.HELVETICA, 6.4f, issuerX + 155, y, cfg.specialContributor);
                y -= 18;
            }
            drawText(cs, PDType1Font.HELVETICA, 6.4f, issuerX + 10, y, "OBLIGADO A LLEVAR CONTABILIDAD");
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.4f, issuerX + 218, y, firstNonBlank(cfg.accountingObliged, company.accountingObliged));
            y -= 17;
            if (company.retentionAgent) {
                drawText(cs, PDType1Font.HELVETICA, 6.2f, issuerX + 10, y, "Agente Retención Resolución No.:");
                // When the company is a retention agent without a resolution number, "SI" is
                // printed in its place.
                drawText(cs, PDType1Font.HELVETICA, 6.2f, issuerX + 187, y, blank(company.retentionAgentResolution) ? "SI" : company.retentionAgentResolution);
            }

            float buyerY = 424;
            float buyerH = 62;
            // The buyer strip spans x 20 to 575 and y 424 to 486; its three rows step 17 points
            // down from y 470.
            drawRect(cs, 20, buyerY, 555, buyerH);
            float bx = buyerY + buyerH - 16;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, 25, bx, "Razón Social / Nombres y Apellidos:");
            drawText(cs, PDType1Font.HELVETICA, 6.9f, 240, bx, truncate(doc.supplierName, 60));
            bx -= 17;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, 25, bx, "Identificación:");
            drawText(cs, PDType1Font.HELVETICA, 6.9f, 136, bx, doc.supplierTaxId);
            bx -= 17;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, 25, bx, "Fecha:");
            drawText(cs, PDType1Font.HELVETICA, 6.9f, 136, bx, formatDate(doc.issueDate));

            float tableY = 414;
            float headerH = 34;
            // The eight widths add up to 555, so the columns exactly fill the table from x 20 to x
            // 575.
            float[] colW = {68, 72, 62, 56, 92, 80, 58, 67};
            String[] headers = {
                    "Comprobante", "Número", "Fecha Emisión", "Ejercicio Fiscal",
                    "Base Imponible para la Retención", "Impuesto", "Porcentaje Retención", "Valor Retenido"
            };
            drawRect(cs, 20, tableY - headerH, 555, headerH);
            float x = 20;
            for (int i = 0; i < colW.length; i++) {
                if (i > 0) {
                    drawLine(cs, x, tableY - headerH, x, tableY);
                }
                // Header labels that do not fit their column are split over two lines by
                // drawCellText, 4 points above and below this baseline.
                drawCellText(cs, PDType1Font.HELVETICA_BOLD, 5, x, tableY - 11, colW[i], headers[i]);
                x += colW[i];
            }

            float rowY = tableY - headerH;
            float rowH = 28;
            // At most six detail rows are drawn. Six rows of 28 points end at y 380 − 168 = 212,
            // which keeps room for the boxes below.
            int max = Math.min(doc.lines.size(), 6);
            for (int i = 0; i < max; i++) {
                ElectronicRetentionLine line = doc.lines.get(i);
                drawRect(cs, 20, rowY - rowH, 555, rowH);
                x = 20;
                // Separators are drawn at the running sum of widths before each column, so they
                // match the header separators at x 88, 160, 222 and so on.
                for (int c = 1; c < colW.length; c++) {
                    x += colW[c - 1];
                    drawLine(cs, x, rowY - rowH, x, rowY);
                }
                // A line's own support document code and number take priority; a blank value falls
                // back to the retention-level one.
                String supportCode = blank(line.supportDocumentCode) ? doc.supportDocumentCode : line.supportDocumentCode;
                String supportNumber = blank(line.supportDocumentNumber) ? doc.supportDocumentNumber : line.supportDocumentNumber;
                float cx = 20;
                drawText(cs, PDType1Font.HELVETICA, 5.1f, cx + 3, rowY - 16, truncate(documentTypeLabel(supportCode), 17));
                cx += colW[0];
                drawWrappedText(cs, PDType1Font.HELVETICA, 5.0f, cx + 3, rowY - 10, colW[1] - 6, 7, truncate(supportNumber, 24));
                cx += colW[1];
                drawText(cs, PDType1Font.HELVETICA, 5.1f, cx + 3, rowY - 16, formatDate(doc.supportIssueDate));
                cx += colW[2];
                // The fiscal period is the month and year of the retention's own issue date, not
                // of the supporting document.
                drawText(cs, PDType1Font.HELVETICA, 5.1f, cx + 3, rowY - 16, formatMonthYear(doc.issueDate));
                cx += colW[3];
                drawRightText(cs, PDType1Font.HELVETICA, 5.2f, cx, rowY - 16, colW[4], money(line.base));
                cx += colW[4];
                drawText(cs, PDType1Font.HELVETICA, 5.1f, cx + 3, rowY - 16, truncate(taxTypeLabel(line.taxType), 22));
                cx += colW[5];
                drawRightText(cs, PDType1Font.HELVETICA, 5.2f, cx, rowY - 16, colW[6], money(line.percentage));
                cx += colW[6];
                drawRightText(cs, PDType1Font.HELVETICA_BOLD, 5.2f, cx, rowY - 16, colW[7], money(line.retainedValue));
                rowY -= rowH;
            }
            // Extra lines are only counted here, not drawn; the note moves rowY down 15 points so
            // the info box starts below it.
            if (doc.lines.size() > max) {
                drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.2f, 24, rowY - 11, "... " + (doc.lines.size() - max) + " retenciones adicionales en el XML autorizado");
                rowY -= 15;
            }

            // The info box hangs 10 points under the last row. With six rows and no note it spans
            // y 84 to 202; with the overflow note it spans 69 to 187, still above the footer at y
            // 18.
            float infoY = rowY - 10;
            float infoH = 118;
            float infoW = 365;
            drawRect(cs, 20, infoY - infoH, infoW, infoH);
            drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 6.2f, 20, infoY - 13, infoW, "Información Adicional");
            drawLine(cs, 20, infoY - 20, 20 + infoW, infoY - 20);
            float iy = infoY - 34;
            List<String[]> infoRows = new ArrayList<>();
            if (customer != null && !blank(customer.address)) {
                infoRows.add(new String[]{"DIRECCIÓN", customer.address});
            }
            if (customer != null && !blank(customer.email)) {
                infoRows.add(new String[]{"EMAIL", customer.email});
            }
            if (customer != null && !blank(customer.phone)) {
                infoRows.add(new String[]{"TELÉFONO", customer.phone});
            }
            if (!blank(doc.note)) {
                infoRows.add(new String[]{"Observación", doc.note});
            }
            if (company.retentionAgent && !blank(company.retentionAgentResolution)) {
                infoRows.add(new String[]{"Resolución", company.retentionAgentResolution});
            }
            // Only fields marked for the RIDE, not internal-only, and with both a name and a value
            // become rows, in list order after the fixed rows.
            if (doc.additionalFields != null) {
                for (AdditionalFieldValue field : doc.additionalFields) {
                    if (field != null && field.showOnRide && !field.internalOnly && !blank(field.name) && !blank(field.value)) {
                        infoRows.add(new String[]{field.name, field.value});
                    }
                }
            }
            int count = 0;
            for (String[] info : infoRows) {
                // count is tested before it is incremented, so at most six rows print. The y floor
                // of infoY − 108 stops the loop just as early, because a seventh row would sit at
                // infoY − 112.
                if (count++ >= 6 || iy < infoY - infoH + 10) {
                    break;
                }
                drawText(cs, PDType1Font.HELVETICA_BOLD, 5.2f, 25, iy, truncate(info[0] + ":", 23));
                // Each value is cut to 92 characters before wrapping in a 261-point column; the
                // cursor always steps 13 points, whatever the number of wrapped lines.
                drawWrappedText(cs, PDType1Font.HELVETICA, 5.2f, 118, iy, infoW - 104, 7, truncate(info[1], 92));
                iy -= 13;
            }
            if (infoRows.isEmpty()) {
                drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.2f, 25, iy, "Sin información adicional");
            }

            // The totals box starts 10 points right of the info box, at x 395, and is 180 points
            // wide, ending at the table's right edge of 575.
            float tx = 20 + infoW + 10;
            float tw = 575 - tx;
            float th = 78;
            drawRect(cs, tx, infoY - th, tw, th);
            drawTotalRow(cs, tx, tw, infoY - 18, "TOTAL RETENIDO", money(doc.totalRetained()), true);
            // The subtotals go over every retention line, including any past the six shown in the
            // table. Only types equal to RENTA or IVA (ignoring case) are counted, so lines of any
            // other type fall in neither subtotal.
            drawTotalRow(cs, tx, tw, infoY - 38, "RENTA", money(doc.lines.stream().filter(l -> "RENTA".equalsIgnoreCase(l.taxType)).mapToDouble(l -> l.retainedValue).sum()), false);
            drawTotalRow(cs, tx, tw, infoY - 56, "IVA", money(doc.lines.stream().filter(l -> "IVA".equalsIgnoreCase(l.taxType)).mapToDouble(l -> l.retainedValue).sum()), false);

            // A non-blank template footer replaces the default text; either is cut to 115
            // characters and centred across the 555-point width.
            String footer = template != null && !blank(template.footerText)
                    ? template.footerText
                    : "RIDE generado por NOVALEDGER SUITE";
            drawCenteredText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.1f, 20, 18, 555, truncate(footer, 115));
        } finally {
            cs.close();
        }
            // Save runs inside the outer try, so the document is closed even when writing the file
            // fails.
            pdf.save(outputPdf.toFile());
        } finally {
            pdf.close();
        }
        return outputPdf;
    }

    /**
     * Draws a receipt-style strip on a custom page: header, supplier data, one monospaced-format
     * text line per retention line, total and note. The page height grows with the line count, so,
     * unlike A4, no lines are dropped. Only reached when template is non-null, because
     * renderRideForPaper checks that first.
     */
    private static Path renderThermalRide(ElectronicRetention doc,
                                          Company company,
                                          SriCompanyConfig cfg,
                                          RideTemplate template,
                                          Path outputPdf) throws Exception
    {
        // points per millimetre
        float mm = 2.8346457f;
        // "TERMICA_100" in any case gives 283.5 points; any other thermal type, such as
        // "TERMICA_58", gets the 80 mm width of 226.8 points.
        float width = ("TERMICA_100".equalsIgnoreCase(template.paperType) ? 100f : 80f) * mm;
        // The height is 175 mm plus 13 mm per line, but never under 210 mm. For 5 lines that is
        // max(210, 240) = 240 mm, about 680 points; with 2 lines it stays at 210 mm.
        float height = Math.max(210f, 175f + doc.lines.size() * 13f) * mm;

        Files.createDirectories(outputPdf.getParent());
        PDDocument pdf = new PDDocument();
        try {
        PDPage page = new PDPage(new PDRectangle(width, height));
        pdf.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(pdf, page);
        float margin = 8f;
        // y is a cursor that moves down by each row's own spacing, so the drawing order below sets
        // the vertical layout.
        float y = height - 14f;
        try {
            drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 8f, margin, y, width - margin * 2, "COMPROBANTE DE RETENCIÓN");
            y -= 14f;
            drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, margin, y, width - margin * 2, firstNonBlank(company.tradeName, company.name));
            y -= 10f;
            drawText(cs, PDType1Font.HELVETICA, 5.5f, margin, y, "RUC: " + digits(firstNonBlank(cfg.issuerRuc, company.taxId)));
            y -= 9f;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 5.7f, margin, y, "No.: " + doc.documentNumber());
            y -= 9f;
            drawText(cs, PDType1Font.HELVETICA, 5.5f, margin, y, "Fecha: " + formatDate(doc.issueDate));
            y -= 9f;
            drawText(cs, PDType1Font.HELVETICA, 5.5f, margin, y, "Autorización: " + (blank(doc.accessKey) ? "PENDIENTE" : doc.accessKey));
            y -= 13f;
            drawLine(cs, margin, y, width - margin, y);
            y -= 10f;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, margin, y, "SUJETO RETENIDO: " + truncate(doc.supplierName, 34));
            y -= 9f;
            // The support number comes from the retention first; if that is blank, the first line
            // with a non-blank support number is used; if none has one, an empty string prints.
            drawText(cs, PDType1Font.HELVETICA, 5.5f, margin, y, "ID: " + nullToEmpty(doc.supplierTaxId) + "  Sustento: " + nullToEmpty(firstNonBlank(doc.supportDocumentNumber, doc.lines.stream().map(l -> l.supportDocumentNumber).filter(s -> !blank(s)).findFirst().orElse(null))));
            y -= 9f;
            drawText(cs, PDType1Font.HELVETICA, 5.5f, margin, y, "Fecha sustento: " + formatDate(doc.supportIssueDate));
            y -= 12f;
            drawLine(cs, margin, y, width - margin, y);
            y -= 9f;
            drawText(cs, PDType1Font.HELVETICA_BOLD, 5.4f, margin, y, "TIPO   CÓDIGO       BASE        %      RETENIDO");
            y -= 8f;
            for (ElectronicRetentionLine line : doc.lines) {
                // The format pads the type to 5 and the code to 9 characters and right-aligns the
                // amounts in 10, 7 and 11 characters. Locale.US keeps the dot as decimal
                // separator. The glyphs are proportional Helvetica, so columns line up only
                // roughly.
                drawText(cs, PDType1Font.HELVETICA, 5.2f, margin, y,
                        String.format(Locale.US, "%-5s %-9s %10.2f %7.2f %11.2f",
                                truncate(line.taxType, 5), truncate(line.code, 9), line.base, line.percentage, line.retainedValue));
                y -= 8f;
            }
            drawLine(cs, margin, y, width - margin, y);
            y -= 11f;
            drawRightText(cs, PDType1Font.HELVETICA_BOLD, 7f, margin, y, width - margin * 2, "TOTAL RETENIDO: " + money(doc.totalRetained()));
            y -= 14f;
            if (!blank(doc.note)) {
                drawText(cs, PDType1Font.HELVETICA, 5.2f, margin, y, "Observación: " + truncate(doc.note, 45));
                y -= 10f;
            }
            String footer = template != null && !blank(template.footerText) ? template.footerText : "NOVALEDGER SUITE";
            // Math.max keeps the footer baseline at least 10 points above the page bottom even if
            // the content ran low.
            drawCenteredText(cs, PDType1Font.HELVETICA_OBLIQUE, 4.7f, margin, Math.max(10f, y - 10f), width - margin * 2, truncate(footer, 100));
        } finally {
            cs.close();
        }
            pdf.save(outputPdf.toFile());
        } finally {
            pdf.close();
        }
        return outputPdf;
    }

    /**
     * Fills a width × height slot whose bottom-left is (x, y). With template.showLogo off it
     * prints the trade name, or the company name when the trade name is blank. Otherwise it draws
     * the logo file if it exists and decodes, else a red placeholder. A null template counts as
     * showing the logo.
     */
    private static void drawLogo(PDDocument pdf,
                                 PDPageContentStream cs,
                                 Company company,
                                 RideTemplate template,
                                 float x,
                                 float y,
                                 float width,
                                 float height) throws Exception
    {
        if (template != null && !template.showLogo) {
            drawText(cs, PDType1Font.HELVETICA_BOLD, 14f, x + 8, y + height / 2f, blank(company.tradeName) ? company.name : company.tradeName);
            return;
        }
        String logoPath = company.logoPath;
        if (!blank(logoPath) && Files.isRegularFile(Paths.get(logoPath))) {
            // ImageIO.read returns null for a file it cannot decode, which falls through to the
            // placeholder rather than failing.
            BufferedImage image = ImageIO.read(new File(logoPath));
            if (image != null) {
                PDPixelMap pixelMap = new PDPixelMap(pdf, image);
                // The smaller ratio fits the whole image while keeping its aspect. A 500×500 logo
                // in the 275×82 slot scales by min(0.55, 0.164) = 0.164 to 82×82, left-aligned; a
                // 1100×328 logo scales by 0.25 to fill the slot exactly.
                float scale = Math.min(width / image.getWidth(), height / image.getHeight());
                float w = image.getWidth() * scale;
                float h = image.getHeight() * scale;
                // Only the vertical leftover is split to centre the image; horizontally it stays
                // at x.
                cs.drawXObject(pixelMap, x, y + (height - h) / 2f, w, h);
                return;
            }
        }
        cs.setNonStrokingColor(Color.RED);
        drawText(cs, PDType1Font.HELVETICA_BOLD, 21f, x + 16, y + height / 2f, "NO TIENE LOGO");
        // The fill colour is reset so every later text and barcode bar draws in black.
        cs.setNonStrokingColor(Color.BLACK);
    }

    private static void drawTotalRow(PDPageContentStream cs,
                                     float x,
                                     float width,
                                     float y,
                                     String label,
                                     String value,
                                     boolean bold) throws Exception
    {
        drawText(cs, bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, bold ? 6.5f : 5.8f, x + 5, y, label);
        // The value is right-aligned in a 65-point slot ending 5 points inside the box.
        // drawRightText adds a further 3-point pad, so the digits end 8 points from the right
        // edge.
        drawRightText(cs, bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, bold ? 6.5f : 5.8f, x + width - 70, y, 65, value);
    }

    private static String taxTypeLabel(String value)
    {
        // Any value other than IVA, including null, is labelled as income tax.
        return "IVA".equalsIgnoreCase(value) ? "IVA" : "Impuesto a la Renta";
    }

    private static String documentTypeLabel(String code)
    {
        // The code is trimmed before matching, but the fallback label shows it untrimmed; a null
        // code yields "DOCUMENTO " with nothing after it.
        return switch (nullToEmpty(code).trim()) {
            case "01" -> "FACTURA";
            case "04" -> "NOTA CRÉDITO";
            case "05" -> "NOTA DÉBITO";
            case "03" -> "LIQ. COMPRA";
            default -> "DOCUMENTO " + nullToEmpty(code);
        };
    }

    private static String formatMonthYear(LocalDate date)
    {
        // A null date prints as an empty string rather than failing; for example 2024-03-15
        // becomes "03/2024".
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("MM/yyyy"));
    }

    private static String formatDate(LocalDate date)
    {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Strokes the outline only, with (x, y) as the bottom-left corner.
     */
    private static void drawRect(PDPageContentStream cs, float x, float y, float w, float h) throws Exception
    {
        cs.addRect(x, y, w, h);
        cs.stroke();
    }

    /**
     * (x, y) is the baseline start of the text. Each call opens and closes its own text object, so
     * calls can be mixed freely with line and rectangle drawing.
     */
    private static void drawText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, String text) throws Exception
    {
        cs.beginText();
        cs.setFont(font, size);
        cs.moveTextPositionByAmount(x, y);
        cs.drawString(safe(text));
        cs.endText();
    }

    private static void drawCenteredText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, float width, String text) throws Exception
    {
        String safe = safe(text);
        // Type 1 metrics are in thousandths of an em, so dividing by 1000 and multiplying by the
        // size gives points: 500 units at 10 points is 5 points wide.
        float textWidth = font.getStringWidth(safe) / 1000f * size;
        // Text wider than the slot is not shrunk; the offset is clamped at 0, so it starts at x
        // and spills past the right side.
        drawText(cs, font, size, x + Math.max(0, (width - textWidth) / 2f), y, safe);
    }

    private static void drawRightText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, float width, String text) throws Exception
    {
        String safe = safe(text);
        float textWidth = font.getStringWidth(safe) / 1000f * size;
        // The text ends 3 points before the slot's right edge; if it is wider than that, it starts
        // at x instead.
        drawText(cs, font, size, x + Math.max(0, width - textWidth - 3), y, safe);
    }

    private static void drawLine(PDPageContentStream cs, float x1, float y1, float x2, float y2) throws Exception
    {
        cs.drawLine(x1, y1, x2, y2);
    }

    /**
     * Breaks text on runs of whitespace and draws as many lines as needed, moving down by leading
     * each time; nothing limits the number of lines. Blank or null text draws nothing.
     */
    private static void drawWrappedText(PDPageContentStream cs,
                                        PDType1Font font,
                                        float size,
                                        float x,
                                        float y,
                                        float width,
                                        float leading,
                                        String text) throws Exception
    {
        String[] words = safe(text).split("\\s+");
        String line = "";
        float cy = y;
        for (String word : words) {
            String next = line.isEmpty() ? word : line + " " + word;
            // A word is pushed to a new line only when the current line already holds text, so a
            // single word wider than the column is drawn whole on its own line.
            if (font.getStringWidth(next) / 1000f * size > width && !line.isEmpty()) {
                drawText(cs, font, size, x, cy, line);
                line = word;
                cy -= leading;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) {
            drawText(cs, font, size, x, cy, line);
        }
    }

    private static void drawCellText(PDPageContentStream cs,
                                     PDType1Font font,
                                     float size,
                                     float x,
                                     float y,
                                     float width,
                                     String text) throws Exception
    {
        String safe = safe(text);
        float textWidth = font.getStringWidth(safe) / 1000f * size;
        if (textWidth <= width - 4) {
            drawCenteredText(cs, font, size, x, y, width, safe);
            return;
        }
        String[] parts = safe.split(" ");
        String first = "";
        String second = "";
        // Every word is tried against the first line in turn, so a short later word can still join
        // the first line after a longer one has moved to the second. The second line is never
        // measured or wrapped again.
        for (String part : parts) {
            String tentative = first.isBlank() ? part : first + " " + part;
            if (font.getStringWidth(tentative) / 1000f * size <= width - 4) {
                first = tentative;
            } else {
                second = second.isBlank() ? part : second + " " + part;
            }
        }
        drawCenteredText(cs, font, size, x, y + 4, width, first);
        if (!second.isBlank()) {
            drawCenteredText(cs, font, size, x, y - 4, width, second);
        }
    }

    private static String firstNonBlank(String first, String second)
    {
        // A first value that is only whitespace counts as blank, so the second value is used
        // instead.
        return !blank(first) ? first : second;
    }

    private static boolean blank(String value)
    {
        return value == null || value.isBlank();
    }

    private static String safe(String value)
    {
        // Line breaks become spaces, and these punctuation marks become ASCII forms, so each
        // string draws on one line with the Type 1 fonts.
        return nullToEmpty(value)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace("…", "...")
                .replace("–", "-")
                .replace("—", "-");
    }

    private static String digits(String value)
    {
        // Removes every non-digit, for example "12-34 5" becomes "12345"; null gives an empty
        // string.
        return nullToEmpty(value).replaceAll("\\D", "");
    }

    private static String money(double value)
    {
        // Locale.US fixes the dot as decimal separator, with no grouping: 1234.5 prints as
        // "1234.50".
        return String.format(Locale.US, "%.2f", value);
    }

    private static String truncate(String value, int max)
    {
        String safe = value == null ? "" : value;
        // Results are at most max characters for max of 3 or more: truncate("ABCDEFGHIJ", 8) keeps
        // 5 characters plus "...", giving "ABCDE...". Below 3 the result is just "...".
        return safe.length() <= max ? safe : safe.substring(0, Math.max(0, max - 3)) + "...";
    }

    private static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }

    // Code 39 bar/space patterns: n = narrow, w = wide
    private static final Map<Character, String> digitPatterns = Map.ofEntries(
            Map.entry('0', "nnnwwnwnn"),
            Map.entry('1', "wnnwnnnnw"),
            Map.entry('2', "nnwwnnnnw"),
            Map.entry('3', "wnwwnnnnn"),
            Map.entry('4', "nnnwwnnnw"),
            Map.entry('5', "wnnwwnnnn"),
            Map.entry('6', "nnwwwnnnn"),
            Map.entry('7', "nnnwnnwnw"),
            Map.entry('8', "wnnwnnwnn"),
            Map.entry('9', "nnwwnnwnn"),
            Map.entry('*', "nwnnwnwnn")
    );

    /**
     * Keeps only the digits of value, framed by '*' on both sides, which are the only keys the
     * table holds, so each lookup finds a pattern. Each pattern has nine elements that alternate
     * bar and space, starting with a bar. A wide element is 2.5 units and a narrow one 1 unit,
     * with a 1-unit space after each character.
     */
    private static void drawBarcode(PDPageContentStream cs, String value, float x, float y, float width, float height) throws Exception
    {
        String pattern = nullToEmpty(value).replaceAll("[^0-9]", "");
        if (pattern.isBlank()) {
            pattern = "0";
        }
        String text = "*" + pattern + "*";
        // The total width in units is summed first so the bars exactly fill width. The 13-zero
        // placeholder gives 15 characters of 13.5 + 1 = 14.5 units each, 217.5 units in all; over
        // 245 points one unit is about 1.13 points.
        double modules = 0;
        for (char c : text.toCharArray()) {
            for (char p : digitPatterns.get(c).toCharArray()) {
                modules += p == 'w' ? 2.5 : 1.0;
            }
            modules += 1.0;
        }
        float unit = (float) (width / modules);
        float cx = x;
        cs.setNonStrokingColor(Color.BLACK);
        for (char c : text.toCharArray()) {
            String p = digitPatterns.get(c);
            boolean bar = true;
            for (char element : p.toCharArray()) {
                float elementWidth = unit * (element == 'w' ? 2.5f : 1f);
                if (bar) {
                    cs.fillRect(cx, y, elementWidth, height);
                }
                cx += elementWidth;
                // Flipping after every element draws elements 1, 3, 5, 7 and 9 as filled bars; the
                // spaces only move cx.
                bar = !bar;
            }
            cx += unit;
        }
        // The digits print centred 6 points below the bars, without the framing asterisks.
        drawCenteredText(cs, PDType1Font.HELVETICA, 4.1f, x, y - 6f, width, pattern);
    }

    private static String environmentLabel(String value)
    {
        // Any value containing "PROD" in any case counts as production; null or anything else
        // prints as the test environment.
        return value != null && value.toUpperCase(Locale.ROOT).contains("PROD") ? "PRODUCCIÓN" : "PRUEBAS";
    }
}
