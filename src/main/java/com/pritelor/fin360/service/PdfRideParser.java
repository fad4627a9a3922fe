/*
 * Builds a FinancialDocument from the plain text of a PDF RIDE using regular expressions, then
 * decides whether the company issued or received it and whether the data is complete enough to
 * use. Each field comes from a pattern, with fallbacks: the issuer tax ID comes from the access
 * key before the R.U.C. line, and the issuer name from a labeled line before the line ending in
 * "FECHA Y HORA DE". Missing values become "", 0 or null, never exceptions. The document becomes
 * tax-eligible only when number, issue date, a positive total and a known direction are all
 * present.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.TaxIdUtil;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class PdfRideParser {
    /**
     * Matches the 3-3-9 digit document number form, e.g. 001-002-000000123.
     */
    private static final Pattern numberPattern = Pattern.compile("\\b(\\d{3}-\\d{3}-\\d{9})\\b");
    /**
     * Word boundaries require a run of exactly 49 digits.
     */
    private static final Pattern accessKeyPattern = Pattern.compile("\\b(\\d{49})\\b");
    // "FECHA EMISIÓN", "FECHA DE EMISIÓN" o "FECHA" seguida directamente de la fecha.
    private static final Pattern issueDatePattern = Pattern.compile("(?i)(?:FECHA\\s+(?:DE\\s+)?EMISI(?:[ÓO?])N|FECHA)\\s*[:]?\\s*(\\d{1,2}[/-]\\d{1,2}[/-]\\d{4})");
    /**
     * Multiline anchors require the label and amount to be alone on one line; the amount allows
     * one or two decimals after a dot or comma.
     */
    private static final Pattern totalPattern = Pattern.compile("(?im)^\\s*(?:VALOR\\s+TOTAL|IMPORTE\\s+TOTAL|TOTAL)\\s*[:$]?\\s*([0-9]+(?:[.,][0-9]{1,2})?)\\s*$");
    /**
     * Also accepts a rate in the label, as in "IVA 15%".
     */
    private static final Pattern ivaPattern = Pattern.compile("(?im)^\\s*(?:IVA(?:\\s+\\d+(?:[.,]\\d+)?%)?|VALOR\\s+IVA)\\s*[:$]?\\s*([0-9]+(?:[.,][0-9]{1,2})?)\\s*$");
    private static final Pattern subtotal0Pattern = Pattern.compile("(?im)^\\s*(?:SUBTOTAL\\s*0%|SUBTOTAL\\s+TARIFA\\s+0%)\\s*[:$]?\\s*([0-9]+(?:[.,][0-9]{1,2})?)\\s*$");
    /**
     * Only 12, 14 and 15 percent subtotals are read as the taxable base.
     */
    private static final Pattern subtotalTaxablePattern = Pattern.compile("(?im)^\\s*(?:SUBTOTAL\\s*(?:15|12|14)%|SUBTOTAL\\s+TARIFA\\s+(?:15|12|14)%)\\s*[:$]?\\s*([0-9]+(?:[.,][0-9]{1,2})?)\\s*$");
    /**
     * Takes 10 to 13 digits after the label; parse uses the last match in the text.
     */
    private static final Pattern counterpartyTaxIdPattern = Pattern.compile("(?i)(?:IDENTIFICACI[ÓO?]N|RUC/CI|C\\.?I\\.?/RUC)\\s*[:#]?\\s*(\\d{10,13})");
    private static final Pattern counterpartyNamePattern = Pattern.compile("(?im)^\\s*(?:RAZ[ÓO?]N\\s+SOCIAL\\s*/\\s*NOMBRES\\s+Y\\s+APELLIDOS|CLIENTE|COMPRADOR)\\s*[:]?\\s*(.+?)\\s*$");
    // Línea "R.U.C.:" seguida de 13 dígitos.
    private static final Pattern rucPattern = Pattern.compile("(?im)^\\s*R\\.?U\\.?C\\.?\\s*[:#]?\\s*(\\d{13})\\s*$");
    // Emisor como "RAZÓN SOCIAL: NOMBRE" (no la línea "RAZÓN SOCIAL / NOMBRES Y APELLIDOS" del comprador), o como nombre en la línea que termina en "FECHA Y HORA DE".
    private static final Pattern issuerNamePattern = Pattern.compile("(?im)^\\s*(?:RAZ[ÓO?]N\\s+SOCIAL(?!\\s*/)|EMISOR)\\s*[:]?\\s*(.+?)\\s*$");
    private static final Pattern issuerNameBeforeDatePattern = Pattern.compile("(?im)^\\s*(.+?)\\s+FECHA\\s+Y\\s+HORA\\s+DE\\s*$");

    public FinancialDocument parse(String text, Company company, String sourceFile) {
        // Null text is treated as empty; non-breaking spaces become plain spaces because Java's \s
        // does not match them and the patterns would otherwise fail.
        text = text == null ? "" : text.replace('\u00A0', ' ');
        FinancialDocument d = new FinancialDocument();
        d.id = UniqueIdUtil.withUniqueSuffix("DOC");
        d.companyId = company.id;
        d.source = Enums.SourceType.PDF_ONLY;
        d.sourceFile = sourceFile;
        d.pdfFile = sourceFile;
        // Starts ineligible and awaiting approval; eligibility is decided after validation below.
        d.taxEligible = false;
        d.approvalState = Enums.ApprovalState.IMPORTADO_VALIDAR;
        d.documentType = documentTypeOf(text);
        d.number = firstGroup(numberPattern, text);
        d.accessKey = firstGroup(accessKeyPattern, text);
        d.issueDate = parseDate(firstGroup(issueDatePattern, text));
        d.total = parseAmount(firstGroup(totalPattern, text));
        d.iva = parseAmount(firstGroup(ivaPattern, text));
        d.subtotal0 = parseAmount(firstGroup(subtotal0Pattern, text));
        d.subtotalTaxable = parseAmount(firstGroup(subtotalTaxablePattern, text));

        // The tax ID inside the access key is preferred over the printed R.U.C. line, which is
        // only used when the key is absent or malformed.
        String issuerTaxId = extractAccessKeyTaxId(d.accessKey);
        if (issuerTaxId.isBlank()) issuerTaxId = firstGroup(rucPattern, text);
        // When several identification labels appear, the last one wins.
        String cpTaxId = lastGroup(counterpartyTaxIdPattern, text);
        String issuerName = firstGroup(issuerNamePattern, text);
        if (issuerName.isBlank()) issuerName = firstGroup(issuerNameBeforeDatePattern, text);
        String counterpartyName = firstGroup(counterpartyNamePattern, text);
        d.issuerTaxId = issuerTaxId;
        d.issuerName = issuerName;
        d.counterpartyTaxId = cpTaxId;
        d.counterpartyName = counterpartyName;

        // Emitido si el RUC del emisor es el de la empresa; recibido si el RUC de la empresa aparece como comprador o en otro número del texto.
        if (TaxIdUtil.sameTaxId(company.taxId, issuerTaxId)) {
            d.direction = Enums.Direction.EMITIDO;
            // A missing issuer name on an issued document is filled with the company's own name.
            if (d.issuerName.isBlank()) d.issuerName = company.name;
        } else if (TaxIdUtil.sameTaxId(company.taxId, cpTaxId) || hasOtherTaxId(text, company.taxId, issuerTaxId)) {
            d.direction = Enums.Direction.RECIBIDO;
            // Overwrites the extracted counterparty ID with the company's, even when the match
            // came only from another number in the text.
            d.counterpartyTaxId = company.taxId;
            if (d.counterpartyName.isBlank()) d.counterpartyName = company.name;
        } else {
            d.direction = Enums.Direction.DESCONOCIDO;
        }

        // When no total line was found, it is rebuilt from the parts: subtotal0 10, taxable 100
        // and IVA 15 give 125.
        if (d.total == 0 && (d.subtotal0 + d.subtotalTaxable + d.iva) > 0) d.total = d.subtotal0 + d.subtotalTaxable + d.iva;
        d.dueDate = d.issueDate == null ? null : d.issueDate.plusDays(30);
        // Any one missing key value or an unknown direction forces review.
        boolean needsReview = d.number.isBlank() || d.issueDate == null || d.total <= 0 || d.direction == Enums.Direction.DESCONOCIDO;
        d.validationStatus = needsReview ? "PENDIENTE_VALIDACION" : "VALIDADO_PDF";
        d.taxEligible = !needsReview;
        d.note = needsReview
                ? "PDF/RIDE incompleto o con datos no concluyentes. Revise y complete antes de usarlo en análisis tributario/financiero."
                : "Solo PDF/RIDE. Datos reconocidos; XML sigue siendo la fuente tributaria principal.";
        return d;
    }

    private boolean hasOtherTaxId(String text, String companyTaxId, String issuerTaxId) {
        // The 49-digit access key never yields a hit here, because \b cannot fall between two
        // digits; the issuer's own ID is skipped so it cannot count as the company appearing
        // elsewhere.
        var matcher = Pattern.compile("\\b\\d{10,13}\\b").matcher(text);
        while (matcher.find()) {
            String id = matcher.group();
            if (Objects.equals(id, issuerTaxId)) continue;
            if (TaxIdUtil.sameTaxId(companyTaxId, id)) return true;
        }
        return false;
    }

    private String extractAccessKeyTaxId(String key) {
        String digits = TaxIdUtil.digits(key);
        // Anything but a 49-digit key returns "", so parse falls back to the R.U.C. line.
        if (digits.length() != 49) return "";
        // Skips the first 10 digits and returns the next 13 as the issuer's tax ID.
        String afterDate = digits.substring(10);
        return afterDate.substring(0, 13);
    }

    private String documentTypeOf(String text) {
        String t = text == null ? "" : text.toUpperCase(Locale.ROOT);
        // Checks run in this order, so text containing both a retention heading and "FACTURA" is
        // classed as a retention.
        if (t.contains("COMPROBANTE DE RETEN")) return "RETENCIÓN";
        if (t.contains("NOTA DE CRÉDITO") || t.contains("NOTA DE CREDITO")) return "NOTA DE CRÉDITO";
        if (t.contains("NOTA DE DÉBITO") || t.contains("NOTA DE DEBITO")) return "NOTA DE DÉBITO";
        if (t.contains("FACTURA")) return "FACTURA";
        return "DOCUMENTO PDF";
    }

    private String firstGroup(Pattern p, String text) {
        var m = p.matcher(text == null ? "" : text);
        // Returns the trimmed first capture group, or "" when nothing matches.
        return m.find() ? m.group(1).trim() : "";
    }

    private String lastGroup(Pattern p, String text) {
        var m = p.matcher(text == null ? "" : text);
        String out = "";
        while (m.find()) out = m.group(1).trim();
        return out;
    }

    private double parseAmount(String v) {
        try { return v == null || v.isBlank() ? 0 : Double.parseDouble(v.replace(",", ".")); } catch (Exception e) { return 0; }
    }

    private LocalDate parseDate(String v) {
        if (v == null || v.isBlank()) return null;
        // Dashes become slashes so both separators share the d/M/yyyy pattern, which also accepts
        // two-digit days and months; invalid dates return null.
        v = v.replace('-', '/');
        try { return LocalDate.parse(v, DateTimeFormatter.ofPattern("d/M/yyyy")); } catch (Exception e) { return null; }
    }
}
