/*
 * Imports SRI electronic documents for the active company from a folder, a ZIP archive, or a
 * single XML or PDF file, and saves once at the end. XML files are the primary source; a PDF with
 * the same base file name is recorded as the XML's companion. Only PDFs without a matching XML are
 * parsed from their extracted text. Each new document is reported, appended to the shared document
 * list and, when issued, has its customer ensured. Duplicates, unreadable files and parse errors
 * are tallied in an ImportResult with per-file messages instead of stopping the import.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Importacion de carpetas, ZIP, XML y PDF del SRI.
 */
public class DocumentImportService {
    /**
     * Supplies the active company, duplicate checks, reporting, the document list that imports
     * append to, and the final save.
     */
    private final AppService appService;
    private final SriXmlParser sriXmlParser = new SriXmlParser();
    private final PdfTextExtractor pdfTextExtractor = new PdfTextExtractor();
    private final PdfRideParser pdfRideParser = new PdfRideParser();

    public DocumentImportService(AppService appService) { this.appService = appService; }

    /**
     * The kind of input is decided by a directory check or its extension, case-insensitively, and
     * other files are rejected before anything is read. Per-file problems are counted, not thrown,
     * so save runs after any import that reaches the end. An I/O error while walking a folder or
     * opening a ZIP propagates and skips the save.
     */
    public ImportResult importFile(File selectedFile) throws Exception {
        Company company = requireCompany();
        ImportResult result = new ImportResult();
        if (selectedFile.isDirectory()) {
            importFolder(selectedFile.toPath(), company, result);
        } else if (selectedFile.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            importZip(selectedFile, company, result);
        } else if (selectedFile.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
            // A single XML is imported without a PDF link.
            importXml(Files.readAllBytes(selectedFile.toPath()), selectedFile.getName(), null, company, result);
        } else if (selectedFile.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            importPdf(Files.readAllBytes(selectedFile.toPath()), selectedFile.getName(), company, result);
        } else {
            throw new IllegalArgumentException("Seleccione una carpeta, ZIP, XML o PDF.");
        }
        appService.save();
        return result;
    }

    /**
     * Pairing is by base file name across all subfolders of the recursive walk. If two PDFs share
     * a base name, the one found later replaces the earlier in the map, so only one of them is
     * linked or imported.
     */
    private void importFolder(Path folder, Company company, ImportResult result) throws Exception {
        Map<String, Path> pdfs = new HashMap<>();
        try (var walk = Files.walk(folder)) {
            for (Path path : walk.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                if (name.toLowerCase(Locale.ROOT).endsWith(".pdf")) pdfs.put(baseKey(name), path);
            }
        }
        try (var walk = Files.walk(folder)) {
            for (Path path : walk.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                if (name.toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    Path pdf = pdfs.get(baseKey(name));
                    // Only the PDF's file name, not its path, is stored on the document.
                    importXml(Files.readAllBytes(path), name, pdf == null ? null : pdf.getFileName().toString(), company, result);
                }
            }
        }
        for (var entry : pdfs.entrySet()) {
            // A PDF with a matching XML is counted as reviewed but not parsed, since the XML
            // import already linked it.
            if (!hasMatchingXml(folder, entry.getKey())) importPdf(Files.readAllBytes(entry.getValue()), entry.getValue().getFileName().toString(), company, result);
            else result.pdfReviewed++;
        }
    }

    /**
     * An I/O error gives false, so the PDF is then imported on its own.
     */
    private boolean hasMatchingXml(Path folder, String baseKey) {
        try (var walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).anyMatch(path -> {
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                return name.endsWith(".xml") && baseKey(path.getFileName().toString()).equals(baseKey);
            });
        } catch (Exception ignored) { return false; }
    }

    /**
     * Same pairing as for folders, within one archive. Pairing keys ignore the directory part of entry
     * names, and insertion order keeps imports in entry order.
     */
    private void importZip(File zipFile, Company company, ImportResult result) throws Exception {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // XMLs are keyed by full entry name, so same-named XMLs in different directories are
            // all imported; PDFs are keyed by base name.
            Map<String, ZipEntry> xmls = new LinkedHashMap<>();
            Map<String, ZipEntry> pdfs = new LinkedHashMap<>();
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                if (entry.isDirectory()) continue;
                String lower = entry.getName().toLowerCase(Locale.ROOT);
                if (lower.endsWith(".xml")) xmls.put(entry.getName(), entry);
                else if (lower.endsWith(".pdf")) pdfs.put(baseKey(entry.getName()), entry);
            }
            for (var entry : xmls.entrySet()) {
                byte[] bytes = readEntry(zip, entry.getValue());
                ZipEntry pdf = pdfs.get(baseKey(entry.getKey()));
                importXml(bytes, entry.getValue().getName(), pdf == null ? null : pdf.getName(), company, result);
            }
            for (var entry : pdfs.entrySet()) {
                if (xmls.keySet().stream().noneMatch(name -> baseKey(name).equals(entry.getKey()))) importPdf(readEntry(zip, entry.getValue()), entry.getValue().getName(), company, result);
                else result.pdfReviewed++;
            }
        }
    }

    /**
     * xmlReviewed counts every attempt, failures included. relatedCount rises as soon as a PDF is
     * linked, before the duplicate check, so a duplicate with a PDF adds to both relatedCount and
     * duplicateCount.
     */
    private void importXml(byte[] bytes, String sourceName, String pdfRef, Company company, ImportResult result) {
        result.xmlReviewed++;
        try {
            FinancialDocument document = sriXmlParser.parseSriDocument(new ByteArrayInputStream(bytes), company, sourceName);
            if (pdfRef != null && !pdfRef.isBlank()) {
                document.pdfFile = pdfRef;
                document.source = Enums.SourceType.XML_PDF;
                result.relatedCount++;
            }
            if (appService.hasDuplicateDocument(company.id, document.accessKey, document.number)) {
                result.duplicateCount++;
                return;
            }
            // Reporting comes before the add, so a report failure lands in the catch and leaves
            // the document out of the list, counted as rejected.
            appService.reportDocumentToLicense(document);
            appService.reportImportedDocument(document, "IMPORT_XML");
            appService.getAppData().documents.add(document);
            if (document.direction == Enums.Direction.EMITIDO) appService.ensureCustomerForDocument(document);
            result.newCount++;
        } catch (Exception ex) {
            result.rejectedCount++;
            result.messages.add(sourceName + ": " + ex.getMessage());
        }
    }

    /**
     * A PDF that matches an existing document of the same company by a non-blank access key or
     * number only attaches its file name to that document. Otherwise the parsed PDF is added as a
     * new document.
     */
    private void importPdf(byte[] bytes, String sourceName, Company company, ImportResult result) {
        result.pdfReviewed++;
        try {
            String text = pdfTextExtractor.extractText(bytes);
            if (text == null || text.isBlank()) {
                result.ignoredCount++;
                result.messages.add(sourceName + ": PDF sin texto extraíble.");
                return;
            }
            FinancialDocument document = pdfRideParser.parse(text, company, sourceName);
            // The search runs over the in-memory list, so documents added earlier in the same
            // import are matched too.
            Optional<FinancialDocument> existing = appService.getAppData().documents.stream()
                    .filter(d -> Objects.equals(d.companyId, company.id))
                    .filter(d -> (!document.accessKey.isBlank() && document.accessKey.equals(d.accessKey)) || (!document.number.isBlank() && document.number.equals(d.number)))
                    .findFirst();
            if (existing.isPresent()) {
                FinancialDocument doc = existing.get();
                doc.pdfFile = sourceName;
                // Only an XML source is upgraded; other sources keep their value.
                if (doc.source == Enums.SourceType.XML) doc.source = Enums.SourceType.XML_PDF;
                result.relatedCount++;
                return;
            }
            appService.reportDocumentToLicense(document);
            appService.reportImportedDocument(document, "IMPORT_PDF");
            appService.getAppData().documents.add(document);
            if (document.direction == Enums.Direction.EMITIDO) appService.ensureCustomerForDocument(document);
            result.newCount++;
            if ("PENDIENTE_VALIDACION".equals(document.validationStatus)) result.messages.add(sourceName + ": PDF incorporado en Pendiente de validación; complete sentido, tercero o valores antes de usarlo.");
        } catch (Exception ex) {
            result.rejectedCount++;
            result.messages.add(sourceName + ": " + ex.getMessage());
        }
    }

    private Company requireCompany() {
        Company company = appService.getActiveCompany();
        if (company == null) throw new IllegalStateException("Cree y seleccione una empresa/contribuyente antes de importar.");
        return company;
    }

    /**
     * Strips the directory and the last extension, trims, and lower-cases; "Docs/FAC-001.XML"
     * gives "fac-001", and "a.b.pdf" gives "a.b".
     */
    private String baseKey(String fileName) {
        String name = Paths.get(fileName).getFileName().toString();
        int dot = name.lastIndexOf('.');
        return (dot < 0 ? name : name.substring(0, dot)).trim().toLowerCase(Locale.ROOT);
    }

    private byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        // The whole entry is read into memory.
        try (InputStream in = zip.getInputStream(entry)) { return in.readAllBytes(); }
    }
}
