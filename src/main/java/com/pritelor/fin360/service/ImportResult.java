/*
 * Holds the counters and messages of one import run, which importers increment in place, and
 * renders them as a multi-line Spanish summary.
 */
package com.pritelor.fin360.service;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {
    public int xmlReviewed, pdfReviewed, excelRows, bankMovements, newCount, relatedCount, duplicateCount, ignoredCount, rejectedCount;
    /**
     * Per-row rejection texts such as "Fila 2: ..." are appended here.
     */
    public final List<String> messages = new ArrayList<>();

    public String toSummary() {
        return "XML revisados: " + xmlReviewed + "\nPDF revisados: " + pdfReviewed + "\nFilas Excel: " + excelRows + "\nMovimientos bancarios: " + bankMovements +
                "\nNuevos: " + newCount + "\nRelacionados XML/PDF: " + relatedCount + "\nDuplicados: " + duplicateCount +
                "\nIgnorados: " + ignoredCount + "\nRechazados: " + rejectedCount;
    }
}
