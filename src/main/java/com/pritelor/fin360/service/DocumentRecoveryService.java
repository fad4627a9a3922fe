/*
 * Rebuilds an authorized invoice's or retention's SRI authorization XML and RIDE PDF on disk from
 * the data stored in the record. When the stored XML is blank, it can ask the SRI client for it by
 * access key. Each restore method fills missing authorization fields from the XML, stores its
 * SHA-256, and writes it to the AUTORIZADO path from DocumentStorageService. It then renders the
 * PDF, first with the preferred template and, if that fails, again with none. It records an audit
 * entry and calls appService.save() before returning a RecoveryResult. The export methods run a
 * restore with SRI fetch allowed and copy both files into an emptied delivery folder.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.DeepCopy;
import com.pritelor.fin360.einvoice.RetentionRidePdfRenderer;
import com.pritelor.fin360.einvoice.RidePdfRenderer;
import com.pritelor.fin360.einvoice.SriAuthorizedXml;
import com.pritelor.fin360.einvoice.SriCertificationClient;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.RideTemplate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Reconstruye archivos documentales locales desde los datos autorizados guardados en la base.
 *
 * <p>Restaura primero el XML autorizado del SRI y luego regenera el RIDE PDF con el generador
 * del sistema.</p>
 */
public final class DocumentRecoveryService {

    private final AppService appService;
    /**
     * One client per service instance, used only when the stored authorization XML is blank and
     * the caller allows an SRI query.
     */
    private final SriCertificationClient certificationClient = new SriCertificationClient();

    public DocumentRecoveryService(AppService appService) {
        this.appService = appService;
    }

    /**
     * Throws IllegalArgumentException for a null invoice, no active company, or a state other than
     * AUTORIZADO (compared case-insensitively). Fields on the invoice are changed in place and
     * persisted by the later save. The result has success false with both paths null when no XML
     * is available, and success false with only xmlPath when the PDF cannot be produced.
     */
    public RecoveryResult restoreInvoice(ElectronicInvoice invoice, boolean allowSriFetch) throws Exception {
        Company company = appService.getActiveCompany();
        if (invoice == null || company == null) {
            throw new IllegalArgumentException("Seleccione un comprobante y una empresa activa.");
        }
        if (!"AUTORIZADO".equalsIgnoreCase(invoice.authorizationState)) {
            throw new IllegalArgumentException("Solo se restauran comprobantes AUTORIZADOS.");
        }
        boolean fetchedFromSri = false;
        String xml = trimToEmpty(invoice.authorizationXml);
        // SRI is queried only when all three conditions hold. fetchedFromSri stays true even if
        // the answer is not AUTORIZADO; in that case xml stays blank and the method returns below
        // without an audit entry.
        if (xml.isBlank() && allowSriFetch && !blank(invoice.accessKey)) {
            SriCertificationClient.SriResponse response = certificationClient.authorize(invoice.accessKey, invoice.environment);
            fetchedFromSri = true;
            if ("AUTORIZADO".equalsIgnoreCase(response.getStatus())) {
                // An authorized answer overwrites all four fields. The record keeps the response
                // text as received, while the local xml used for the file and the hash is trimmed.
                invoice.authorizationXml = response.getXml();
                invoice.authorizationDate = SriAuthorizedXml.authorizationDate(response.getXml());
                invoice.authorizationNumber = SriAuthorizedXml.authorizationNumber(response.getXml());
                invoice.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(response.getXml());
                xml = trimToEmpty(response.getXml());
            }
        }
        // This early return skips both the audit entry and save(), so a failed lookup leaves
        // nothing persisted.
        if (xml.isBlank()) {
            return new RecoveryResult(false, fetchedFromSri, null, null,
                    "No existe la respuesta original de autorización del SRI en la base y no pudo recuperarse por clave de acceso.");
        }
        // Only blank fields are filled, so values already stored are kept even if they differ from
        // what the XML holds.
        if (blank(invoice.authorizedDocumentXml)) {
            invoice.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(xml);
        }
        if (blank(invoice.authorizationNumber)) {
            invoice.authorizationNumber = SriAuthorizedXml.authorizationNumber(xml);
        }
        if (blank(invoice.authorizationDate)) {
            invoice.authorizationDate = SriAuthorizedXml.authorizationDate(xml);
        }
        // The hash is taken over the same trimmed text that is written next, so it matches the
        // file's UTF-8 bytes.
        invoice.authorizedXmlSha256 = sha256Hex(xml);

        Path xmlPath = appService.getDocumentStorage().invoiceAuthorizedXmlPath(invoice, company);
        Files.createDirectories(xmlPath.getParent());
        // CREATE with TRUNCATE_EXISTING replaces any earlier file at this path.
        Files.writeString(xmlPath, xml, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        Path ridePath = appService.getDocumentStorage().ridePath(invoice, company);
        String renderError = "";
        try {
            // The first attempt prefers the stored template. Any exception, including the
            // empty-output check inside renderInvoicePdf, moves on to the plain fallback.
            renderInvoicePdf(invoice, company, ridePath, true);
        } catch (Exception ex) {
            renderError = ex.getClass().getSimpleName() + ": " + orEmpty(ex.getMessage());
            try {
                // This removes whatever the failed attempt left. Otherwise a partial file could
                // pass the existence and size check after the fallback call.
                Files.deleteIfExists(ridePath);
                renderInvoicePdf(invoice, company, ridePath, false);
                // When the fallback succeeds, the first error is discarded and the result reports
                // full success.
                renderError = "";
            } catch (Exception fallbackEx) {
                renderError = renderError + " | Fallback RIDE estándar: " + fallbackEx.getClass().getSimpleName() + ": " + orEmpty(fallbackEx.getMessage());
                // La autorización legal ya quedó restaurada.
                ridePath = null;
            }
        }

        // The detail reads as the document number, then " · BASE" or " · SRI" for the XML source,
        // then " · RIDE_OK" or " · RIDE_ERROR". An example is "<number> · BASE · RIDE_OK".
        appService.recordAudit(company.id, "RECUPERACION_DOCUMENTAL", invoice.id, "RESTAURAR_XML_RIDE",
                invoice.documentNumber() + " · " + (fetchedFromSri ? "SRI" : "BASE") + (ridePath == null ? " · RIDE_ERROR" : " · RIDE_OK"));
        // The save runs even when the PDF failed, because the restored authorization fields must
        // be kept.
        appService.save();
        if (ridePath == null) {
            return new RecoveryResult(false, fetchedFromSri, xmlPath, null,
                    "XML de autorización restaurado correctamente, pero no se pudo regenerar el RIDE. " + renderError);
        }
        return new RecoveryResult(true, fetchedFromSri, xmlPath, ridePath,
                "Respuesta de autorización SRI restaurada y RIDE regenerado.");
    }

    /**
     * Same checks, fetch, field filling, hashing, rendering fallback, audit and save as
     * restoreInvoice, applied to a retention.
     */
    public RecoveryResult restoreRetention(ElectronicRetention retention, boolean allowSriFetch) throws Exception {
        Company company = appService.getActiveCompany();
        if (retention == null || company == null) {
            throw new IllegalArgumentException("Seleccione una retención y una empresa activa.");
        }
        if (!"AUTORIZADO".equalsIgnoreCase(retention.authorizationState)) {
            throw new IllegalArgumentException("Solo se restauran retenciones AUTORIZADAS.");
        }
        boolean fetchedFromSri = false;
        String xml = trimToEmpty(retention.authorizationXml);
        if (xml.isBlank() && allowSriFetch && !blank(retention.accessKey)) {
            SriCertificationClient.SriResponse response = certificationClient.authorize(retention.accessKey, retention.environment);
            fetchedFromSri = true;
            if ("AUTORIZADO".equalsIgnoreCase(response.getStatus())) {
                retention.authorizationXml = response.getXml();
                retention.authorizationDate = SriAuthorizedXml.authorizationDate(response.getXml());
                retention.authorizationNumber = SriAuthorizedXml.authorizationNumber(response.getXml());
                retention.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(response.getXml());
                xml = trimToEmpty(response.getXml());
            }
        }
        if (xml.isBlank()) {
            return new RecoveryResult(false, fetchedFromSri, null, null,
                    "No existe la respuesta original de autorización del SRI en la base y no pudo recuperarse por clave de acceso.");
        }
        if (blank(retention.authorizedDocumentXml)) {
            retention.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(xml);
        }
        if (blank(retention.authorizationNumber)) {
            retention.authorizationNumber = SriAuthorizedXml.authorizationNumber(xml);
        }
        if (blank(retention.authorizationDate)) {
            retention.authorizationDate = SriAuthorizedXml.authorizationDate(xml);
        }
        retention.authorizedXmlSha256 = sha256Hex(xml);
        Path xmlPath = appService.getDocumentStorage().retentionAuthorizedXmlPath(retention, company);
        Files.createDirectories(xmlPath.getParent());
        Files.writeString(xmlPath, xml, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        // The PDF name is built here rather than by DocumentStorageService. Each '-' in the
        // document number becomes '_', so "001-002-3" gives RIDE_RET_001_002_3.pdf in the 06_RIDE
        // folder.
        Path ridePath = appService.getDocumentStorage().retentionStageDirectory(retention, company, DocumentStorageService.Stage.RIDE)
                .resolve("RIDE_RET_" + retention.documentNumber().replace('-', '_') + ".pdf");
        String renderError = "";
        try {
            renderRetentionPdf(retention, company, ridePath, true);
        } catch (Exception ex) {
            renderError = ex.getClass().getSimpleName() + ": " + orEmpty(ex.getMessage());
            try {
                Files.deleteIfExists(ridePath);
                renderRetentionPdf(retention, company, ridePath, false);
                renderError = "";
            } catch (Exception fallbackError) {
                renderError = renderError + " | Fallback RIDE estándar: " + fallbackError.getClass().getSimpleName() + ": " + orEmpty(fallbackError.getMessage());
                ridePath = null;
            }
        }
        appService.recordAudit(company.id, "RECUPERACION_DOCUMENTAL", retention.id, "RESTAURAR_XML_RIDE",
                retention.documentNumber() + " · " + (fetchedFromSri ? "SRI" : "BASE") + (ridePath == null ? " · RIDE_ERROR" : " · RIDE_OK"));
        appService.save();
        if (ridePath == null) {
            return new RecoveryResult(false, fetchedFromSri, xmlPath, null,
                    "XML de autorización restaurado correctamente, pero no se pudo regenerar el RIDE. " + renderError);
        }
        return new RecoveryResult(true, fetchedFromSri, xmlPath, ridePath,
                "Respuesta de autorización SRI restaurada y RIDE regenerado.");
    }


    private void renderInvoicePdf(ElectronicInvoice invoice, Company company, Path output, boolean preferExcelTemplate) throws Exception {
        // The establishment is matched on both company id and the invoice's establishment code. It
        // is null when none matches.
        Establishment establishment = appService.getAppData().establishments.stream()
                .filter(e -> Objects.equals(e.companyId, company.id) && Objects.equals(e.code, invoice.establishment))
                .findFirst().orElse(null);
        // With preferExcelTemplate false, no template is passed, which is how the fallback renders
        // the standard layout.
        RideTemplate template = preferExcelTemplate ? appService.selectRideTemplate(invoice, false) : null;
        if (template != null && !blank(template.visualLayout)) {
            // The renderer gets a deep copy with visualLayout cleared, so the template held in app
            // data is left unchanged.
            template = DeepCopy.copy(template);
            template.visualLayout = "";
        }
        Files.createDirectories(output.getParent());
        RidePdfRenderer.renderRide(invoice, company, appService.getSriConfig(company.id), establishment, template, output);
        // A missing or zero-byte output is treated as failure, so the caller's fallback also runs
        // when the renderer returns without throwing.
        if (!Files.isRegularFile(output) || Files.size(output) == 0L) {
            throw new IllegalStateException("El generador RIDE no produjo un PDF válido.");
        }
    }

    private void renderRetentionPdf(ElectronicRetention retention, Company company, Path output, boolean preferExcelTemplate) throws Exception {
        // Among active templates of this company with document code "07", the one flagged as
        // default is taken. Otherwise the first match is used, and null if there is none.
        RideTemplate template = preferExcelTemplate
                ? appService.getAppData().rideTemplates.stream().filter(t -> t.active && Objects.equals(t.companyId, company.id) && "07".equals(t.documentCode)).filter(t -> t.defaultTemplate).findFirst().orElse(appService.getAppData().rideTemplates.stream().filter(t -> t.active && Objects.equals(t.companyId, company.id) && "07".equals(t.documentCode)).findFirst().orElse(null))
                : null;
        // The supplier is looked up among customers by company id and tax id. The renderer gets
        // null when no customer matches.
        Customer supplier = appService.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, company.id) && Objects.equals(c.taxId, retention.supplierTaxId))
                .findFirst().orElse(null);
        Files.createDirectories(output.getParent());
        RetentionRidePdfRenderer.renderRideForPaper(retention, company, appService.getSriConfig(company.id), template, supplier, output);
        if (!Files.isRegularFile(output) || Files.size(output) == 0L) {
            throw new IllegalStateException("El generador RIDE no produjo un PDF válido.");
        }
    }


    /**
     * Restores with SRI fetch allowed and turns any non-success into an IllegalStateException
     * carrying the result message. That includes a restored XML whose PDF failed. On success it
     * returns the delivery copies, XML first, then PDF.
     */
    public List<Path> exportInvoiceFiles(ElectronicInvoice invoice) throws Exception {
        RecoveryResult result = restoreInvoice(invoice, true);
        if (!result.success()) {
            throw new IllegalStateException(result.message());
        }
        Company company = appService.getActiveCompany();
        Path deliveryDir = appService.getDocumentStorage().invoiceDeliveryDirectory(invoice, company);
        // Emptying the folder first leaves only the two files copied below in the delivery
        // directory.
        clearDirectory(deliveryDir);
        Path xmlCopy = deliveryDir.resolve("XML_AUTORIZADO_" + DocumentStorageService.safe(invoice.documentNumber()) + ".xml");
        Files.copy(result.xmlPath(), xmlCopy, StandardCopyOption.REPLACE_EXISTING);
        Path rideCopy = deliveryDir.resolve("RIDE_" + DocumentStorageService.safe(invoice.documentNumber()) + ".pdf");
        // A successful result always carries a ridePath, so this check mainly guards against the
        // file having disappeared since rendering.
        if (result.ridePath() != null && Files.isRegularFile(result.ridePath())) {
            Files.copy(result.ridePath(), rideCopy, StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IllegalStateException("No se pudo generar el RIDE PDF.");
        }
        return List.of(xmlCopy, rideCopy);
    }

    /**
     * Same flow as exportInvoiceFiles, using the retention's restore and its delivery directory.
     */
    public List<Path> exportRetentionFiles(ElectronicRetention retention) throws Exception {
        RecoveryResult result = restoreRetention(retention, true);
        if (!result.success()) {
            throw new IllegalStateException(result.message());
        }
        Company company = appService.getActiveCompany();
        Path deliveryDir = appService.getDocumentStorage().retentionDeliveryDirectory(retention, company);
        clearDirectory(deliveryDir);
        Path xmlCopy = deliveryDir.resolve("XML_AUTORIZADO_" + DocumentStorageService.safe(retention.documentNumber()) + ".xml");
        Files.copy(result.xmlPath(), xmlCopy, StandardCopyOption.REPLACE_EXISTING);
        Path rideCopy = deliveryDir.resolve("RIDE_" + DocumentStorageService.safe(retention.documentNumber()) + ".pdf");
        if (result.ridePath() != null && Files.isRegularFile(result.ridePath())) {
            Files.copy(result.ridePath(), rideCopy, StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IllegalStateException("No se pudo generar el RIDE PDF.");
        }
        return List.of(xmlCopy, rideCopy);
    }

    /**
     * Deletes only the direct entries of the directory, without recursion. A missing directory is
     * a no-op.
     */
    private static void clearDirectory(Path directory) throws Exception {
        if (!Files.isDirectory(directory)) return;
        try (var paths = Files.list(directory)) {
            // The listing is collected into a list before deleting, so entries are not removed
            // while the directory stream is still being read.
            for (Path path : paths.toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Produces lowercase hex, two characters per byte, 64 in all. %02x formats a byte as unsigned,
     * so -1 gives "ff" and 10 gives "0a".
     */
    private static String sha256Hex(String xml) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(xml.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte value : digest) {
            out.append(String.format(Locale.ROOT, "%02x", value));
        }
        return out.toString();
    }

    /**
     * xmlPath is null only when no authorization XML was found. ridePath is null whenever success
     * is false.
     */
    public record RecoveryResult(boolean success, boolean fetchedFromSri, Path xmlPath, Path ridePath, String message) {}
}
