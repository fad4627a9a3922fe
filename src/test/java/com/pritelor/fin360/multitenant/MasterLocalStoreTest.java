package com.pritelor.fin360.multitenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.fin360.model.UserAccount;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A temporary master store opened as App opens it (app/master/pritelor-master), with no licence
 * in force. Nothing is deleted outside the @TempDir.
 */
class MasterLocalStoreTest {
    @TempDir Path dir;
    private MasterLocalStore store;

    @BeforeEach
    void open() { store = new MasterLocalStore(dir.resolve("app").resolve("master").resolve("pritelor-master")); }

    @AfterEach
    void close() { MasterSecurityBridge.clearSession(); store.shutdown(); }

    @Test
    void badlySignedLicencesAreRefusedAndLeaveTheStoreUnlicensed() {
        String installation = "INST-TEST-1";
        String zeros = Base64.getEncoder().encodeToString(new byte[64]);
        String payload = Base64.getEncoder().encodeToString(("product=" + Admin360LicenseVerifier.PRODUCT_CODE
                + "\nlicense_id=L-1\nstate=ACTIVA\ndevice_id=" + installation).getBytes(StandardCharsets.UTF_8));
        String admin360 = "PRITELOR-LICENSE-V1\npayload=" + payload + "\nsignature=" + zeros;
        // The same calls LicenseActivationDialog makes for each format.
        IllegalArgumentException e1 = assertThrows(IllegalArgumentException.class, () -> store.applyAdmin360License(
                Admin360LicenseVerifier.parseLicense(admin360, installation, store.trustedToday()), true));
        assertTrue(e1.getMessage().startsWith("La firma Ed25519 de la licencia no es v"), e1.getMessage());
        String legacy = "PRODUCT=" + LicenseManager.PRODUCT_CODE + "\nLICENSE_ID=L-2\nCUSTOMER=CLIENTE\nEDITION=PRO\n"
                + "MAX_CONTRIBUTORS=5\nDOCUMENTS_PER_CONTRIBUTOR=100\nCORRECTIVE_GRACE=3\nINSTALLATION_ID=" + installation
                + "\nSIGNATURE=" + zeros;
        IllegalArgumentException e2 = assertThrows(IllegalArgumentException.class, () -> store.applyParsedLicense(
                LicenseManager.parseForInstallation(legacy, installation), true));
        assertEquals("La firma de la licencia no es válida.", e2.getMessage());
        assertTrue(store.listPeriods().isEmpty());
        assertFalse(store.getActiveLicense().isActiveOn(store.trustedToday()));
    }

    @Test
    void generalAdminSignsInAndRecoveryCodeResetsPassword() {
        store.createMasterUser("admin", "Administrador", "secreto1".toCharArray());
        String code = store.generateRecoveryCode();
        assertNotNull(store.authenticate("ADMIN", "secreto1".toCharArray()));
        assertNull(store.authenticate("admin", "otraclave".toCharArray()));
        assertFalse(store.recoverPassword("admin", "PRITELOR-RCV-AAAA-BBBB-CCCC".toCharArray(), "nueva123".toCharArray()));
        assertTrue(store.recoverPassword("admin", code.toCharArray(), "nueva123".toCharArray()));
        assertNotNull(store.authenticate("admin", "nueva123".toCharArray()));
        assertNull(store.authenticate("admin", "secreto1".toCharArray()));
    }

    @Test
    void tenantNeedsThirteenDigitRucAndNameAndIsListedForAdmin() {
        UserAccount admin = store.createMasterUser("admin", "Administrador", "secreto1".toCharArray());
        assertThrows(IllegalArgumentException.class, () -> store.createTenant("179001122300", "EMPRESA", "", null));
        assertThrows(IllegalArgumentException.class, () -> store.createTenant("1790011223001", " ", "", null));
        TenantProfile t = store.createTenant("1790011223001", "EMPRESA PRUEBA S.A.", "PRUEBA", null);
        assertEquals("1790011223001", t.taxId);
        assertEquals(1, store.listTenantsFor(admin).size());
        assertEquals(t.id, store.listTenantsFor(admin).get(0).id);
    }

    @Test
    void withoutLicenceNoDocumentIsConsumed() {
        TenantProfile t = store.createTenant("1790011223001", "EMPRESA PRUEBA S.A.", "", null);
        MasterSecurityBridge.installSession(store, t.id);
        // The route AppService.reportImportedDocument takes for each imported document.
        assertThrows(SecurityException.class,
                () -> MasterSecurityBridge.verifyUserAccess("01-001-001-000000001", "FACTURA", "IMPORTACION"));
        assertFalse(MasterSecurityBridge.isLicenseValid());
        assertEquals(0, MasterSecurityBridge.getIssuedCount());
    }
}
