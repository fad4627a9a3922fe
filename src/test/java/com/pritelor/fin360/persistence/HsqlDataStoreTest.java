package com.pritelor.fin360.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.TenantBootstrap;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.service.AppService;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens a tenant database the way App.openTenant does (without the master session) and reopens it
 * from the same files. Nothing is deleted outside the @TempDir.
 */
class HsqlDataStoreTest {
    @TempDir Path dir;
    private HsqlDataStore store;

    private AppService open() {
        if (store != null) store.shutdown();
        Path dbFile = dir.resolve("base").resolve("tenant");
        store = new HsqlDataStore(dbFile);
        WorkstationSettings settings = WorkstationSettings.forPath(dir.resolve("workstation.properties"));
        settings.setDocumentsRoot(dir.resolve("comprobantes"));
        AppService app = new AppService(store, settings);
        TenantProfile profile = new TenantProfile();
        profile.id = "T1"; profile.taxId = "1790011223001"; profile.companyName = "EMPRESA PRUEBA";
        profile.tradeName = "PRUEBA"; profile.databasePath = dbFile.toString();
        UserAccount owner = new UserAccount();
        owner.username = "admin"; owner.systemOwner = true;
        TenantBootstrap.bootstrapTenant(app, profile, owner);
        return app;
    }

    @AfterEach void close() { if (store != null) store.shutdown(); }

    @Test void dataSavedOnceIsReadAfterReopen() {
        AppService app = open();
        app.getActiveCompany().email = "contabilidad@prueba.ec";
        Customer customer = new Customer();
        customer.companyId = app.getActiveCompanyId(); customer.taxId = "0912345678"; customer.name = "CLIENTE UNO";
        String customerId = app.saveCustomer(customer).id;
        ElectronicInvoice draft = new ElectronicInvoice();
        draft.id = "INV-1"; draft.companyId = app.getActiveCompanyId();
        app.getAppData().electronicInvoices.add(draft);
        app.recordAudit(draft.companyId, "COMPROBANTE_ELECTRONICO", draft.id, "CREAR_BORRADOR", "prueba");
        GeneralCatalog catalog = new GeneralCatalog();
        catalog.id = "GCAT-1"; catalog.companyId = app.getActiveCompanyId(); catalog.code = "ZONAS"; catalog.name = "Zonas";
        GeneralCatalogItem item = new GeneralCatalogItem();
        item.id = "GCI-1"; item.catalogId = catalog.id; item.code = "N"; item.name = "Norte";
        app.getAppData().generalCatalogs.add(catalog);
        app.getAppData().generalCatalogItems.add(item);
        app.save();

        AppService reopened = open();
        assertEquals("contabilidad@prueba.ec", reopened.getActiveCompany().email);
        assertTrue(reopened.getAppData().customers.stream().anyMatch(c -> c.id.equals(customerId) && c.name.equals("CLIENTE UNO")));
        assertEquals("BORRADOR", reopened.findElectronicInvoice("INV-1").status);
        assertTrue(reopened.getAppData().auditTrail.stream().anyMatch(a -> a.entityId.equals("INV-1") && a.action.equals("CREAR_BORRADOR")));
        assertEquals("Norte", reopened.listCatalogItems("ZONAS").get(0).name);
    }

    @Test void restoredBackupBringsDataBack() {
        AppService app = open();
        app.getActiveCompany().email = "antes@prueba.ec";
        app.save();
        // Restoring first writes a safety backup under the program's fixed (relative) folder; it is left alone.
        Path backup = app.createBackup(dir.resolve("respaldos"));
        app.getActiveCompany().email = "despues@prueba.ec";
        app.save();
        app.restoreBackup(backup);
        assertEquals("antes@prueba.ec", app.getActiveCompany().email);
        assertEquals("antes@prueba.ec", open().getActiveCompany().email);
    }

    @Test void fiscalSequentialGoesUpAndSurvivesReopen() {
        open();
        AppService app = open(); // emission points exist from the second start on
        int first = app.nextFiscalSequential("001", "001", "01");
        assertEquals(first + 1, app.nextFiscalSequential("001", "001", "01"));
        assertEquals(first + 2, open().nextFiscalSequential("001", "001", "01"));
    }
}
