package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.TenantBootstrap;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.ids.UniqueIdUtil;

import java.nio.file.Path;
import java.time.LocalDate;

/** A taxpayer opened as App.openTenant opens one, behind the licence (no master session). Files stay in dir. */
final class JobsFixture implements AutoCloseable {
    static final String RUC = "1790012345001";
    private final Path dir;
    private HsqlDataStore store;
    AppService app;

    JobsFixture(Path dir) { this.dir = dir; reopen(); }

    /** Shuts the database down (if open) and opens it again as the next start of the program does. */
    AppService reopen() {
        if (store != null) store.shutdown();
        TenantProfile profile = new TenantProfile();
        profile.id = "T1"; profile.taxId = RUC; profile.companyName = "EMPRESA PRUEBA S.A."; profile.tradeName = "PRUEBA";
        profile.databasePath = dir.resolve("db").resolve("fin360").toString();
        profile.documentLimit = 1000;
        store = new HsqlDataStore(Path.of(profile.databasePath));
        WorkstationSettings settings = WorkstationSettings.forPath(dir.resolve("workstation.properties"));
        settings.setCompanyDocumentsPath(profile.id, dir.resolve("comprobantes"));
        settings.setDocumentsRoot(dir.resolve("comprobantes"));
        app = new AppService(store, settings);
        UserAccount admin = new UserAccount();
        admin.username = "ADMIN"; admin.displayName = "Administrador"; admin.systemOwner = true;
        TenantBootstrap.bootstrapTenant(app, profile, admin);
        return app;
    }

    /** Adds a financial document the way ManualDocumentDialog.save stores a new one. */
    FinancialDocument document(Enums.Direction direction, String type, String number, String partyTaxId, String partyName, double total) {
        var c = app.getActiveCompany();
        FinancialDocument d = new FinancialDocument();
        d.id = UniqueIdUtil.withUniqueSuffix("DOC"); d.companyId = c.id;
        d.direction = direction; d.documentType = type; d.issueDate = LocalDate.now(); d.dueDate = d.issueDate.plusDays(30);
        d.number = number;
        if (direction == Enums.Direction.EMITIDO) { d.issuerTaxId = c.taxId; d.issuerName = c.name; d.counterpartyTaxId = partyTaxId; d.counterpartyName = partyName; }
        else { d.counterpartyTaxId = c.taxId; d.counterpartyName = c.name; d.issuerTaxId = partyTaxId; d.issuerName = partyName; }
        d.subtotal0 = total; d.total = total; d.source = Enums.SourceType.MANUAL; d.sourceFile = "Documento físico/manual";
        d.taxEligible = true; d.validationStatus = "VALIDADO";
        if (d.isRetention()) { d.retentionAmount = d.total; d.approvalState = Enums.ApprovalState.IMPORTADO_VALIDAR; }
        if (app.hasDuplicateDocument(c.id, d.accessKey, d.number)) throw new IllegalStateException("duplicado " + number);
        app.reportDocumentToLicense(d); app.reportImportedDocument(d, "MANUAL");
        app.getAppData().documents.add(d);
        if (direction == Enums.Direction.EMITIDO) app.ensureCustomerForDocument(d);
        app.recordAudit(d.companyId, "DOCUMENTO", d.id, "CREAR_MANUAL", d.number);
        app.save();
        return d;
    }

    @Override public void close() { if (store != null) store.shutdown(); store = null; }

    /** Waits for a dialog with this title that a page opened on the event thread (a form, or "Gestor Nortia" for a message). */
    static javax.swing.JDialog showing(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof javax.swing.JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
        throw new AssertionError("No se mostró: " + title);
    }
}
