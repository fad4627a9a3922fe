/*
 * Reads an .xlsx workbook through XlsxMiniReader, finds the sheet whose normalized name is
 * "documentos" and turns each non-blank data row into a FinancialDocument for the given company.
 * The first row is the header: headerIndex maps normalized column titles to positions,
 * requireColumns stops the import if a mandatory column is absent, and cellValue looks columns up
 * through the same normalize, so accents, case and punctuation in titles don't matter. A failure
 * inside one row is counted and reported in the shared ImportResult, and the remaining rows are
 * still processed.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.TaxIdUtil;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;

import java.io.File;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GestionExcelImporter {
    private final XlsxMiniReader reader = new XlsxMiniReader();

    public List<FinancialDocument> importSheet(File file, Company company, ImportResult result) throws Exception {
        List<XlsxMiniReader.SheetData> sheets = reader.readSheets(file);
        // The sheet name is compared after normalize, so "DOCUMENTOS" and "Documentos" both match;
        // a workbook without it throws before any row is read.
        var documents = sheets.stream().filter(s -> normalize(s.getName()).equals("documentos")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("El libro no contiene la hoja DOCUMENTOS de Gestión 360."));
        // An empty sheet returns an immutable empty list and leaves the result counters untouched.
        if (documents.getRows().isEmpty()) return List.of();
        // If two header titles normalize to the same key, the later column wins because put
        // overwrites.
        Map<String, Integer> h = headerIndex(documents.getRows().get(0));
        requireColumns(h, "tipo comprobante", "no comprobante", "fecha emision", "ruc emisor", "razon social emisor", "valor total");
        List<FinancialDocument> out = new ArrayList<>();
        for (int r = 1; r < documents.getRows().size(); r++) {
            var row = documents.getRows().get(r);
            // Rows whose cells are all blank are skipped and are not counted in excelRows.
            if (row.stream().allMatch(String::isBlank)) continue;
            // Counted before parsing, so rejected rows are included in excelRows as well as in
            // rejectedCount.
            result.excelRows++;
            try {
                FinancialDocument d = new FinancialDocument();
                d.id = UniqueIdUtil.withUniqueSuffix("DOC");
                d.companyId = company.id;
                d.source = Enums.SourceType.GESTION_EXCEL;
                d.sourceFile = file.getName();
                d.documentType = cellValue(row, h, "tipo comprobante");
                d.number = cellValue(row, h, "no comprobante");
                d.issueDate = parseDate(cellValue(row, h, "fecha emision"));
                d.issuerTaxId = cellValue(row, h, "ruc emisor");
                d.issuerName = cellValue(row, h, "razon social emisor");
                // Optional columns that are absent from the header come back as "" from cellValue
                // instead of failing the row.
                d.counterpartyName = cellValue(row, h, "cliente razon social");
                d.counterpartyTaxId = cellValue(row, h, "identificacion cliente");
                d.accessKey = cellValue(row, h, "clave de acceso autorizacion");
                d.paymentMethod = cellValue(row, h, "forma de pago");
                d.modifiedDocument = cellValue(row, h, "comprobante modificado");
                d.description = cellValue(row, h, "detalle linea principal");
                // parseNumber maps blank or unparseable cells to 0, so a bad amount does not
                // reject the row.
                d.subtotal0 = parseNumber(cellValue(row, h, "subtotal 0"));
                d.subtotalNonTaxable = parseNumber(cellValue(row, h, "subtotal no objeto iva"));
                d.subtotalExempt = parseNumber(cellValue(row, h, "subtotal exento iva"));
                double subNetoSinImpuestos = parseNumber(cellValue(row, h, "subtotal sin impuestos"));
                d.discount = parseNumber(cellValue(row, h, "total descuento"));
                d.total = parseNumber(cellValue(row, h, "valor total"));
                d.pdfFile = cellValue(row, h, "archivo pdf");
                // Base gravada agregada en subtotalTaxable; el IVA se calcula por diferencia.
                d.subtotalTaxable = Math.max(0, subNetoSinImpuestos - d.subtotal0 - d.subtotalNonTaxable - d.subtotalExempt);
                // Example: total 115 and sin impuestos 100 (already net of any discount) give IVA
                // 15. Negative results are clamped to 0.
                d.iva = Math.max(0, d.total - subNetoSinImpuestos);
                d.direction = directionOf(d, company);
                // Spreadsheet rows are always marked tax-eligible, unlike PDF-only documents,
                // which must pass validation first.
                d.taxEligible = true;
                // Due date is issue date plus 30 days; it stays null when the date cell could not
                // be parsed.
                d.dueDate = d.issueDate == null ? null : d.issueDate.plusDays(30);
                out.add(d);
            } catch (Exception e) {
                // r counts from 0 with the header at index 0, so r + 1 is the row number the user
                // sees in the sheet; r = 1 is reported as "Fila 2".
                result.rejectedCount++;
                result.messages.add("Fila " + (r + 1) + ": " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * The issuer check runs first, so a document where the company is both issuer and client is
     * EMITIDO.
     */
    private Enums.Direction directionOf(FinancialDocument d, Company c) {
        if (TaxIdUtil.sameTaxId(c.taxId, d.issuerTaxId)) return Enums.Direction.EMITIDO;
        if (TaxIdUtil.sameTaxId(c.taxId, d.counterpartyTaxId)) return Enums.Direction.RECIBIDO;
        return Enums.Direction.DESCONOCIDO;
    }

    private Map<String, Integer> headerIndex(List<String> header) {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < header.size(); i++) out.put(normalize(header.get(i)), i);
        return out;
    }

    private void requireColumns(Map<String, Integer> h, String... columns) {
        for (String c : columns) if (!h.containsKey(normalize(c))) throw new IllegalArgumentException("Columna requerida no encontrada: " + c);
    }

    private String cellValue(List<String> row, Map<String, Integer> h, String column) {
        Integer idx = h.get(normalize(column));
        // A missing column or a row shorter than the header yields "" rather than an index error.
        return idx == null || idx < 0 || idx >= row.size() ? "" : row.get(idx).trim();
    }

    /**
     * Example: "Fecha Emisión" loses its accent and case to become "fecha emision", and "Clave de
     * Acceso/Autorización" becomes "clave de acceso autorizacion" because "/" and other symbols
     * turn into single spaces.
     */
    private String normalize(String s) {
        if (s == null) return "";
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        s = s.toLowerCase(Locale.ROOT).replace("/", " ");
        s = s.replaceAll("[^a-z0-9%]+", " ").trim();
        return s.replaceAll(" +", " ");
    }

    private double parseNumber(String v) {
        // Commas are read as decimal points, so "12,50" gives 12.5; blank, null or unparseable
        // input gives 0.
        try { return v == null || v.isBlank() ? 0 : Double.parseDouble(v.replace(",", ".").trim()); } catch (Exception ignored) { return 0; }
    }

    private LocalDate parseDate(String v) {
        if (v == null || v.isBlank()) return null;
        String x = v.trim();
        try {
            // Numeric text between 20000 and 80000 is taken as an Excel day serial counted from
            // the 1899-12-30 base; floor drops any time fraction, so 45000.75 becomes 45000 days.
            double serial = Double.parseDouble(x);
            if (serial > 20000 && serial < 80000) return LocalDate.of(1899, 12, 30).plusDays((long) Math.floor(serial));
        } catch (Exception ignored) {}
        // Tried in order: ISO year-month-day, then zero-padded day/month/year, then unpadded; text
        // longer than 10 characters is cut to 10 so a trailing time is ignored, and null is
        // returned when no format fits.
        for (DateTimeFormatter f : List.of(DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("dd/MM/yyyy"), DateTimeFormatter.ofPattern("d/M/yyyy"))) {
            try { return LocalDate.parse(x.length() > 10 ? x.substring(0, 10) : x, f); } catch (Exception ignored) {}
        }
        return null;
    }
}
