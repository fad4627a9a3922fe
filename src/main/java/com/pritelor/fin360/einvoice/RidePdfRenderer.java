/*
 * Renders a RIDE PDF for an electronic invoice, credit note or debit note with PDFBox, and returns
 * the path it saved to. renderRide picks one of five page builders from the template: free visual
 * layout, thermal ticket, compact A4, note A4 or classic invoice A4. Each builder opens a one-page
 * PDDocument and draws everything through shared primitives such as drawText, drawRect,
 * drawWrappedText and drawBarcode, then closes the content stream before saving. The A4 builders
 * share drawTotalsSection for the tax summary. Coordinates are PDF points with the origin at the
 * bottom-left, so each layout counts y downward from a top value. The only state shared between
 * helpers is the content stream's current stroke and fill colour, which some helpers change and
 * then reset to black.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

public final class RidePdfRenderer {
  /**
   * A4 width in points (1/72 inch); the right-hand totals column widths are derived from it by
   * subtracting the margin and the left block.
   */
  private static final float PAGE_WIDTH = 595f;
  private static final float PAGE_HEIGHT = 842f;
  /**
   * Left margin in points used by every A4 layout; the A4 tables are 547pt wide, which is
   * PAGE_WIDTH minus this margin on both sides.
   */
  private static final float MARGIN = 24f;
  /**
   * Nine-element width patterns for the digits and the '*' delimiter. drawBarcode reads each
   * pattern as alternating bar, space, bar and so on, starting with a bar, where 'w' is wide and
   * any other letter is narrow. Only digits and '*' are keys, so drawBarcode removes every other
   * character before the lookup.
   */
  private static final Map<Character, String> CODE39_PATTERNS = Map.ofEntries(
      Map.entry('0', "nnnwwnwnn"), Map.entry('1', "wnnwnnnnw"),
      Map.entry('2', "nnwwnnnnw"), Map.entry('3', "wnwwnnnnn"),
      Map.entry('4', "nnnwwnnnw"), Map.entry('5', "wnnwwnnnn"),
      Map.entry('6', "nnwwwnnnn"), Map.entry('7', "nnnwnnwnw"),
      Map.entry('8', "wnnwnnwnn"), Map.entry('9', "nnwwnnwnn"),
      Map.entry('*', "nwnnwnwnn"));

  private RidePdfRenderer() {}

  /**
   * Overloads pass null for the establishment and template. With a null template, the logo, trade
   * name, customer contact, additional fields and payment block are all shown, and the stroke
   * colour defaults to black.
   */
  public static Path renderRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Path output) throws Exception { return renderRide(inv, company, cfg, null, null, output); }
  public static Path renderRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, Path output) throws Exception { return renderRide(inv, company, cfg, establishment, null, output); }
  /**
   * The layout is chosen in order: a non-blank visualLayout wins first; then a paperType starting
   * with "TERMICA" (case-sensitive) gives the thermal ticket; then any layout other than
   * CLASICO_SRI (case-insensitive) gives the compact page. Only after that do credit and debit
   * notes get the note page, and everything else gets the classic invoice. A note with a thermal
   * or compact template is therefore drawn by those layouts, and a null template always reaches
   * the note or classic page.
   */
  public static Path renderRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, Path output) throws Exception {
    if (template != null && !blank(template.visualLayout)) return renderVisualLayoutRide(inv, company, cfg, establishment, template, output);
    if (template != null && template.paperType != null && template.paperType.startsWith("TERMICA")) return renderThermalRide(inv, company, cfg, establishment, template, output);
    if (template != null && template.layout != null && !"CLASICO_SRI".equalsIgnoreCase(template.layout)) return renderCompactRide(inv, company, cfg, establishment, template, output);
    if (inv.isCreditNote() || inv.isDebitNote()) return renderNoteRide(inv, company, cfg, establishment, template, output);
    // Creates the target folder, and any missing parents, before the document is written.
    Files.createDirectories(output.getParent());
    PDDocument doc = new PDDocument();
    // The inner finally closes the content stream before doc.save, so its drawing operators are
    // written into the page. The outer finally releases the document even when drawing or saving
    // throws.
    try {
    PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    try {
      // An invalid or blank primaryColor falls back to black through parseColor; this colour is
      // used for every stroked border and line on the page.
      Color primary = parseColor(template == null ? null : template.primaryColor, Color.BLACK);
      cs.setStrokingColor(primary);
      cs.setLineWidth(0.8f);
      // Baseline reference for the header. The authorization box drawn next reaches 38pt above it
      // (sy + sh = headerTop - 187 + 225), which is why some header text sits at headerTop + 23.
      float headerTop = 774f;
      // The logo box is 260x80pt; its bottom is 42pt below headerTop, so it spans from headerTop -
      // 42 up to headerTop + 38, level with the top of the authorization box.
      drawLogo(doc, cs, company, establishment, template, MARGIN, headerTop - 42f, 260f, 80f);

      if (template != null && !blank(template.fixedHeaderText)) drawWrappedText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN, headerTop - 54f, 250f, 9f, template.fixedHeaderText);

      // Authorization box on the right: x 300 to 570, bottom at 587, top at 812. The labels are at
      // sx + 12 and the values at sx + 148.
      float sx = 300f, sy = headerTop - 187f, sw = 270f, sh = 225f;
      drawRect(cs, sx, sy, sw, sh);
      // digits strips everything but 0-9 from the configured RUC, so separators typed in the
      // configuration do not appear on the page.
      drawText(cs, PDType1Font.HELVETICA_BOLD, 11, sx + 12, headerTop + 23f, "R.U.C.:     " + digits(cfg.issuerRuc));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 10, sx + 12, headerTop - 2f, inv.displayType());
      drawText(cs, PDType1Font.HELVETICA, 7.5f, sx + 12, headerTop - 22f, "No.      " + inv.documentNumber());
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7.5f, sx + 12, headerTop - 44f, "NÚMERO DE AUTORIZACIÓN");
      // A blank access key prints "PENDIENTE" instead of an empty line; the same rule is used for
      // the authorization date below.
      drawText(cs, PDType1Font.HELVETICA, 6.2f, sx + 12, headerTop - 60f, blank(inv.accessKey) ? "PENDIENTE" : inv.accessKey);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, sx + 12, headerTop - 82f, "FECHA Y HORA DE AUTORIZACIÓN:");
      drawText(cs, PDType1Font.HELVETICA, 7, sx + 148, headerTop - 82f, blank(inv.authorizationDate) ? "PENDIENTE" : inv.authorizationDate);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, sx + 12, headerTop - 101f, "AMBIENTE:");
      drawText(cs, PDType1Font.HELVETICA, 7, sx + 148, headerTop - 101f, environmentName(inv.environment));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, sx + 12, headerTop - 120f, "EMISIÓN:");
      drawText(cs, PDType1Font.HELVETICA, 7, sx + 148, headerTop - 120f, "NORMAL");
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, sx + 12, headerTop - 139f, "CLAVE DE ACCESO");
      // The barcode fills the box width minus 14pt on each side and sits 16pt above the box
      // bottom; its digit caption is drawn 6pt under the bars.
      drawBarcode(cs, blank(inv.accessKey) ? "0000000000000" : inv.accessKey, sx + 14, sy + 16, sw - 28, 27f);

      // Issuer box on the left, 260x130pt with its bottom 272pt below headerTop. cy walks down
      // from 18pt under its top edge.
      float ex = MARGIN, ey = headerTop - 272f, ew = 260f, eh = 130f;
      drawRect(cs, ex, ey, ew, eh);
      float cy = ey + eh - 18f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 8.4f, ex + 10, cy, nvl(company.name));
      cy -= 18f;
      // An establishment's commercial name, when set, replaces the company trade name on this
      // page.
      String tradeName = establishment != null && !blank(establishment.commercialName) ? establishment.commercialName : company.tradeName;
      // cy moves down only when a trade name is actually drawn, so without one the address rows
      // move up one step.
      if (template == null || template.showTradeName) {
        if (!blank(tradeName)) { drawText(cs, PDType1Font.HELVETICA, 7.5f, ex + 10, cy, nvl(tradeName)); cy -= 18f; }
      }
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, ex + 10, cy, "Dirección Matriz:");
      // The matrix address prefers the SRI configuration over the company record. It wraps within
      // ew - 95 = 165pt at 10pt leading, and cy then drops 28pt, leaving room for about three
      // lines before the next label.
      drawWrappedText(cs, PDType1Font.HELVETICA, 6.8f, ex + 85, cy, ew - 95f, 10f, nvl(firstNonBlank(cfg.matrixAddress, company.matrixAddress)));
      cy -= 28f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, ex + 10, cy, "Dirección Sucursal:");
      drawWrappedText(cs, PDType1Font.HELVETICA, 6.8f, ex + 85, cy, ew - 95f, 10f, nvl(cfg.establishmentAddress));
      // Muestra un guion cuando no hay número de contribuyente especial configurado.
      cy -= 24f;
      drawText(cs, PDType1Font.HELVETICA, 6.8f, ex + 10, cy, "Contribuyente Especial");
      drawText(cs, PDType1Font.HELVETICA, 6.8f, ex + 120, cy, blank(cfg.specialContributor) ? "-" : cfg.specialContributor);
      cy -= 18f;
      drawText(cs, PDType1Font.HELVETICA, 6.8f, ex + 10, cy, "OBLIGADO A LLEVAR CONTABILIDAD");
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, ex + 205, cy, nvl(cfg.accountingObliged));

      // Customer box spanning the full 547pt table width, 65pt under the issuer box's lower edge.
      float mx = MARGIN, my = headerTop - 337f, mw = 547f, mh = 54f;
      drawRect(cs, mx, my, mw, mh);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, mx + 5, my + mh - 14f, "Razón Social / Nombres y Apellidos:");
      drawText(cs, PDType1Font.HELVETICA, 7, mx + 190, my + mh - 14f, nvl(inv.customerName));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, mx + 5, my + mh - 29f, "Identificación:");
      drawText(cs, PDType1Font.HELVETICA, 7, mx + 72, my + mh - 29f, nvl(inv.customerTaxId));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, mx + 250, my + mh - 29f, "Fecha:");
      drawText(cs, PDType1Font.HELVETICA, 7, mx + 285, my + mh - 29f, inv.issueDate == null ? "" : inv.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.8f, mx + 5, my + mh - 44f, "Dirección:");
      // The customer address wraps at 9pt leading inside a 450pt width; the box is 54pt high, so
      // long addresses can run past its bottom.
      drawWrappedText(cs, PDType1Font.HELVETICA, 6.8f, mx + 72, my + mh - 44f, 450f, 9f, nvl(inv.customerAddress));

      float tx = MARGIN, ty = my - 6f;
      // The column widths add up to 520pt while the table is 547pt wide, so the last column takes
      // the remaining 82pt. The boundaries fall at 55, 93, 135, 300, 355, 410 and 465, and each
      // value is drawn 3pt to the right of its boundary, for example tx + 58 for column two.
      float[] cols = {55f, 38f, 42f, 165f, 55f, 55f, 55f, 55f};
      String[] headers = {"Cod. Principal", "Cod. Aux.", "Cantidad", "Descripción", "P.Unit.", "Descuento", "IVA %", "Total"};
      float headerH = 30f;
      drawRect(cs, tx, ty - headerH, mw, headerH);
      float x = tx;
      for (int i = 0; i < cols.length; i++) {
        // The first column has no left separator because the outer rectangle already draws that
        // edge.
        if (i > 0) drawLine(cs, x, ty - headerH, x, ty);
        drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.5f, x, ty - 18f, cols[i], headers[i]);
        x += cols[i];
      }
      float rowH = 27f;
      float ry = ty - headerH;
      // At most seven item rows fit on the page; any further lines are only counted in the italic
      // note below the table.
      int maxLines = Math.min(inv.lines.size(), 7);
      for (int i = 0; i < maxLines; i++) {
        ElectronicInvoiceLine line = inv.lines.get(i);
        drawRect(cs, tx, ry - rowH, mw, rowH);
        float cx = tx;
        // The inner separators are recomputed per row by accumulating the widths of the preceding
        // columns, which gives the same boundaries as the header loop.
        for (int colIndex = 1; colIndex < cols.length; colIndex++) { cx += cols[colIndex - 1]; drawLine(cs, cx, ry - rowH, cx, ry); }
        drawText(cs, PDType1Font.HELVETICA, 5.6f, tx + 3, ry - 16f, truncate(line.code, 14));
        drawText(cs, PDType1Font.HELVETICA, 5.6f, tx + 58, ry - 16f, truncate(line.auxiliaryCode, 9));
        // The quantity is shown with four decimals here, while the unit price, discount and total
        // go through money with two.
        drawText(cs, PDType1Font.HELVETICA, 5.6f, tx + 96, ry - 16f, formatFourDecimals(line.quantity));
        // The description is cut to 65 characters before wrapping at 8pt leading, starting 10pt
        // under the row top, so it stays within the 27pt row.
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 138, ry - 10f, 158f, 8f, truncate(line.description, 65));
        // Right-aligned values leave 3pt of padding; for example, the unit price column spans tx +
        // 303 to tx + 353.
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 303, ry - 16f, 50f, money(line.unitPrice));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 358, ry - 16f, 50f, money(line.discount));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 413, ry - 16f, 50f, formatTwoDecimals(line.ivaRate));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 468, ry - 16f, 52f, money(line.total()));
        ry -= rowH;
      }
      // ry drops an extra 16pt only when the overflow note is drawn, so the blocks below start
      // right under the table otherwise.
      if (inv.lines.size() > maxLines) {
        drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 6, tx + 4, ry - 12f, "... " + (inv.lines.size() - maxLines) + " líneas adicionales");
        ry -= 16f;
      }

      // Lower section geometry: the info box is 350pt wide at the margin, and the totals column
      // starts at 24 + 350 + 10 = 384 with a width of 595 - 24 - 384 = 187pt.
      float by = ry - 4f;
      float leftW = 350f;
      float rightX = MARGIN + leftW + 10f;
      float rightW = PAGE_WIDTH - MARGIN - rightX;
      float infoH = 96f;
      drawRect(cs, MARGIN, by - infoH, leftW, infoH);
      drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN, by - 12f, leftW, "Información Adicional");
      drawLine(cs, MARGIN, by - 18f, MARGIN + leftW, by - 18f);
      float iy = by - 31f;
      // Each entry is a label and value pair, collected in the order RIMPE, retention agent, fixed
      // body text, note, customer contact, then additional fields.
      List<String[]> info = new ArrayList<>();
      // A RIMPE company with no type configured prints "SI" as the value.
      if (company.rimpe) info.add(new String[]{"RIMPE", blank(company.rimpeType) ? "SI" : company.rimpeType});
      if (company.retentionAgent) info.add(new String[]{"AGENTE RETENCION", blank(company.retentionAgentResolution) ? "SI" : "Resolución " + company.retentionAgentResolution});
      // The template's fixed body text is listed as an ordinary info row, not as a separate block.
      if (template != null && !blank(template.fixedBodyText)) info.add(new String[]{"INFORMACION", template.fixedBodyText});
      if (!blank(inv.note)) info.add(new String[]{"COMENTARIOS", inv.note});
      if (template == null || template.showCustomerContact) {
        if (!blank(inv.customerEmail)) info.add(new String[]{"EMAIL CLIENTE", inv.customerEmail});
        if (!blank(inv.customerPhone)) info.add(new String[]{"TELÉFONO CLIENTE", inv.customerPhone});
      }
      if (template == null || template.showAdditionalFields) {
        if (inv.additionalFields != null) {
          for (AdditionalFieldValue field : inv.additionalFields) {
            // Additional fields are skipped when null, not flagged for the RIDE, internal only, or
            // missing a name or value; the same filter is repeated in every other layout.
            if (field == null || !field.showOnRide || field.internalOnly || blank(field.name) || blank(field.value)) continue;
            info.add(new String[]{field.name, field.value});
          }
        }
      }
      int infoCount = 0;
      for (String[] row : info) {
        // The check runs before drawing, so at most six rows appear. At 12pt steps from by - 31
        // the sixth row sits at by - 91, just inside the 96pt box, and the remaining rows are
        // dropped.
        if (infoCount++ >= 6) break;
        // Labels are upper-cased and, together with the colon, cut to 22 characters; values wrap
        // within leftW - 96 = 254pt.
        drawText(cs, PDType1Font.HELVETICA_BOLD, 5.6f, MARGIN + 4, iy, truncate(row[0].toUpperCase() + ":", 22));
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.6f, MARGIN + 90, iy, leftW - 96, 8, row[1]);
        iy -= 12f;
      }
      // The placeholder is drawn only when nothing was collected, not when rows exist but are cut
      // off.
      if (info.isEmpty()) drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.6f, MARGIN + 4, iy, "Sin información adicional");

      // The totals box shares its top edge with the info box and is 150pt high, so it extends past
      // the 96pt info box alongside the payment block.
      drawTotalsSection(cs, inv, rightX, by, rightW, 150f);

      // The payment block starts 8pt below the info box whether or not it is drawn, so hiding it
      // leaves its space empty.
      float payY = by - infoH - 8f;
      float payH = 44f;
      if (template == null || template.showPaymentBlock) {
        drawRect(cs, MARGIN, payY - payH, leftW, payH);
        drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN, payY - 12f, leftW, "Forma de pago / crédito");
        drawLine(cs, MARGIN, payY - 18f, MARGIN + leftW, payY - 18f);
        drawText(cs, PDType1Font.HELVETICA, 6f, MARGIN + 5f, payY - 31f, paymentName(inv.paymentMethod));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 6f, MARGIN + 235f, payY - 31f, 55f, money(inv.total()));
        // Negative term days are printed as 0.
        drawText(cs, PDType1Font.HELVETICA, 6f, MARGIN + 295f, payY - 31f, "Plazo: " + Math.max(0, inv.paymentTermDays) + " " + nvl(inv.paymentTermUnit));
      }
      if (inv.isCreditNote() || inv.isDebitNote()) {
        drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN, payY - payH - 18f, "Documento sustento: " + nvl(inv.supportDocumentNumber) + " · " + (inv.supportIssueDate == null ? "" : inv.supportIssueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) + " · Motivo: " + nvl(inv.reason));
      }

      // The footer joins the fixed footer text, then the template footer or a built-in default,
      // then the environment name. It is cut to 150 characters and drawn 18pt above the page
      // bottom.
      String footer = (template != null && !blank(template.fixedFooterText) ? template.fixedFooterText + " · " : "") + (template != null && !blank(template.footerText) ? template.footerText : "RIDE generado por ACME ERP") + " · Ambiente " + environmentName(inv.environment);
      drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.5f, MARGIN, 18f, truncate(footer, 150));
    } finally { cs.close(); }
    doc.save(output.toFile());
    } finally { doc.close(); }
    return output;
  }

  /**
   * Draws credit and debit notes on A4. The header is like the classic page but taller, followed
   * by a customer box that also names the modified document, and then either the item table for
   * credit notes or the reason table for debit notes. Both tables finish with the additional-info
   * and totals blocks.
   */
  private static Path renderNoteRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, Path output) throws Exception {
    Files.createDirectories(output.getParent());
    PDDocument doc = new PDDocument();
    try {
    PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    try {
      cs.setStrokingColor(parseColor(template == null ? null : template.primaryColor, Color.BLACK));
      cs.setLineWidth(0.8f);
      // Reference baseline for the note header; the authorization box reaches 49pt above it (top -
      // 243 + 292).
      float top = 768f;
      drawLogo(doc, cs, company, establishment, template, MARGIN, top - 41f, 255f, 82f);
      if (template != null && !blank(template.fixedHeaderText)) drawWrappedText(cs, PDType1Font.HELVETICA_BOLD, 6.2f, MARGIN, top - 51f, 250f, 8f, template.fixedHeaderText);

      // Authorization box 279pt wide and 292pt high, with values in a second column at sx + 152.
      float sx = 292f, sy = top - 243f, sw = 279f, sh = 292f;
      drawRect(cs, sx, sy, sw, sh);
      // The RUC falls back to the company tax id when the SRI configuration has none.
      drawText(cs, PDType1Font.HELVETICA_BOLD, 11, sx + 11, top + 31f, "R.U.C.:     " + digits(firstNonBlank(cfg.issuerRuc, company.taxId)));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 10.5f, sx + 11, top + 5f, inv.displayType());
      drawText(cs, PDType1Font.HELVETICA, 7.2f, sx + 11, top - 17f, "No.      " + inv.documentNumber());
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7.3f, sx + 11, top - 42f, "NÚMERO DE AUTORIZACIÓN");
      // drawWrappedText only breaks at whitespace, so an access key without spaces is drawn as a
      // single line.
      drawWrappedText(cs, PDType1Font.HELVETICA, 6f, sx + 11, top - 58f, sw - 22f, 8f, blank(inv.accessKey) ? "PENDIENTE" : inv.accessKey);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, sx + 11, top - 86f, "FECHA Y HORA DE");
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, sx + 11, top - 96f, "AUTORIZACIÓN:");
      // Long authorization timestamps are cut to 28 characters to stay inside the box.
      drawText(cs, PDType1Font.HELVETICA, 7f, sx + 152, top - 96f, blank(inv.authorizationDate) ? "PENDIENTE" : truncate(inv.authorizationDate, 28));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, sx + 11, top - 122f, "AMBIENTE:");
      drawText(cs, PDType1Font.HELVETICA, 7f, sx + 152, top - 122f, environmentName(inv.environment));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, sx + 11, top - 145f, "EMISIÓN:");
      drawText(cs, PDType1Font.HELVETICA, 7f, sx + 152, top - 145f, "NORMAL");
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, sx + 11, top - 177f, "CLAVE DE ACCESO");
      // The barcode sits 28pt above the box bottom and is 31pt tall, leaving room for the digit
      // caption under it.
      drawBarcode(cs, blank(inv.accessKey) ? "0000000000000" : inv.accessKey, sx + 13, sy + 28, sw - 26, 31f);

      // Issuer box 255x190pt, bottom-aligned with the authorization box; ly walks down from 18pt
      // under its top.
      float ex = MARGIN, ey = top - 243f, ew = 255f, eh = 190f;
      drawRect(cs, ex, ey, ew, eh);
      float ly = ey + eh - 18f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 8.2f, ex + 10, ly, truncate(nvl(company.name), 47));
      ly -= 20f;
      // As on the classic page, an establishment commercial name overrides the company trade name.
      String tradeName = establishment != null && !blank(establishment.commercialName) ? establishment.commercialName : company.tradeName;
      if (template == null || template.showTradeName) {
        if (!blank(tradeName)) { drawText(cs, PDType1Font.HELVETICA, 7.2f, ex + 10, ly, truncate(tradeName, 48)); ly -= 21f; }
      }
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.6f, ex + 10, ly, "Dirección Matriz:");
      // firstNonBlank can return null when both sources are missing; drawWrappedText passes it
      // through safe, so nothing is drawn in that case.
      drawWrappedText(cs, PDType1Font.HELVETICA, 6.5f, ex + 78, ly, ew - 88, 9f, firstNonBlank(cfg.matrixAddress, company.matrixAddress));
      ly -= 31f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.6f, ex + 10, ly, "Dirección Sucursal:");
      // The branch address prefers the SRI configuration and falls back to the establishment's own
      // address.
      drawWrappedText(cs, PDType1Font.HELVETICA, 6.5f, ex + 78, ly, ew - 88, 9f, firstNonBlank(cfg.establishmentAddress, establishment == null ? "" : establishment.address));
      ly -= 31f;
      // Unlike the classic page, the special-contributor row is left out entirely when it is not
      // configured, and the rows below move up 18pt.
      if (!blank(cfg.specialContributor)) {
        drawText(cs, PDType1Font.HELVETICA, 6.5f, ex + 10, ly, "Contribuyente Especial Nro");
        drawText(cs, PDType1Font.HELVETICA, 6.5f, ex + 145, ly, cfg.specialContributor);
        ly -= 18f;
      }
      drawText(cs, PDType1Font.HELVETICA, 6.5f, ex + 10, ly, "OBLIGADO A LLEVAR CONTABILIDAD");
      // The accounting flag prefers the SRI configuration and falls back to the company value.
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, ex + 205, ly, nvl(firstNonBlank(cfg.accountingObliged, company.accountingObliged)));
      ly -= 17f;
      // The retention agent line prints "SI" when no resolution number is recorded.
      if (company.retentionAgent) {
        drawText(cs, PDType1Font.HELVETICA, 6.2f, ex + 10, ly, "Agente Retención Resolución No.:");
        drawText(cs, PDType1Font.HELVETICA, 6.2f, ex + 175, ly, blank(company.retentionAgentResolution) ? "SI" : company.retentionAgentResolution);
      }

      // Customer box 112pt high whose bottom is 371pt below top; the item table starts 9pt under
      // it.
      float cx = MARGIN, cy = top - 371f, cw = 547f, ch = 112f;
      drawRect(cs, cx, cy, cw, ch);
      float ry = cy + ch - 17f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Razón Social / Nombres y Apellidos:");
      drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 218, ry, truncate(inv.customerName, 62));
      ry -= 17f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Identificación:");
      drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 116, ry, nvl(inv.customerTaxId));
      ry -= 17f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Fecha Emisión:");
      drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 116, ry, formatDate(inv.issueDate));
      // A horizontal rule separates the customer details from the details of the modified
      // document.
      ry -= 8f;
      drawLine(cs, cx + 5, ry, cx + cw - 5, ry);
      ry -= 17f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Comprobante que se modifica:");
      // The modified document's code is turned into a readable type name, with unknown codes
      // printed as "DOCUMENTO" plus the raw code.
      drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 218, ry, documentTypeName(inv.supportDocumentCode) + ": " + nvl(inv.supportDocumentNumber));
      ry -= 17f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Fecha Emisión (Comprobante a modificar):");
      drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 218, ry, formatDate(inv.supportIssueDate));
      // Only credit notes show the modification reason here; a blank reason prints a fixed default
      // text.
      if (inv.isCreditNote()) {
        ry -= 17f;
        drawText(cs, PDType1Font.HELVETICA_BOLD, 6.7f, cx + 5, ry, "Razón de Modificación:");
        drawText(cs, PDType1Font.HELVETICA, 6.9f, cx + 218, ry, truncate(blank(inv.reason) ? "DEVOLUCIÓN / AJUSTE" : inv.reason, 62));
      }

      // Any document that reaches this method and is not a credit note is drawn with the
      // debit-note reason table.
      if (inv.isCreditNote()) drawCreditNoteItems(cs, inv, template, cy - 9f);
      else drawDebitNoteReasons(cs, inv, template, cy - 9f);

      // The note footer leaves out the environment name that the classic footer adds.
      String footer = (template != null && !blank(template.fixedFooterText) ? template.fixedFooterText + " · " : "") + (template != null && !blank(template.footerText) ? template.footerText : "RIDE generado por ACME ERP");
      drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.2f, MARGIN, 18f, truncate(footer, 150));
    } finally { cs.close(); }
    doc.save(output.toFile());
    } finally { doc.close(); }
    return output;
  }

  /**
   * Draws the credit-note item table from top downward and then the additional-info and totals
   * blocks directly beneath the last row.
   */
  private static void drawCreditNoteItems(PDPageContentStream cs, ElectronicInvoice inv, RideTemplate template, float top) throws Exception {
    float tx = MARGIN, ty = top, width = 547f, headerH = 28f;
    // These widths add up exactly to the 547pt table width, with boundaries at 42, 82, 122, 247,
    // 355, 420 and 485.
    float[] cols = {42f, 40f, 40f, 125f, 108f, 65f, 65f, 62f};
    String[] headers = {"Código", "Cod. Auxiliar", "Cantidad", "Descripción", "Detalle Adicional", "Descuento", "Precio Unitario", "Precio Total"};
    drawRect(cs, tx, ty - headerH, width, headerH);
    float x = tx;
    for (int i = 0; i < cols.length; i++) {
      if (i > 0) drawLine(cs, x, ty - headerH, x, ty);
      drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.1f, x, ty - 17f, cols[i], headers[i]);
      x += cols[i];
    }
    float rowH = 24f, rowY = ty - headerH;
    // At most five item rows are drawn; the rest are only counted in the overflow note.
    int max = Math.min(inv.lines.size(), 5);
    for (int i = 0; i < max; i++) {
      ElectronicInvoiceLine line = inv.lines.get(i);
      drawRect(cs, tx, rowY - rowH, width, rowH);
      float cx = tx;
      for (int colIndex = 1; colIndex < cols.length; colIndex++) { cx += cols[colIndex - 1]; drawLine(cs, cx, rowY - rowH, cx, rowY); }
      drawText(cs, PDType1Font.HELVETICA, 5.3f, tx + 3, rowY - 14f, truncate(line.code, 10));
      drawText(cs, PDType1Font.HELVETICA, 5.3f, tx + 45, rowY - 14f, truncate(line.auxiliaryCode, 9));
      // The quantity is right-aligned across the column from tx + 82 to tx + 122 with two
      // decimals.
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.3f, tx + 82, rowY - 14f, 40f, formatTwoDecimals(line.quantity));
      drawWrappedText(cs, PDType1Font.HELVETICA, 5.1f, tx + 124, rowY - 10f, 120f, 7f, truncate(line.description, 45));
      drawText(cs, PDType1Font.HELVETICA, 5.1f, tx + 249, rowY - 14f, "");
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.3f, tx + 357, rowY - 14f, 61f, money(line.discount));
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.3f, tx + 422, rowY - 14f, 61f, money(line.unitPrice));
      drawRightAlignedText(cs, PDType1Font.HELVETICA_BOLD, 5.3f, tx + 487, rowY - 14f, 57f, money(line.total()));
      rowY -= rowH;
    }
    // The overflow note and its extra 15pt appear only when lines were omitted.
    if (inv.lines.size() > max) { drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.4f, tx + 4, rowY - 11f, "... " + (inv.lines.size() - max) + " líneas adicionales en el XML autorizado"); rowY -= 15f; }

    // Below the table: info box 337pt wide, totals at x = 24 + 337 + 10 = 371 and 595 - 24 - 371 =
    // 200pt wide. Both are anchored 7pt under the last row.
    float bx = rowY - 7f;
    float leftW = 337f, rightX = MARGIN + leftW + 10f, rightW = PAGE_WIDTH - MARGIN - rightX;
    drawAdditionalInfo(cs, inv, MARGIN, bx, leftW, 76f, template);
    drawTotalsSection(cs, inv, rightX, bx, rightW, 150f);
  }

  /**
   * Draws the debit-note table with one row per line, showing the description as the reason and
   * the line base as the value. A payment block and the totals follow.
   */
  private static void drawDebitNoteReasons(PDPageContentStream cs, ElectronicInvoice inv, RideTemplate template, float top) throws Exception {
    // The reason column takes 408pt, and the value column takes the remaining 547 - 408 = 139pt.
    float tx = MARGIN, headerH = 26f, width = 547f, reasonW = 408f, valueW = width - reasonW;
    drawRect(cs, tx, top - headerH, width, headerH);
    drawLine(cs, tx + reasonW, top - headerH, tx + reasonW, top);
    drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.9f, tx, top - 16f, reasonW, "RAZÓN DE LA MODIFICACIÓN");
    drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.9f, tx + reasonW, top - 16f, valueW, "VALOR DE LA MODIFICACIÓN");
    float rowH = 22f, rowY = top - headerH;
    int max = Math.min(inv.lines.size(), 5);
    for (int i = 0; i < max; i++) {
      ElectronicInvoiceLine line = inv.lines.get(i);
      drawRect(cs, tx, rowY - rowH, width, rowH);
      drawLine(cs, tx + reasonW, rowY - rowH, tx + reasonW, rowY);
      drawWrappedText(cs, PDType1Font.HELVETICA, 5.6f, tx + 5, rowY - 9f, reasonW - 10f, 7f, truncate(line.description, 85));
      // The value shown is line.base(), right-aligned across the whole value column.
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.8f, tx + reasonW, rowY - 14f, valueW, money(line.base()));
      rowY -= rowH;
    }
    // Up to five reasons are drawn; the number of omitted ones is reported in italics.
    if (inv.lines.size() > max) { drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.4f, tx + 4, rowY - 11f, "... " + (inv.lines.size() - max) + " motivos adicionales en el XML autorizado"); rowY -= 15f; }

    float bx = rowY - 7f;
    float leftW = 337f, rightX = MARGIN + leftW + 10f, rightW = PAGE_WIDTH - MARGIN - rightX;
    drawAdditionalInfo(cs, inv, MARGIN, bx, leftW, 70f, template);
    // The payment block begins 77pt under bx, which leaves a 7pt gap under the 70pt info box.
    float payH = 49f, payY = bx - 77f;
    drawRect(cs, MARGIN, payY - payH, leftW, payH);
    drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, MARGIN, payY - 12f, leftW, "Forma de pago");
    drawLine(cs, MARGIN, payY - 18f, MARGIN + leftW, payY - 18f);
    drawText(cs, PDType1Font.HELVETICA, 5.6f, MARGIN + 5f, payY - 33f, truncate(paymentName(inv.paymentMethod), 52));
    drawRightAlignedText(cs, PDType1Font.HELVETICA_BOLD, 5.7f, MARGIN + 250f, payY - 33f, 80f, money(inv.total()));
    drawTotalsSection(cs, inv, rightX, bx, rightW, 150f);
  }

  /**
   * Fills a boxed list of label and value rows from the invoice and template. It shows at most
   * four rows, stopping earlier if the next row would fall within 8pt of the box bottom.
   */
  private static void drawAdditionalInfo(PDPageContentStream cs, ElectronicInvoice inv, float x, float top, float width, float height, RideTemplate template) throws Exception {
    drawRect(cs, x, top - height, width, height);
    drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.9f, x, top - 12f, width, "Información Adicional");
    drawLine(cs, x, top - 18f, x + width, top - 18f);
    float y = top - 30f;
    List<String[]> rows = new ArrayList<>();
    // Rows are collected in the order address, email, phone, note, fixed body text, then
    // additional fields; this order decides which ones survive the four-row limit.
    if (!blank(inv.customerAddress)) rows.add(new String[]{"Dirección", inv.customerAddress});
    if (!blank(inv.customerEmail)) rows.add(new String[]{"Email", inv.customerEmail});
    if (!blank(inv.customerPhone)) rows.add(new String[]{"Teléfono", inv.customerPhone});
    if (!blank(inv.note)) rows.add(new String[]{"Observación", inv.note});
    if (template != null && !blank(template.fixedBodyText)) rows.add(new String[]{"Información", template.fixedBodyText});
    if (inv.additionalFields != null) {
      for (AdditionalFieldValue field : inv.additionalFields) {
        if (field == null || !field.showOnRide || field.internalOnly || blank(field.name) || blank(field.value)) continue;
        rows.add(new String[]{field.name, field.value});
      }
    }
    int shown = 0;
    for (String[] row : rows) {
      // shown++ is evaluated first, so the fifth row breaks even when there is still vertical
      // room.
      if (shown++ >= 4 || y < top - height + 8f) break;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 5.2f, x + 5, y, truncate(row[0] + ":", 24));
      drawWrappedText(cs, PDType1Font.HELVETICA, 5.2f, x + 83, y, width - 88, 7f, truncate(row[1], 76));
      y -= 12f;
    }
    // The placeholder appears only when no rows were collected at all.
    if (rows.isEmpty()) drawText(cs, PDType1Font.HELVETICA_OBLIQUE, 5.2f, x + 5, y, "Sin información adicional");
  }

  /**
   * Draws the tax summary box. It first sorts every line base into one of four groups: non-object
   * (code "6"), exempt (code "7"), zero rate (rate near 0 or code "0"), or a per-rate bucket. It
   * then prints the subtotals, ICE, IVA per rate, IRBPNR, tip and grand total in 11pt steps,
   * without clipping to the box height.
   */
  private static void drawTotalsSection(PDPageContentStream cs, ElectronicInvoice inv, float x, float top, float width, float height) throws Exception {
    drawRect(cs, x, top - height, width, height);
    float y = top - 12f;
    // A TreeMap keeps the rate buckets in ascending order. For example, bases of 100 and 50 at
    // rate 12 and 30 at rate 0 give a row "SUBTOTAL 12.00%" of 150.00 and a row "SUBTOTAL 0%" of
    // 30.00.
    Map<Double, Double> bases = new TreeMap<>();
    double zeroRate = 0d, noObject = 0d, exempt = 0d;
    for (ElectronicInvoiceLine line : inv.lines) {
      String ivaCode = nvl(line.ivaSriCode).trim();
      // The codes are compared after trimming, so " 6" still counts as non-object.
      if ("6".equals(ivaCode)) { noObject += line.base(); continue; }
      if ("7".equals(ivaCode)) { exempt += line.base(); continue; }
      // A tolerance of 0.0001 treats floating-point near-zero rates as zero.
      if (Math.abs(line.ivaRate) < 0.0001 || "0".equals(ivaCode)) { zeroRate += line.base(); continue; }
      bases.merge(line.ivaRate, line.base(), Double::sum);
    }
    // Rates are keyed by their double value, so rates that print the same but differ slightly form
    // separate rows.
    for (var entry : bases.entrySet()) { drawLabelValue(cs, x, width, y, "SUBTOTAL " + formatTwoDecimals(entry.getKey()) + "%", money(entry.getValue())); y -= 11f; }
    drawLabelValue(cs, x, width, y, "SUBTOTAL 0%", money(zeroRate)); y -= 11f;
    drawLabelValue(cs, x, width, y, "SUBTOTAL NO OBJETO DE IVA", money(noObject)); y -= 11f;
    drawLabelValue(cs, x, width, y, "SUBTOTAL EXENTO DE IVA", money(exempt)); y -= 11f;
    drawLabelValue(cs, x, width, y, "SUBTOTAL SIN IMPUESTOS", money(inv.subtotal())); y -= 11f;
    drawLabelValue(cs, x, width, y, "ICE", money(inv.ice())); y -= 11f;
    // IVA per rate sums line.iva() over the lines whose rate is within 0.0001 of the bucket key,
    // excluding codes 6 and 7. Rates whose IVA adds up to 0.0001 or less get no row.
    for (var entry : bases.entrySet()) {
      double iva = inv.lines.stream()
          .filter(p -> Math.abs(p.ivaRate - entry.getKey()) < 0.0001 && !"6".equals(nvl(p.ivaSriCode)) && !"7".equals(nvl(p.ivaSriCode)))
          .mapToDouble(ElectronicInvoiceLine::iva).sum();
      if (iva > 0.0001) { drawLabelValue(cs, x, width, y, "IVA " + formatTwoDecimals(entry.getKey()) + "%", money(iva)); y -= 11f; }
    }
    // IRBPNR is always printed as 0.00.
    drawLabelValue(cs, x, width, y, "IRBPNR", money(0)); y -= 11f;
    // The tip row appears only when the tip is positive.
    if (inv.tip > 0.0001) { drawLabelValue(cs, x, width, y, "PROPINA", money(inv.tip)); y -= 11f; }
    drawBoldLabelValue(cs, x, width, y, "VALOR TOTAL", money(inv.total()));
  }

  /**
   * Maps a document type code, trimmed, to its printed name; a null code becomes "DOCUMENTO " with
   * nothing after it.
   */
  private static String documentTypeName(String code) {
    return switch (nvl(code).trim()) {
      case "03" -> "LIQUIDACIÓN DE COMPRA";
      case "01" -> "FACTURA";
      case "04" -> "NOTA DE CRÉDITO";
      case "05" -> "NOTA DE DÉBITO";
      default -> "DOCUMENTO " + nvl(code);
    };
  }

  /**
   * Any value containing "PROD", in any case, prints as production; every other value, including
   * null, prints as test.
   */
  private static String environmentName(String environment) {
    String value = nvl(environment).toUpperCase(Locale.ROOT);
    return value.contains("PROD") ? "PRODUCCIÓN" : "PRUEBAS";
  }

  /**
   * Empty string for a missing date, otherwise day/month/year with two-digit day and month.
   */
  private static String formatDate(LocalDate date) {
    return date == null ? "" : date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
  }

  /**
   * Draws a simpler A4 page: a title band, issuer box, customer box, a six-column item table of up
   * to ten rows, an information and payment box beside the totals, and an authorization block with
   * barcode at the bottom.
   */
  private static Path renderCompactRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, Path output) throws Exception {
    Files.createDirectories(output.getParent());
    PDDocument doc = new PDDocument();
    try {
    PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    try {
      // The template is used without a null check because renderRide only dispatches here when it
      // is non-null. A missing primary colour defaults to a dark blue.
      Color primary = parseColor(template.primaryColor, new Color(11, 59, 120));
      cs.setStrokingColor(primary);
      // Top baseline for the title, 34pt under the page top.
      float y = 808f;
      // The logo box is 180x62pt with its bottom 71pt below the title baseline; the title text
      // starts at x = 230, to the right of it.
      drawLogo(doc, cs, company, establishment, template, MARGIN, y - 71f, 180f, 62f);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 16, 230f, y, inv.displayType());
      drawText(cs, PDType1Font.HELVETICA_BOLD, 10, 230f, y - 22f, inv.documentNumber());
      // The establishment commercial name is preferred over the company trade name in the
      // subtitle.
      drawText(cs, PDType1Font.HELVETICA, 7, 230f, y - 40f, "RUC " + digits(cfg.issuerRuc) + " · " + firstNonBlank(establishment == null ? "" : establishment.commercialName, company.tradeName));
      // The fixed header text spans the full width under the logo.
      if (!blank(template.fixedHeaderText)) drawWrappedText(cs, PDType1Font.HELVETICA_BOLD, 6, MARGIN, y - 84f, 547f, 8f, template.fixedHeaderText);

      float bx = MARGIN, by = y - 111f, bw = 547f, bh = 70f;
      drawRect(cs, bx, by - bh, bw, bh);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, bx + 8, by - 14f, "EMISOR");
      drawText(cs, PDType1Font.HELVETICA, 7, bx + 70, by - 14f, truncate(company.name, 55));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, bx + 8, by - 30f, "Matriz");
      drawText(cs, PDType1Font.HELVETICA, 6.5f, bx + 70, by - 30f, truncate(firstNonBlank(cfg.matrixAddress, company.matrixAddress), 75));
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, bx + 8, by - 46f, "Sucursal");
      drawText(cs, PDType1Font.HELVETICA, 6.5f, bx + 70, by - 46f, truncate(cfg.establishmentAddress, 75));
      // RIMPE and retention-agent notes are joined on one line; each part is added only when its
      // flag is set.
      drawText(cs, PDType1Font.HELVETICA, 6, bx + 8, by - 61f, (company.rimpe ? "RIMPE " + nvl(company.rimpeType) + " · " : "") + (company.retentionAgent ? "AGENTE RET. " + nvl(company.retentionAgentResolution) : ""));

      float cx = MARGIN, cy = by - 82f, cw = 547f, ch = 58f;
      drawRect(cs, cx, cy - ch, cw, ch);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 7, cx + 8, cy - 14f, "CLIENTE");
      drawText(cs, PDType1Font.HELVETICA, 7, cx + 70, cy - 14f, truncate(inv.customerName, 55));
      drawText(cs, PDType1Font.HELVETICA, 6.5f, cx + 8, cy - 30f, "ID: " + nvl(inv.customerTaxId) + "    Fecha: " + (inv.issueDate == null ? "" : inv.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
      drawText(cs, PDType1Font.HELVETICA, 6.5f, cx + 8, cy - 46f, "Dirección: " + truncate(inv.customerAddress, 90));

      // The item table starts 70pt under the customer box top, 12pt below its lower edge.
      float tx = MARGIN, ty = cy - 70f;
      // The widths add up to 548pt against a 547pt rectangle; the boundaries fall at 65, 107, 352,
      // 424 and 486.
      float[] cols = {65f, 42f, 245f, 72f, 62f, 62f};
      String[] headers = {"Código", "Cantidad", "Descripción", "P.Unit.", "IVA", "Total"};
      float x = tx;
      float headerH = 24f;
      drawRect(cs, tx, ty - headerH, 547f, headerH);
      for (int i = 0; i < cols.length; i++) {
        if (i > 0) drawLine(cs, x, ty - headerH, x, ty);
        drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x, ty - 15f, cols[i], headers[i]);
        x += cols[i];
      }
      float ry = ty - headerH;
      // Up to ten rows are drawn, and no count of the omitted lines is shown in this layout.
      int max = Math.min(inv.lines.size(), 10);
      for (int i = 0; i < max; i++) {
        ElectronicInvoiceLine line = inv.lines.get(i);
        float rowH = 23f;
        drawRect(cs, tx, ry - rowH, 547f, rowH);
        float cxCol = tx;
        for (int colIndex = 1; colIndex < cols.length; colIndex++) { cxCol += cols[colIndex - 1]; drawLine(cs, cxCol, ry - rowH, cxCol, ry); }
        drawText(cs, PDType1Font.HELVETICA, 5.8f, tx + 4, ry - 14f, truncate(line.code, 16));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.8f, tx + 65, ry - 14f, 42f, formatTwoDecimals(line.quantity));
        drawText(cs, PDType1Font.HELVETICA, 5.8f, tx + 111, ry - 14f, truncate(line.description, 48));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.8f, tx + 356, ry - 14f, 72f, money(line.unitPrice));
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.8f, tx + 428, ry - 14f, 62f, money(line.iva()));
        drawRightAlignedText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, tx + 490, ry - 14f, 57f, money(line.total()));
        ry -= rowH;
      }
      // The information box starts 12pt under the last row and is fixed at 100pt high.
      float nyTop = ry - 12f, nh = 100f;
      drawRect(cs, MARGIN, nyTop - nh, 330f, nh);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN + 7f, nyTop - 14f, "INFORMACIÓN / PAGO");
      float iy = nyTop - 29f;
      // This line joins the payment name and term and cuts the result to 60 characters.
      drawText(cs, PDType1Font.HELVETICA, 5.8f, MARGIN + 7f, iy, truncate(paymentName(inv.paymentMethod) + " · Plazo " + inv.paymentTermDays + " " + nvl(inv.paymentTermUnit), 60));
      iy -= 12f;
      if (!blank(template.fixedBodyText)) { drawText(cs, PDType1Font.HELVETICA, 5.5f, MARGIN + 7f, iy, truncate(template.fixedBodyText, 65)); iy -= 12f; }
      if (inv.additionalFields != null) {
        for (AdditionalFieldValue field : inv.additionalFields) {
          // The space check runs before the field filter; listing stops once iy falls below 10pt
          // above the box bottom.
          if (iy < nyTop - 90f) break;
          if (field == null || !field.showOnRide || field.internalOnly || blank(field.name) || blank(field.value)) continue;
          drawText(cs, PDType1Font.HELVETICA, 5.3f, MARGIN + 7f, iy, truncate(field.name + ": " + field.value, 68));
          iy -= 11f;
        }
      }
      // The totals box starts at x = 366 and is 595 - 24 - 366 = 205pt wide, 120pt high, sharing
      // the information box's top.
      float rightX = 366f, rightW = PAGE_WIDTH - MARGIN - rightX;
      drawTotalsSection(cs, inv, rightX, nyTop, rightW, 120f);

      // The authorization block starts 118pt below the information box top, under the 100pt info
      // box and close to the lower edge of the totals box.
      float ay = nyTop - 118f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, MARGIN, ay, "AUTORIZACIÓN");
      ay -= 11f;
      drawWrappedText(cs, PDType1Font.HELVETICA, 5.2f, MARGIN, ay, 547f, 7f, blank(inv.accessKey) ? "PENDIENTE" : inv.accessKey);
      ay -= 20f;
      drawText(cs, PDType1Font.HELVETICA, 5.5f, MARGIN, ay, "Fecha/hora: " + (blank(inv.authorizationDate) ? "PENDIENTE" : inv.authorizationDate));
      drawBarcode(cs, blank(inv.accessKey) ? "0000000000000" : inv.accessKey, MARGIN, ay - 35f, 547f, 26f);
      // A blank template footer falls back to a built-in label; the result is cut to 120
      // characters and centred.
      String footer = (blank(template.fixedFooterText) ? "" : template.fixedFooterText + " · ") + (blank(template.footerText) ? "ACME ERP" : template.footerText);
      drawCenteredText(cs, PDType1Font.HELVETICA_OBLIQUE, 5, MARGIN, 18f, 547f, truncate(footer, 120));
    } finally { cs.close(); }
    doc.save(output.toFile());
    } finally { doc.close(); }
    return output;
  }

  /**
   * Draws a page whose size and block positions come from the template in millimetres. Each
   * visible block of visualLayout is converted to points, framed with its style's border colour,
   * and filled by drawVisualBlock according to its name.
   */
  private static Path renderVisualLayoutRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, Path output) throws Exception {
    Files.createDirectories(output.getParent());
    // Points per millimetre, 72 / 25.4.
    float mmToPoint = 2.8346457f;
    // The paper size is clamped to at least 50x80mm; for example, a 30mm width becomes 50mm, which
    // is 141.7pt.
    float pageWidth = (float) Math.max(50.0, template.paperWidthMm) * mmToPoint;
    float pageHeight = (float) Math.max(80.0, template.paperHeightMm) * mmToPoint;
    // Styles are keyed by the decoded block name; blocks without an entry get the default style
    // below.
    Map<String, VisualStyle> styles = parseVisualStyles(template.visualElementData);
    List<VisualBlock> blocks = parseVisualLayout(template.visualLayout);
    PDDocument doc = new PDDocument();
    try {
    PDPage page = new PDPage(new PDRectangle(pageWidth, pageHeight));
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    try {
      cs.setStrokingColor(parseColor(template.primaryColor, Color.BLACK));
      cs.setLineWidth(0.55f);
      // Blocks are drawn in list order, so later blocks paint over earlier ones where they
      // overlap.
      for (VisualBlock block : blocks) {
        if (!block.visible) continue;
        float x = (float) block.x * mmToPoint;
        float w = (float) block.width * mmToPoint;
        float h = (float) block.height * mmToPoint;
        // The layout measures top from the page top, while PDF y measures from the bottom. For a
        // 297mm page (841.89pt), a block at top 10mm that is 20mm high gives h = 56.69 and y =
        // 841.89 - 28.35 - 56.69 = 756.85.
        float y = pageHeight - ((float) block.top * mmToPoint) - h;
        // Blocks of 2pt or less in either dimension are skipped entirely, including their frame.
        if (w <= 2f || h <= 2f) continue;
        // The default style uses 9pt left-aligned Helvetica with the template's primary colour as
        // the border.
        VisualStyle style = styles.getOrDefault(block.name, new VisualStyle("", "#1F2937", "#FFFFFF", template.primaryColor, "HELVETICA", 9, false, "IZQUIERDA", "", true));
        // The border colour falls back to the template primary colour and then to black. It stays
        // as the stroking colour for any lines drawn inside the block.
        cs.setStrokingColor(parseColor(style.borderColor, parseColor(template.primaryColor, Color.BLACK)));
        drawRect(cs, x, y, w, h);
        drawVisualBlock(doc, cs, block.name, x, y, w, h, inv, company, cfg, establishment, template, style);
      }
    } finally { cs.close(); }
    doc.save(output.toFile());
    } finally { doc.close(); }
    return output;
  }

  /**
   * Block placement in millimetres: x from the left edge and top from the upper page edge.
   */
  private record VisualBlock(String name, double x, double top, double width, double height, boolean visible) {}
  /**
   * Per-block styling parsed from visualElementData; fontSize is in template units and scaled by
   * drawStyledText.
   */
  private record VisualStyle(String text, String textColor, String backgroundColor, String borderColor, String fontName, int fontSize, boolean bold, String alignment, String imagePath, boolean showBorder) {}

  // Formato: bloques separados por ';', cada uno nombre:x:y:ancho:alto[:visible] en milímetros.
  private static List<VisualBlock> parseVisualLayout(String value) {
    // A null value gives an empty list, so the page contains no blocks.
    List<VisualBlock> blocks = new ArrayList<>();
    if (value == null) return blocks;
    for (String part : value.split(";")) {
      try {
        // Parts with fewer than five fields, such as an empty trailing part after a final ';', are
        // skipped. A non-numeric coordinate throws, and that block is silently dropped.
        String[] p = part.split(":");
        if (p.length < 5) continue;
        // Without a sixth field the block is visible; with one, only a case-insensitive "true"
        // keeps it visible.
        boolean visible = p.length < 6 || Boolean.parseBoolean(p[5]);
        blocks.add(new VisualBlock(p[0], Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]), visible));
      } catch (Exception ignored) {}
    }
    return blocks;
  }

  /**
   * Fills one block by its name. The first text baseline is 10pt under the block top and the left
   * padding is 4pt. Each case reads the invoice, company, configuration or template directly.
   */
  private static void drawVisualBlock(PDDocument doc, PDPageContentStream cs, String rawName, float x, float y, float w, float h, ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, VisualStyle style) throws Exception {
    float pad = 4f;
    float ty = y + h - 10f;
    // Anything from '#' onward is ignored for the content choice, so "TEXTO_LIBRE#2" renders as
    // TEXTO_LIBRE, while its style is still looked up under the full name.
    String name = rawName == null ? "" : rawName.contains("#") ? rawName.substring(0, rawName.indexOf('#')) : rawName;
    // There is no default branch, so a block with an unknown name shows only the frame drawn by
    // the caller.
    switch (name) {
      case "LOGO" -> {
        drawLogo(doc, cs, company, establishment, template, x + pad, y + pad, w - pad * 2, h - pad * 2);
      }
      case "EMISOR" -> {
        // The font size shrinks with short blocks, for example h = 30 gives 6pt, and it never
        // exceeds 10pt.
        drawText(cs, PDType1Font.HELVETICA_BOLD, Math.min(10, h / 5f), x + pad, ty, truncate(firstNonBlank(company.tradeName, company.name), 42));
        drawText(cs, PDType1Font.HELVETICA, 6, x + pad, ty - 12f, "RUC: " + nvl(company.taxId));
        if (company.rimpe) drawText(cs, PDType1Font.HELVETICA, 5.3f, x + pad, y + 7f, "RIMPE: " + nvl(company.rimpeType));
      }
      case "DIRECCION_EMISOR", "DIRECCION_MATRIZ" -> {
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty, w - pad * 2, 7f, "Dirección matriz: " + firstNonBlank(cfg.matrixAddress, company.matrixAddress));
      }
      case "DIRECCION_ESTABLECIMIENTO" -> {
        // With an establishment, its own address wins over the configured branch address; without
        // one, only the configuration is used.
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty, w - pad * 2, 7f, "Dirección establecimiento: " + (establishment == null ? cfg.establishmentAddress : firstNonBlank(establishment.address, cfg.establishmentAddress)));
      }
      case "TEXTO_CABECERA" -> {
        if (!blank(template.fixedHeaderText)) drawWrappedText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x + pad, ty, w - pad * 2, 7f, template.fixedHeaderText);
      }
      case "TEXTO_CUERPO" -> {
        if (!blank(template.fixedBodyText)) drawWrappedText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty, w - pad * 2, 7f, template.fixedBodyText);
      }
      case "TEXTO_PIE" -> {
        if (!blank(template.fixedFooterText)) drawWrappedText(cs, PDType1Font.HELVETICA, 5.2f, x + pad, ty, w - pad * 2, 7f, template.fixedFooterText);
      }
      case "COMPROBANTE" -> {
        drawText(cs, PDType1Font.HELVETICA_BOLD, 8f, x + pad, ty, inv.displayType());
        drawText(cs, PDType1Font.HELVETICA_BOLD, 7f, x + pad, ty - 13f, inv.documentNumber());
        drawText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty - 25f, "AUT.: " + truncate(blank(inv.accessKey) ? "PENDIENTE" : inv.accessKey, 38));
        drawText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty - 36f, "FECHA: " + (blank(inv.authorizationDate) ? "PENDIENTE" : truncate(inv.authorizationDate, 28)));
      }
      case "CLIENTE" -> {
        drawText(cs, PDType1Font.HELVETICA_BOLD, 6.3f, x + pad, ty, "CLIENTE: " + truncate(inv.customerName, 50));
        drawText(cs, PDType1Font.HELVETICA, 5.6f, x + pad, ty - 11f, "ID: " + truncate(inv.customerTaxId, 22) + "   Fecha: " + (inv.issueDate == null ? "" : inv.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) + (blank(inv.remissionGuideNumber) ? "" : "   Guía: " + inv.remissionGuideNumber));
      }
      case "EMISOR_RAZON_SOCIAL" -> drawStyledText(cs, style, x + pad, ty, truncate(company.name, 80));
      case "EMISOR_NOMBRE_COMERCIAL" -> drawStyledText(cs, style, x + pad, ty, truncate(company.tradeName, 80));
      case "EMISOR_RUC" -> drawStyledText(cs, style, x + pad, ty, nvl(company.taxId));
      case "EMISOR_OBLIGADO_CONTABILIDAD" -> drawStyledText(cs, style, x + pad, ty, nvl(company.accountingObliged));
      case "CLIENTE_NOMBRE" -> drawStyledText(cs, style, x + pad, ty, truncate(inv.customerName, 90));
      case "CLIENTE_IDENTIFICACION" -> drawStyledText(cs, style, x + pad, ty, nvl(inv.customerTaxId));
      case "CLIENTE_FECHA" -> drawStyledText(cs, style, x + pad, ty, inv.issueDate == null ? "" : inv.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
      case "CLIENTE_GUIA" -> drawStyledText(cs, style, x + pad, ty, nvl(inv.remissionGuideNumber));
      case "CLIENTE_TELEFONO" -> drawStyledText(cs, style, x + pad, ty, nvl(inv.customerPhone));
      case "CLIENTE_CORREO" -> drawStyledText(cs, style, x + pad, ty, nvl(inv.customerEmail));
      case "DIRECCION_CLIENTE" -> drawWrappedText(cs, PDType1Font.HELVETICA, 5.4f, x + pad, ty, w - pad * 2, 7f, "Dirección cliente: " + nvl(inv.customerAddress));
      // The detail, totals and per-rate blocks draw their own rows, and only TOTALES limits them
      // to the block height.
      case "DETALLE" -> drawStyledDetailTable(cs, style, x, y, w, h, inv);
      case "TOTALES" -> drawTotalsBlock(cs, x, w, ty, h, inv);
      case "SUBTOTALES_TARIFA" -> drawSubtotalsByRate(cs, x, w, ty, inv);
      case "IVA_TARIFA" -> drawIvaByRate(cs, x, w, ty, inv);
      case "ICE" -> drawLabelValue(cs, x, w, ty, "ICE", money(inv.ice()));
      case "PROPINA" -> drawLabelValue(cs, x, w, ty, "PROPINA", money(inv.tip));
      case "TOTAL" -> drawBoldLabelValue(cs, x, w, ty, "TOTAL", money(inv.total()));
      case "PAGO", "FORMA_PAGO" -> {
        drawText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x + pad, ty, "FORMA DE PAGO");
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.3f, x + pad, ty - 10f, w - pad * 2, 7f, paymentName(inv.paymentMethod) + " · Plazo " + inv.paymentTermDays + " " + nvl(inv.paymentTermUnit));
      }
      case "ADICIONAL" -> {
        float ny = ty;
        drawText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x + pad, ny, "INFORMACION ADICIONAL");
        ny -= 10f;
        if (!blank(inv.note)) { drawWrappedText(cs, PDType1Font.HELVETICA, 5.2f, x + pad, ny, w - pad * 2, 7f, inv.note); ny -= 14f; }
        if (inv.additionalFields != null) {
          for (AdditionalFieldValue field : inv.additionalFields) {
            // The field list stops once the cursor is within 8pt of the block bottom.
            if (ny < y + 8f) break;
            if (field == null || !field.showOnRide || field.internalOnly || blank(field.name) || blank(field.value)) continue;
            drawWrappedText(cs, PDType1Font.HELVETICA, 5f, x + pad, ny, w - pad * 2, 6f, field.name + ": " + field.value);
            ny -= 8f;
          }
        }
      }
      // The barcode sits a quarter of the block height above its bottom and is half the block
      // tall, with minimums of 6pt and 10pt.
      case "BARRAS", "CLAVE_ACCESO" -> drawBarcode(cs, blank(inv.accessKey) ? "0000000000000" : inv.accessKey, x + pad, y + Math.max(6f, h * 0.25f), w - pad * 2, Math.max(10f, h * 0.5f));
      case "QR" -> {
        drawRect(cs, x + pad, y + pad, Math.min(w, h) - pad * 2, Math.min(w, h) - pad * 2);
        drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 7f, x + pad, y + h / 2f, Math.min(w, h) - pad * 2, "QR");
      }
      // A free-text block with no text in its style shows a fixed placeholder.
      case "TEXTO_LIBRE" -> drawStyledText(cs, style, x + pad, ty, blank(style.text) ? "Texto libre" : style.text);
      case "LINEA" -> drawLine(cs, x, y + h / 2f, x + w, y + h / 2f);
      case "RECTANGULO" -> drawRect(cs, x, y, w, h);
      case "IMAGEN" -> drawText(cs, PDType1Font.HELVETICA, 5.5f, x + pad, ty, "IMAGEN");
      case "PIE" -> drawCenteredText(cs, PDType1Font.HELVETICA_OBLIQUE, 4.8f, x + pad, y + h / 2f, w - pad * 2, truncate((blank(template.fixedFooterText) ? "" : template.fixedFooterText + " · ") + (blank(template.footerText) ? "ACME ERP" : template.footerText), 80));
    }
  }

  // Una línea por elemento; campos separados por '|', con nombre, texto e imagen en Base64 URL.
  private static Map<String, VisualStyle> parseVisualStyles(String value) {
    // Parses one style per line. Rows need at least 11 '|'-separated fields, and the fields are
    // read by position: 0 name, 2 text, 3 to 5 colours, 6 font, 7 size, 8 bold, 9 alignment, 10
    // image, and an optional 11 border flag.
    Map<String, VisualStyle> styles = new HashMap<>();
    if (value == null || value.isBlank()) return styles;
    // \R splits on any line break, so both \n and \r\n input work.
    for (String row : value.split("\\R")) {
      if (row.isBlank()) continue;
      // The -1 limit keeps trailing empty fields, so a row ending in empty columns still reaches
      // the 11-field minimum.
      String[] p = row.split("\\|", -1);
      if (p.length < 11) continue;
      try {
        String name = decodeBase64Url(p[0]);
        String text = decodeBase64Url(p[2]);
        // Rows without a twelfth field keep their border; with one, only "true" keeps it.
        boolean showBorder = p.length < 12 || Boolean.parseBoolean(p[11]);
        // A non-integer size makes Integer.parseInt throw, and the whole row is dropped by the
        // catch.
        styles.put(name, new VisualStyle(text, p[3], p[4], p[5], p[6], Integer.parseInt(p[7]), Boolean.parseBoolean(p[8]), p[9], decodeBase64Url(p[10]), showBorder));
      } catch (Exception ignored) {}
    }
    return styles;
  }

  /**
   * Uses the URL-safe Base64 alphabet and UTF-8; invalid input returns an empty string instead of
   * throwing.
   */
  private static String decodeBase64Url(String value) {
    try { return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8); }
    catch (Exception e) { return ""; }
  }

  /**
   * Picks one of the standard Type 1 fonts by substring of the family name: COURIER, TIMES, or
   * Helvetica for anything else. The bold flag selects the bold face.
   */
  private static PDType1Font fontFor(VisualStyle style) {
    boolean bold = style != null && style.bold;
    String family = style == null ? "" : nvl(style.fontName).toUpperCase(Locale.ROOT);
    if (family.contains("COURIER")) return bold ? PDType1Font.COURIER_BOLD : PDType1Font.COURIER;
    if (family.contains("TIMES")) return bold ? PDType1Font.TIMES_BOLD : PDType1Font.TIMES_ROMAN;
    return bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
  }

  private static void drawStyledText(PDPageContentStream cs, VisualStyle style, float x, float y, String text) throws Exception {
    cs.setNonStrokingColor(parseColor(style == null ? null : style.textColor, Color.BLACK));
    // The style size is scaled by 0.72 and clamped to 4.5 to 18pt; for example, 9 becomes 6.48pt
    // and 30 becomes 18pt. A null style uses 7pt.
    drawText(cs, fontFor(style), Math.max(4.5f, Math.min(18f, style == null ? 7f : style.fontSize * 0.72f)), x, y, text);
    // The fill colour is reset so that later text on the page is not drawn in this style's colour.
    cs.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Draws a nine-column table from the top of the block downward, with column widths taken as
   * fractions of the block width and 14pt rows.
   */
  private static void drawStyledDetailTable(PDPageContentStream cs, VisualStyle style, float x, float y, float w, float h, ElectronicInvoice inv) throws Exception {
    String[] headers = {"Cod.", "Aux.", "Cant.", "Descripción", "P.Unit.", "Desc.", "IVA", "ICE", "Total"};
    // The fractions add up to 1.00, so the columns exactly fill w.
    float[] ratios = {0.08f, 0.08f, 0.07f, 0.28f, 0.10f, 0.09f, 0.08f, 0.08f, 0.14f};
    float rowH = 14f;
    float x0 = x;
    float yy = y + h;
    for (int i = 0; i < headers.length; i++) {
      float cw = w * ratios[i];
      if (style == null || style.showBorder) drawRect(cs, x0, yy - rowH, cw, rowH);
      drawText(cs, PDType1Font.HELVETICA_BOLD, 4.8f, x0 + 2, yy - 10f, truncate(headers[i], 12));
      x0 += cw;
    }
    yy -= rowH;
    // The number of item rows is the whole number of 14pt rows left under the header, at least
    // one. For example, h = 100 gives (100 - 14) / 14 = 6 rows.
    int maxRows = Math.max(1, (int) ((h - rowH) / rowH));
    for (int idx = 0; idx < Math.min(inv.lines.size(), maxRows); idx++) {
      ElectronicInvoiceLine line = inv.lines.get(idx);
      float rx = x;
      String[] values = {nvl(line.code), nvl(line.auxiliaryCode), String.format(Locale.US, "%.2f", line.quantity), nvl(line.description), money(line.unitPrice), money(line.discount), String.format(Locale.US, "%.2f%%", line.ivaRate), money(line.ice()), money(line.total())};
      for (int c = 0; c < values.length; c++) {
        float cw = w * ratios[c];
        if (style == null || style.showBorder) drawRect(cs, rx, yy - rowH, cw, rowH);
        // The description column keeps up to 30 characters and every other column 12.
        drawText(cs, PDType1Font.HELVETICA, 4.5f, rx + 2, yy - 10f, truncate(values[c], c == 3 ? 30 : 12));
        rx += cw;
      }
      yy -= rowH;
    }
  }

  /**
   * Same grouping as drawTotalsSection, but every row is checked against minY, 18pt above the
   * block bottom, so output stops instead of overflowing. With h = 100, rows land at y, y - 11 ...
   * y - 77, and the ninth row (y - 88) is dropped.
   */
  private static void drawTotalsBlock(PDPageContentStream cs, float x, float w, float y, float h, ElectronicInvoice inv) throws Exception {
    float yy = y;
    Map<Double, Double> bases = new TreeMap<>();
    Map<Double, Double> ivas = new TreeMap<>();
    double zeroRate = 0d, noObject = 0d, exempt = 0d;
    for (ElectronicInvoiceLine line : inv.lines) {
      String ivaCode = nvl(line.ivaSriCode).trim();
      if ("6".equals(ivaCode)) noObject += line.base();
      else if ("7".equals(ivaCode)) exempt += line.base();
      else if (Math.abs(line.ivaRate) < 0.0001 || "0".equals(ivaCode)) zeroRate += line.base();
      else bases.merge(line.ivaRate, line.base(), Double::sum);
      // IVA is bucketed by rate for every line with positive IVA, independently of which subtotal
      // group the line's base went to.
      if (line.iva() > 0.0001) ivas.merge(line.ivaRate, line.iva(), Double::sum);
    }
    // Here y is already 10pt under the block top, so minY = y - h + 18 leaves about 8pt above the
    // bottom edge.
    float minY = y - h + 18f;
    // A return inside the loop ends the whole block, so no later rows are drawn once space runs
    // out.
    for (var e : bases.entrySet()) { if (yy < minY) return; drawLabelValue(cs, x, w, yy, "SUBTOTAL " + formatTwoDecimals(e.getKey()) + "%", money(e.getValue())); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "SUBTOTAL 0%", money(zeroRate)); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "SUBTOTAL NO OBJETO DE IVA", money(noObject)); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "SUBTOTAL EXENTO DE IVA", money(exempt)); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "SUBTOTAL SIN IMPUESTOS", money(inv.subtotal())); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "ICE", money(inv.ice())); yy -= 11f; }
    for (var e : ivas.entrySet()) { if (yy < minY) return; drawLabelValue(cs, x, w, yy, "IVA " + formatTwoDecimals(e.getKey()) + "%", money(e.getValue())); yy -= 11f; }
    if (yy >= minY) { drawLabelValue(cs, x, w, yy, "IRBPNR", money(0)); yy -= 11f; }
    if (inv.tip > 0.0001 && yy >= minY) { drawLabelValue(cs, x, w, yy, "PROPINA", money(inv.tip)); yy -= 11f; }
    if (yy >= minY) drawBoldLabelValue(cs, x, w, yy, "VALOR TOTAL", money(inv.total()));
  }

  /**
   * Prints only the subtotal rows. Codes "6" and "7" are matched without trimming, and the zero
   * group is chosen by rate alone. Nothing limits the rows to the block height.
   */
  private static void drawSubtotalsByRate(PDPageContentStream cs, float x, float w, float y, ElectronicInvoice inv) throws Exception {
    Map<Double, Double> bases = new TreeMap<>();
    double zeroRate = 0d, noObject = 0d, exempt = 0d;
    for (ElectronicInvoiceLine line : inv.lines) {
      String ivaCode = nvl(line.ivaSriCode);
      if ("6".equals(ivaCode)) noObject += line.base();
      else if ("7".equals(ivaCode)) exempt += line.base();
      else if (Math.abs(line.ivaRate) < 0.0001) zeroRate += line.base();
      else bases.merge(line.ivaRate, line.base(), Double::sum);
    }
    float yy = y;
    for (var e : bases.entrySet()) { drawLabelValue(cs, x, w, yy, "SUBTOTAL " + formatTwoDecimals(e.getKey()) + "%", money(e.getValue())); yy -= 11f; }
    drawLabelValue(cs, x, w, yy, "SUBTOTAL 0%", money(zeroRate)); yy -= 11f;
    drawLabelValue(cs, x, w, yy, "SUBTOTAL NO OBJETO DE IVA", money(noObject)); yy -= 11f;
    drawLabelValue(cs, x, w, yy, "SUBTOTAL EXENTO DE IVA", money(exempt)); yy -= 11f;
    drawLabelValue(cs, x, w, yy, "SUBTOTAL SIN IMPUESTOS", money(inv.subtotal()));
  }

  /**
   * Prints one IVA row per rate, ascending, for the lines whose IVA is positive; with no such
   * lines it draws nothing.
   */
  private static void drawIvaByRate(PDPageContentStream cs, float x, float w, float y, ElectronicInvoice inv) throws Exception {
    Map<Double, Double> ivas = new TreeMap<>();
    for (ElectronicInvoiceLine line : inv.lines) if (line.iva() > 0.0001) ivas.merge(line.ivaRate, line.iva(), Double::sum);
    float yy = y;
    for (var e : ivas.entrySet()) { drawLabelValue(cs, x, w, yy, "IVA " + formatTwoDecimals(e.getKey()) + "%", money(e.getValue())); yy -= 11f; }
  }

  /**
   * Draws a narrow single-column ticket. The page height is estimated up front from the line and
   * field counts, and then the content is written top-down with a running y cursor.
   */
  private static Path renderThermalRide(ElectronicInvoice inv, Company company, SriCompanyConfig cfg, Establishment establishment, RideTemplate template, Path output) throws Exception {
    Files.createDirectories(output.getParent());
    float mmToPoint = 2.8346457f;
    // "TERMICA_100" (any case) gives 100mm paper; any other thermal type gives 80mm, which is
    // 226.8pt.
    float width = ("TERMICA_100".equalsIgnoreCase(template.paperType) ? 100f : 80f) * mmToPoint;
    // The height is 165mm plus 12mm per line and 7mm per additional field, at least 210mm. For
    // example, 5 lines and 2 fields give 239mm, which is 677.5pt.
    float estimatedHeight = Math.max(210f, 165f + inv.lines.size() * 12f + (inv.additionalFields == null ? 0 : inv.additionalFields.size() * 7f)) * mmToPoint;
    PDDocument doc = new PDDocument();
    try {
    PDPage page = new PDPage(new PDRectangle(width, estimatedHeight));
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    // An 8pt side margin leaves w = width - 16, so 210.8pt on 80mm paper.
    float x = 8f;
    float y = estimatedHeight - 12f;
    float w = width - x * 2;
    try {
      cs.setStrokingColor(parseColor(template.primaryColor, Color.BLACK));
      cs.setLineWidth(0.6f);
      // With the logo hidden, a centred company name takes its place and uses less height (14pt
      // instead of 48pt).
      if (template.showLogo) {
        drawLogo(doc, cs, company, establishment, template, x, y - 42f, w, 38f);
        y -= 48f;
      } else {
        drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 9f, x, y, w, firstNonBlank(company.tradeName, company.name));
        y -= 14f;
      }
      if (!blank(template.fixedHeaderText)) {
        drawWrappedText(cs, PDType1Font.HELVETICA_BOLD, 6f, x, y, w, 8f, template.fixedHeaderText);
        y -= 16f;
      }
      drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 8f, x, y, w, inv.displayType());
      y -= 11f;
      drawCenteredText(cs, PDType1Font.HELVETICA_BOLD, 7f, x, y, w, inv.documentNumber());
      y -= 12f;
      drawCenteredText(cs, PDType1Font.HELVETICA, 6f, x, y, w, "RUC: " + digits(cfg.issuerRuc));
      y -= 9f;
      drawCenteredText(cs, PDType1Font.HELVETICA, 5.8f, x, y, w, truncate(firstNonBlank(establishment == null ? "" : establishment.commercialName, company.tradeName), 40));
      y -= 10f;
      drawLine(cs, x, y, width - x, y);
      y -= 10f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 6f, x, y, "CLIENTE: " + truncate(inv.customerName, 35));
      y -= 9f;
      drawText(cs, PDType1Font.HELVETICA, 5.8f, x, y, "ID: " + truncate(inv.customerTaxId, 20) + "   FECHA: " + (inv.issueDate == null ? "" : inv.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
      y -= 11f;
      drawLine(cs, x, y, width - x, y);
      y -= 9f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x, y, "CANT  DESCRIPCION                         TOTAL");
      y -= 8f;
      // Every line is listed, with no cap. The line total is right-aligned in the last 45pt before
      // the right margin.
      for (ElectronicInvoiceLine line : inv.lines) {
        drawText(cs, PDType1Font.HELVETICA, 5.5f, x, y, truncate(formatTwoDecimals(line.quantity) + "  " + line.description, 38));
        // Each line takes 10pt here, less than the 12mm (about 34pt) the height estimate allows
        // per line.
        drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.5f, width - x - 45f, y, 45f, money(line.total()));
        y -= 10f;
      }
      drawLine(cs, x, y, width - x, y);
      y -= 10f;
      // Totals are right-aligned across the full usable width.
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 6f, x, y, w, "SUBTOTAL: " + money(inv.subtotal()));
      y -= 9f;
      drawRightAlignedText(cs, PDType1Font.HELVETICA, 6f, x, y, w, "IVA: " + money(inv.iva()));
      y -= 10f;
      drawRightAlignedText(cs, PDType1Font.HELVETICA_BOLD, 8f, x, y, w, "TOTAL: " + money(inv.total()));
      y -= 13f;
      // The payment rows, like the RIMPE, retention and field rows below, each move y only when
      // they are drawn.
      if (template.showPaymentBlock) {
        drawText(cs, PDType1Font.HELVETICA_BOLD, 5.8f, x, y, "PAGO: " + truncate(paymentName(inv.paymentMethod), 34));
        y -= 9f;
        drawText(cs, PDType1Font.HELVETICA, 5.8f, x, y, "PLAZO: " + Math.max(0, inv.paymentTermDays) + " " + nvl(inv.paymentTermUnit));
        y -= 11f;
      }
      if (company.rimpe) {
        drawText(cs, PDType1Font.HELVETICA, 5.5f, x, y, "RIMPE: " + nvl(company.rimpeType));
        y -= 8f;
      }
      if (company.retentionAgent) {
        drawText(cs, PDType1Font.HELVETICA, 5.5f, x, y, "AGENTE RET.: " + (blank(company.retentionAgentResolution) ? "SI" : company.retentionAgentResolution));
        y -= 8f;
      }
      if (template.showAdditionalFields && inv.additionalFields != null) {
        for (AdditionalFieldValue field : inv.additionalFields) {
          if (field == null || !field.showOnRide || field.internalOnly || blank(field.name) || blank(field.value)) continue;
          drawText(cs, PDType1Font.HELVETICA, 5.2f, x, y, truncate(field.name + ": " + field.value, 46));
          y -= 8f;
        }
      }
      if (!blank(template.fixedBodyText)) {
        drawWrappedText(cs, PDType1Font.HELVETICA, 5.3f, x, y, w, 7f, template.fixedBodyText);
        y -= 14f;
      }
      drawLine(cs, x, y, width - x, y);
      y -= 10f;
      drawText(cs, PDType1Font.HELVETICA_BOLD, 5.7f, x, y, "AUTORIZACION:");
      y -= 8f;
      drawWrappedText(cs, PDType1Font.HELVETICA, 4.6f, x, y, w, 6f, blank(inv.accessKey) ? "PENDIENTE" : inv.accessKey);
      y -= 18f;
      drawText(cs, PDType1Font.HELVETICA, 5.2f, x, y, "FECHA AUT.: " + (blank(inv.authorizationDate) ? "PENDIENTE" : inv.authorizationDate));
      y -= 11f;
      drawBarcode(cs, blank(inv.accessKey) ? "0000000000000" : inv.accessKey, x, y - 24f, w, 22f);
      y -= 38f;
      String footer = (blank(template.fixedFooterText) ? "" : template.fixedFooterText + " · ") + (blank(template.footerText) ? "ACME ERP" : template.footerText);
      // The footer baseline is kept at least 8pt above the page bottom even if the cursor has gone
      // lower.
      drawCenteredText(cs, PDType1Font.HELVETICA_OBLIQUE, 4.8f, x, Math.max(8f, y), w, truncate(footer, 55));
    } finally { cs.close(); }
    doc.save(output.toFile());
    } finally { doc.close(); }
    return output;
  }

  /**
   * Draws the logo image inside a maxW by maxH box, or a text substitute. When the template hides
   * logos, the trade name or company name is drawn in large bold; when no readable image is found,
   * a red placeholder is drawn.
   */
  private static void drawLogo(PDDocument doc, PDPageContentStream cs, Company company, Establishment establishment, RideTemplate template, float x, float y, float maxW, float maxH) throws Exception {
    if (template != null && !template.showLogo) {
      drawText(cs, PDType1Font.HELVETICA_BOLD, 14, x + 8, y + maxH / 2f, nvl(company.tradeName).isBlank() ? nvl(company.name) : nvl(company.tradeName));
      return;
    }
    // The establishment's logo path wins over the company's when it is non-blank.
    String imagePath = establishment != null && establishment.logoPath != null && !establishment.logoPath.isBlank() ? establishment.logoPath : company.logoPath;
    // The path must point to an existing regular file; ImageIO.read returns null for formats it
    // cannot decode, which leads to the placeholder.
    if (imagePath != null && !imagePath.isBlank() && Files.isRegularFile(Paths.get(imagePath))) {
      BufferedImage image = ImageIO.read(new File(imagePath));
      if (image != null) {
        PDPixelMap px = new PDPixelMap(doc, image);
        // The scale keeps the aspect ratio and fits the tighter dimension. A 400x100 image in a
        // 260x80 box scales by min(0.65, 0.8) = 0.65 to 260x65 and is raised (80 - 65) / 2 = 7.5pt
        // to centre it vertically; horizontally it stays left-aligned.
        float scale = Math.min(maxW / image.getWidth(), maxH / image.getHeight());
        float w = image.getWidth() * scale;
        float h = image.getHeight() * scale;
        cs.drawXObject(px, x, y + (maxH - h) / 2f, w, h);
        return;
      }
    }
    // The fill colour is switched to red only for the placeholder text and restored to black
    // afterwards.
    cs.setNonStrokingColor(Color.RED);
    drawText(cs, PDType1Font.HELVETICA_BOLD, 22, x + 16, y + maxH / 2f, "NO TIENE LOGO");
    cs.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Outlines the rectangle with the current stroke colour; (x, y) is the lower-left corner.
   */
  private static void drawRect(PDPageContentStream cs, float x, float y, float w, float h) throws Exception { cs.addRect(x, y, w, h); cs.stroke(); }
  private static void drawLine(PDPageContentStream cs, float x1, float y1, float x2, float y2) throws Exception { cs.drawLine(x1, y1, x2, y2); }
  /**
   * Each call opens its own text object, so the position move starts from the page origin and x, y
   * are absolute page coordinates.
   */
  private static void drawText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, String text) throws Exception { String safeText = safe(text); cs.beginText(); cs.setFont(font, size); cs.moveTextPositionByAmount(x, y); cs.drawString(safeText); cs.endText(); }
  /**
   * getStringWidth is in thousandths of the font size, so / 1000 * size gives points. Text wider
   * than the box starts 2pt in and overflows to the right; for example, a 100pt text in a 60pt box
   * gives -20, clamped to 2.
   */
  private static void drawCenteredText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, float width, String text) throws Exception { String safeText = safe(text); drawText(cs, font, size, x + Math.max(2f, (width - (font.getStringWidth(safeText) / 1000f * size)) / 2f), y, safeText); }
  /**
   * The text ends 3pt before the right edge; for a 20pt string in a 50pt box it starts at x + 27.
   * Text wider than the box starts at x.
   */
  private static void drawRightAlignedText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, float width, String text) throws Exception { String safeText = safe(text); drawText(cs, font, size, x + Math.max(0f, width - (font.getStringWidth(safeText) / 1000f * size) - 3f), y, safeText); }
  /**
   * Greedy word wrap: a word is added while the line fits the width, otherwise the line is flushed
   * and y drops by lineHeight. A single word wider than the width is drawn on its own line and
   * overflows. Empty or null text draws nothing.
   */
  private static void drawWrappedText(PDPageContentStream cs, PDType1Font font, float size, float x, float y, float width, float lineHeight, String text) throws Exception { String[] words = safe(text).split("\\s+"); String line = ""; float yy = y; for (String w : words) { String candidate = line.isEmpty() ? w : line + " " + w; if (font.getStringWidth(candidate) / 1000f * size > width && !line.isEmpty()) { drawText(cs, font, size, x, yy, line); yy -= lineHeight; line = w; } else line = candidate; } if (!line.isEmpty()) drawText(cs, font, size, x, yy, line); }
  /**
   * The label goes at the left with 5pt padding; the value is right-aligned in the last 62pt of
   * the box.
   */
  private static void drawLabelValue(PDPageContentStream cs, float x, float width, float y, String label, String value) throws Exception { drawText(cs, PDType1Font.HELVETICA, 5.8f, x + 5f, y, label); drawRightAlignedText(cs, PDType1Font.HELVETICA, 5.8f, x + width - 62f, y, 58f, value); }
  private static void drawBoldLabelValue(PDPageContentStream cs, float x, float width, float y, String label, String value) throws Exception { drawText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, x + 5f, y, label); drawRightAlignedText(cs, PDType1Font.HELVETICA_BOLD, 6.5f, x + width - 62f, y, 58f, value); }
  /**
   * Color.decode accepts forms such as "#1F2937"; blank or unparsable values return the fallback.
   */
  private static Color parseColor(String value, Color fallback) { try { if (value == null || value.isBlank()) return fallback; return Color.decode(value.trim()); } catch (Exception e) { return fallback; } }
  /**
   * Known payment codes get their printed names; any other code is echoed unchanged, and null
   * becomes an empty string.
   */
  private static String paymentName(String code) { return switch (code == null ? "" : code) { case "01" -> "01 - SIN UTILIZACION DEL SISTEMA FINANCIERO"; case "15" -> "15 - COMPENSACION DE DEUDAS"; case "16" -> "16 - TARJETA DE DEBITO"; case "17" -> "17 - DINERO ELECTRONICO"; case "18" -> "18 - TARJETA PREPAGO"; case "19" -> "19 - TARJETA DE CREDITO"; case "20" -> "20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO"; case "21" -> "21 - ENDOSO DE TITULOS"; default -> nvl(code); }; }
  /**
   * Returns the second value even when it is also blank or null.
   */
  private static String firstNonBlank(String first, String second) { return !blank(first) ? first : second; }
  /**
   * Keeps only the digits, so "12-34 5" becomes "12345"; null gives an empty string.
   */
  private static String digits(String value) { return value == null ? "" : value.replaceAll("\\D", ""); }
  private static String nvl(String value) { return value == null ? "" : value; }
  private static boolean blank(String value) { return value == null || value.isBlank(); }
  /**
   * Locale.US fixes the decimal separator to a period whatever the default locale.
   */
  private static String money(double value) { return String.format(Locale.US, "%.2f", value); }
  private static String formatTwoDecimals(double value) { return String.format(Locale.US, "%.2f", value); }
  private static String formatFourDecimals(double value) { return String.format(Locale.US, "%.4f", value); }
  /**
   * The ellipsis counts as one character: truncate("ABCDEFGH", 5) gives "ABCD…". safe later widens
   * that ellipsis to "...".
   */
  private static String truncate(String value, int max) { String v = nvl(value); return v.length() <= max ? v : v.substring(0, Math.max(0, max - 1)) + "…"; }
  /**
   * Line breaks become spaces so each drawString stays on one line; ellipses and long dashes are
   * replaced with ASCII equivalents before drawing.
   */
  private static String safe(String value) { return nvl(value).replace('\n', ' ').replace('\r', ' ').replace("…", "...").replace("–", "-").replace("—", "-"); }

  /**
   * Draws the digits of text as a Code 39 barcode scaled to exactly the given width, with the
   * digits printed centred under the bars.
   */
  private static void drawBarcode(PDPageContentStream cs, String text, float x, float y, float width, float height) throws Exception {
    // Every non-digit is removed, because the pattern table only has digits and '*'. An input with
    // no digits is encoded as a single "0".
    String clean = text.replaceAll("[^0-9]", "");
    if (clean.isBlank()) clean = "0";
    // The '*' characters frame the data as the start and stop symbols.
    String value = "*" + clean + "*";
    // A wide element is 2.5 narrow units, and each character is followed by a one-unit gap.
    double narrow = 1.0, wide = 2.5, gap = 1.0;
    double units = 0;
    for (char ch : value.toCharArray()) {
      String pattern = CODE39_PATTERNS.get(ch);
      // The first pass adds up the total width in narrow units so the second pass can scale one
      // unit to fit the width.
      for (char c : pattern.toCharArray()) units += c == 'w' ? wide : narrow;
      units += gap;
    }
    // A longer access key gives proportionally thinner bars, because the whole barcode always ends
    // at x + width.
    float unit = (float) (width / units);
    float currentX = x;
    cs.setNonStrokingColor(Color.BLACK);
    for (char ch : value.toCharArray()) {
      String pattern = CODE39_PATTERNS.get(ch);
      boolean bar = true;
      for (char c : pattern.toCharArray()) {
        float segment = unit * (c == 'w' ? (float) wide : (float) narrow);
        // Only the bar elements are filled; spaces just move the cursor forward.
        if (bar) cs.fillRect(currentX, y, segment, height);
        currentX += segment;
        bar = !bar;
      }
      // This one-unit gap must match the gap counted in the first pass, or the barcode would not
      // end exactly at the width.
      currentX += unit;
    }
    cs.setNonStrokingColor(Color.BLACK);
    // The caption shows the digits that were actually encoded, 6pt under the bars in 4.2pt text.
    drawCenteredText(cs, PDType1Font.HELVETICA, 4.2f, x, y - 6f, width, clean);
  }

}
