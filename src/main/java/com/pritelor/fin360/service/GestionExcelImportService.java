/*
 * Imports financial documents from an Excel file into the active company: GestionExcelImporter
 * parses the sheet, and each parsed document is skipped if it duplicates a stored access key or
 * number. Otherwise it is reported to the license and import services and kept only when both
 * calls succeed. Kept issued documents also ensure their customer exists, and the data is saved
 * once after the loop.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;

import java.io.File;
import java.util.List;

public class GestionExcelImportService {
    private final AppService appService;
    private final GestionExcelImporter importer = new GestionExcelImporter();

    public GestionExcelImportService(AppService appService) {
        this.appService = appService;
    }

    /**
     * Throws before parsing when no company is active; the returned ImportResult counts new,
     * duplicate and rejected documents and carries rejection messages.
     */
    public ImportResult importFile(File file) throws Exception {
        Company company = appService.getActiveCompany();
        if (company == null) {
            throw new IllegalStateException("Cree y seleccione una empresa/contribuyente antes de importar.");
        }

        ImportResult result = new ImportResult();
        List<FinancialDocument> parsed = importer.importSheet(file, company, result);

        for (FinancialDocument document : parsed) {
            if (appService.hasDuplicateDocument(company.id, document.accessKey, document.number)) {
                result.duplicateCount++;
                continue;
            }
            try {
                // Both reports share one try block, so a failure in the second still rejects the
                // document even though the license report has already gone out.
                appService.reportDocumentToLicense(document);
                appService.reportImportedDocument(document, "IMPORT_EXCEL");
            } catch (Exception remoteError) {
                result.rejectedCount++;
                result.messages.add(document.number + ": " + remoteError.getMessage());
                continue;
            }
            // The document is added only after both remote reports succeed.
            appService.getAppData().documents.add(document);
            if (document.direction == Enums.Direction.EMITIDO) {
                appService.ensureCustomerForDocument(document);
            }
            result.newCount++;
        }

        // Save runs once even when nothing was added; an exception from importSheet skips it.
        appService.save();
        return result;
    }
}
