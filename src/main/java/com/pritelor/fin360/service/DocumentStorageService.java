/*
 * Maps electronic invoices and retentions to paths under a per-company documents root taken from
 * WorkstationSettings. Paths are laid out as company folder, year, two-digit month, then a
 * numbered stage folder, and stage XML is written there. The path getters create the directories
 * they return, and resolving a month folder creates all six stage folders. File names combine a
 * document prefix with the document number passed through safe(), so a record with a fixed issue
 * date maps to the same paths each time. The save methods write every stage whose XML is present
 * in memory, replacing earlier files.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.persistence.WorkstationSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Locale;

/**
 * Gestiona archivos documentales locales.
 *
 * <p>Los archivos se organizan por empresa, año/mes y etapa SRI de cada comprobante.</p>
 */
public final class DocumentStorageService {

    /**
     * Supplies the documents root for each company id.
     */
    private final WorkstationSettings settings;

    /**
     * Etapas de conservación XML.
     * AUTORIZADO es el XML con autorización SRI; RIDE contiene la representación impresa.
     */
    public enum Stage {
        /**
         * The constants run in the same order as the numbered folders 01 to 06 in stageFolderName,
         * and dateDirectory creates them in this order.
         */
        GENERADO,
        FIRMADO,
        ENVIADO,
        RECIBIDO,
        AUTORIZADO,
        RIDE
    }

    public DocumentStorageService(WorkstationSettings settings) {
        this.settings = settings;
    }

    public WorkstationSettings getSettings() {
        return settings;
    }

    public Path companyDirectory(Company company) throws IOException {
        // A null company asks the settings for the root with an empty id and gets the folder
        // SIN_RUC_EMPRESA.
        Path path = settings.getCompanyDocumentsPath(company == null ? "" : company.id)
                .resolve(companyFolderName(company));
        Files.createDirectories(path);
        return path;
    }

    public Path invoiceDateDirectory(ElectronicInvoice invoice, Company company) throws IOException {
        // A record without an issue date goes into the current month's folder, so its location
        // depends on the day the call is made.
        return dateDirectory(company, invoice.issueDate == null ? LocalDate.now() : invoice.issueDate);
    }

    public Path retentionDateDirectory(ElectronicRetention retention, Company company) throws IOException {
        return dateDirectory(company, retention.issueDate == null ? LocalDate.now() : retention.issueDate);
    }

    /** Carpeta por AÑO/MES. Las carpetas de todas las etapas se crean aunque queden vacías. */
    public Path dateDirectory(Company company, LocalDate issueDate) throws IOException {
        // Month values are zero-padded, so month 3 becomes folder 03 under its year.
        LocalDate effectiveDate = issueDate == null ? LocalDate.now() : issueDate;
        Path path = companyDirectory(company)
                .resolve(String.valueOf(effectiveDate.getYear()))
                .resolve(String.format(Locale.ROOT, "%02d", effectiveDate.getMonthValue()));
        Files.createDirectories(path);
        // Each call recreates any missing stage folder, which is why empty stage folders exist for
        // every month touched.
        for (Stage stage : Stage.values()) {
            stageDirectory(path, stage);
        }
        return path;
    }

    public Path invoiceStageDirectory(ElectronicInvoice invoice, Company company, Stage stage) throws IOException {
        return stageDirectory(invoiceDateDirectory(invoice, company), stage);
    }

    public Path retentionStageDirectory(ElectronicRetention retention, Company company, Stage stage) throws IOException {
        return stageDirectory(retentionDateDirectory(retention, company), stage);
    }

    private Path stageDirectory(Path monthDirectory, Stage stage) throws IOException {
        Path path = monthDirectory.resolve(stageFolderName(stage));
        Files.createDirectories(path);
        return path;
    }

    /**
     * Despite its name, this writes the XML and returns the file path. A signed invoice, for
     * example, becomes FAC_<number>_FIRMADO.xml in 02_FIRMADOS.
     */
    public Path invoiceStageXmlPath(ElectronicInvoice invoice, Company company, Stage stage, String xml) throws IOException {
        return writeXml(invoiceStageDirectory(invoice, company, stage)
                .resolve(invoiceFileBaseName(invoice) + "_" + stage.name() + ".xml"), xml);
    }

    public Path retentionStageXmlPath(ElectronicRetention retention, Company company, Stage stage, String xml) throws IOException {
        return writeXml(retentionStageDirectory(retention, company, stage)
                .resolve(retentionFileBaseName(retention) + "_" + stage.name() + ".xml"), xml);
    }

    /**
     * This only builds the PDF path; the stage folders are created, but the file is not written.
     */
    public Path ridePath(ElectronicInvoice invoice, Company company) throws IOException {
        return invoiceStageDirectory(invoice, company, Stage.RIDE)
                .resolve("RIDE_" + invoiceFileBaseName(invoice) + ".pdf");
    }

    public Path thermalRidePath(ElectronicInvoice invoice, Company company) throws IOException {
        return invoiceStageDirectory(invoice, company, Stage.RIDE)
                .resolve("RIDE_TERMICO_" + invoiceFileBaseName(invoice) + ".pdf");
    }

    /**
     * The caller's file name is sanitized and given a .xml extension if missing, then prefixed
     * with the base name and "_".
     */
    public Path invoiceStageNamedXmlPath(ElectronicInvoice invoice, Company company, Stage stage, String fileName, String xml) throws IOException {
        return writeXml(invoiceStageDirectory(invoice, company, stage)
                .resolve(invoiceFileBaseName(invoice) + "_" + xmlFileName(fileName)), xml);
    }

    public Path retentionStageNamedXmlPath(ElectronicRetention retention, Company company, Stage stage, String fileName, String xml) throws IOException {
        return writeXml(retentionStageDirectory(retention, company, stage)
                .resolve(retentionFileBaseName(retention) + "_" + xmlFileName(fileName)), xml);
    }

    /** XML autorizado del SRI. */
    public Path invoiceAuthorizedXmlPath(ElectronicInvoice invoice, Company company) throws IOException {
        // This name differs from the AUTORIZACION.xml copy that saveInvoiceFiles also writes.
        // DocumentRecoveryService writes and reads this one.
        return invoiceStageDirectory(invoice, company, Stage.AUTORIZADO)
                .resolve("XML_" + invoiceFileBaseName(invoice) + "_AUTORIZADO.xml");
    }

    public Path retentionAuthorizedXmlPath(ElectronicRetention retention, Company company) throws IOException {
        return retentionStageDirectory(retention, company, Stage.AUTORIZADO)
                .resolve("XML_" + retentionFileBaseName(retention) + "_AUTORIZADO.xml");
    }

    /**
     * Same path as invoiceAuthorizedXmlPath.
     */
    public Path authorizedXmlPath(ElectronicInvoice invoice, Company company) throws IOException {
        return invoiceAuthorizedXmlPath(invoice, company);
    }

    public Path invoiceDeliveryDirectory(ElectronicInvoice invoice, Company company) throws IOException {
        // 07_ENTREGA is not a Stage, so it is created only here, per document, beside the stage
        // folders.
        Path path = invoiceDateDirectory(invoice, company).resolve("07_ENTREGA").resolve(invoiceFileBaseName(invoice));
        Files.createDirectories(path);
        return path;
    }

    public Path retentionDeliveryDirectory(ElectronicRetention retention, Company company) throws IOException {
        Path path = retentionDateDirectory(retention, company).resolve("07_ENTREGA").resolve(retentionFileBaseName(retention));
        Files.createDirectories(path);
        return path;
    }

    /** Persiste todas las etapas que existan en memoria del comprobante. */
    public void saveInvoiceFiles(ElectronicInvoice invoice, Company company) throws IOException {
        // Each stage is written only when its XML is non-null and non-blank.
        if (invoice.xmlUnsigned != null && !invoice.xmlUnsigned.isBlank()) {
            invoiceStageXmlPath(invoice, company, Stage.GENERADO, invoice.xmlUnsigned);
        }
        if (invoice.xmlSigned != null && !invoice.xmlSigned.isBlank()) {
            invoiceStageXmlPath(invoice, company, Stage.FIRMADO, invoice.xmlSigned);
            // The ENVIADO copy holds the same signed XML. It is written once either the receipt or
            // the authorization state is non-blank.
            if ((invoice.receiptState != null && !invoice.receiptState.isBlank())
                    || (invoice.authorizationState != null && !invoice.authorizationState.isBlank())) {
                invoiceStageXmlPath(invoice, company, Stage.ENVIADO, invoice.xmlSigned);
            }
        }
        if (invoice.receiptXml != null && !invoice.receiptXml.isBlank()) {
            invoiceStageNamedXmlPath(invoice, company, Stage.RECIBIDO, "RECEPCION.xml", invoice.receiptXml);
        }
        if (invoice.authorizationXml != null && !invoice.authorizationXml.isBlank()) {
            invoiceStageNamedXmlPath(invoice, company, Stage.AUTORIZADO, "AUTORIZACION.xml", invoice.authorizationXml);
            // Copia compatible para recuperación rápida.
            writeXml(invoiceAuthorizedXmlPath(invoice, company), invoice.authorizationXml);
        }
    }

    /**
     * Same stage rules as saveInvoiceFiles, using the retention's paths and RET_ names.
     */
    public void saveRetentionFiles(ElectronicRetention retention, Company company) throws IOException {
        if (retention.xmlUnsigned != null && !retention.xmlUnsigned.isBlank()) {
            retentionStageXmlPath(retention, company, Stage.GENERADO, retention.xmlUnsigned);
        }
        if (retention.xmlSigned != null && !retention.xmlSigned.isBlank()) {
            retentionStageXmlPath(retention, company, Stage.FIRMADO, retention.xmlSigned);
            if ((retention.receiptState != null && !retention.receiptState.isBlank())
                    || (retention.authorizationState != null && !retention.authorizationState.isBlank())) {
                retentionStageXmlPath(retention, company, Stage.ENVIADO, retention.xmlSigned);
            }
        }
        if (retention.receiptXml != null && !retention.receiptXml.isBlank()) {
            retentionStageNamedXmlPath(retention, company, Stage.RECIBIDO, "RECEPCION.xml", retention.receiptXml);
        }
        if (retention.authorizationXml != null && !retention.authorizationXml.isBlank()) {
            retentionStageNamedXmlPath(retention, company, Stage.AUTORIZADO, "AUTORIZACION.xml", retention.authorizationXml);
            writeXml(retentionAuthorizedXmlPath(retention, company), retention.authorizationXml);
        }
    }

    private static Path writeXml(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        // Null content writes an empty file. An existing file is truncated and replaced.
        Files.writeString(path, content == null ? "" : content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return path;
    }

    private static String invoiceFileBaseName(ElectronicInvoice invoice) {
        // A null invoice gives FAC_SIN_DATO. Code "04" with number N gives NC_ followed by
        // safe(N).
        return documentTypePrefix(invoice == null ? "01" : invoice.sriDocumentCode()) + "_"
                + safe(invoice == null ? "SIN_DATO" : invoice.documentNumber());
    }

    private static String retentionFileBaseName(ElectronicRetention retention) {
        // Retentions always use RET_, whatever their document code.
        return "RET_" + safe(retention == null ? "SIN_DATO" : retention.documentNumber());
    }

    private static String companyFolderName(Company company) {
        // The trade name is used unless it is null or blank, in which case the legal name is used.
        // Both parts go through safe(), so a missing tax id shows as SIN_DATO.
        return (company == null ? "SIN_RUC" : safe(company.taxId))
                + "_" + (company == null ? "EMPRESA" : safe(company.tradeName == null || company.tradeName.isBlank() ? company.name : company.tradeName));
    }

    private static String documentTypePrefix(String code) {
        // Only codes 03 to 07 have their own prefix. Any other code, including 01, gives FAC.
        return switch (code) {
            case "03" -> "LC";
            case "04" -> "NC";
            case "05" -> "ND";
            case "06" -> "GR";
            case "07" -> "RET";
            default -> "FAC";
        };
    }


    private static String xmlFileName(String fileName) {
        // The extension test ignores case. "recepcion" gains .xml, while "DATA.XML" is kept as is.
        String clean = safe(fileName);
        return clean.toLowerCase(Locale.ROOT).endsWith(".xml") ? clean : clean + ".xml";
    }

    private static String stageFolderName(Stage stage) {
        return switch (stage) {
            case GENERADO -> "01_GENERADOS";
            case FIRMADO -> "02_FIRMADOS";
            case ENVIADO -> "03_ENVIADOS";
            case RECIBIDO -> "04_RECIBIDOS";
            case AUTORIZADO -> "05_AUTORIZADOS";
            case RIDE -> "06_RIDE";
        };
    }

    public static String safe(String value) {
        // The value is trimmed first, so edge whitespace does not turn into underscores. Then each
        // of \ / : * ? " < > | becomes '_', and each run of whitespace becomes a single '_'. For
        // example, " A/B  c " gives "A_B_c".
        String clean = (value == null ? "" : value.trim())
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", "_");
        // Null or blank input gives SIN_DATO, so a path segment is never empty.
        return clean.isBlank() ? "SIN_DATO" : clean;
    }
}
