/*
 * Exercises a temporary master store in six tests. They cover refusal of badly signed licences in
 * both licence formats, master user sign-in and password recovery, and the rules for creating a
 * tenant. They also cover the refusal to consume documents without a licence, relocation of tenant
 * databases from an older layout, and the new-taxpayer form filled from an RUC lookup served by a
 * child process. Each test opens the store fresh. Teardown clears any MasterSecurityBridge session
 * before shutting the store down.
 */
package com.pritelor.fin360.multitenant;

import static com.pritelor.fin360.service.JobsFixture.click;
import static com.pritelor.fin360.service.JobsFixture.find;
import static com.pritelor.fin360.service.JobsFixture.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.ui.Theme;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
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
        // Both licences are bound to this installation id and carry the same zero-filled signature
        // field, base64 encoded. Each must be refused by its own parse-and-apply route.
        String installation = "INST-TEST-1";
        String zeros = Base64.getEncoder().encodeToString(new byte[64]);
        String payload = Base64.getEncoder().encodeToString(("product=" + Admin360LicenseVerifier.PRODUCT_CODE
                + "\nlicense_id=L-1\nstate=ACTIVA\ndevice_id=" + installation).getBytes(StandardCharsets.UTF_8));
        // The newer format is a header line, then a base64 payload of key=value lines, then the
        // signature.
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
        // After both refusals nothing has been stored: there are no periods and no licence is
        // active on the store's own date.
        assertEquals("La firma de la licencia no es válida.", e2.getMessage());
        assertTrue(store.listPeriods().isEmpty());
        assertFalse(store.getActiveLicense().isActiveOn(store.trustedToday()));
    }

    @Test
    void generalAdminSignsInAndRecoveryCodeResetsPassword() {
        store.createMasterUser("admin", "Administrador", "secreto1".toCharArray());
        String code = store.generateRecoveryCode();
        // Sign-in accepts the user name in a different case, and a wrong password gives null
        // rather than an exception.
        assertNotNull(store.authenticate("ADMIN", "secreto1".toCharArray()));
        assertNull(store.authenticate("admin", "otraclave".toCharArray()));
        // A well-formed but wrong recovery code returns false and leaves the password unchanged.
        // The generated code succeeds, and after that only the new password works.
        assertFalse(store.recoverPassword("admin", "PRITELOR-RCV-AAAA-BBBB-CCCC".toCharArray(), "nueva123".toCharArray()));
        assertTrue(store.recoverPassword("admin", code.toCharArray(), "nueva123".toCharArray()));
        assertNotNull(store.authenticate("admin", "nueva123".toCharArray()));
        assertNull(store.authenticate("admin", "secreto1".toCharArray()));
    }

    @Test
    void tenantNeedsThirteenDigitRucAndNameAndIsListedForAdmin() {
        UserAccount admin = store.createMasterUser("admin", "Administrador", "secreto1".toCharArray());
        // 179001122300 has 12 digits and is refused, and so is a blank name. The valid tenant is
        // then the only one listed for the admin.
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
        // The refused access must not count as an issued document.
        assertFalse(MasterSecurityBridge.isLicenseValid());
        assertEquals(0, MasterSecurityBridge.getIssuedCount());
    }

    /** An older layout kept the bases under "contribuyentes"; AppLayout copies them into the new root's "Contribuyentes". */
    @Test
    void taxpayersOfAnOlderLayoutFollowTheirCopyIntoContribuyentes() {
        Path legacy = dir.resolve("legacy");
        // The tenant is created with its database folder under legacy/contribuyentes, and
        // relocateTenants reports one tenant moved.
        TenantProfile t = store.createTenant("1790012345001", "EMPRESA UNO S.A.", "UNO", legacy.resolve("contribuyentes"));
        assertEquals(1, store.relocateTenants(legacy, dir.resolve("app")));
        // The new path is app/Contribuyentes/<tenant id>_<RUC>/pritelor-tenant, with the RUC
        // 1790012345001 in this case.
        assertEquals(dir.resolve("app").resolve("Contribuyentes").resolve(t.id + "_1790012345001").resolve("pritelor-tenant").toString(),
                store.listTenants().get(0).databasePath);
    }

    /** "Nuevo contribuyente" as the selector opens it (no parent window): "Consultar RUC" asks the registry stand-in and fills the form. */
    @Test
    void newTaxpayerFormIsFilledByConsultarRuc() throws Exception {
        // This is an assertion, not an assumption, so on a machine without a display the test
        // fails instead of being skipped.
        assertFalse(GraphicsEnvironment.isHeadless(), "the form needs a display (Xvfb, DISPLAY set)");
        // A child Java program runs from a single source file with argument 0. The first line it
        // prints is read as the lookup URL and handed to the form through the pritelor.sri.ruc.url
        // property.
        Process registry = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/RucRegistryStandIn.java", "0").start();
        try {
            Theme.applyMode(Theme.Mode.LIGHT); // as App.main does before any window
            System.setProperty("pritelor.sri.ruc.url", new BufferedReader(new InputStreamReader(registry.getInputStream())).readLine().trim());
            // createTenant is private and static, so it is reached by reflection and invoked with
            // a null parent. It runs on its own thread because the call does not return while the
            // test drives the form it opens.
            Method createTenant = TenantSelectorDialog.class.getDeclaredMethod("createTenant", MasterLocalStore.class, Component.class);
            createTenant.setAccessible(true);
            Thread selector = new Thread(() -> { try { createTenant.invoke(null, store, null); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); } });
            selector.start();
            JDialog form = showing("Nuevo contribuyente · base independiente");
            JTextField ruc = find(form, JTextField.class, f -> true);
            SwingUtilities.invokeAndWait(() -> ruc.setText("1790012345001"));
            // This uses invokeLater rather than invokeAndWait because the click leads to a message
            // dialog, titled Gestor Nortia, which would keep the test thread waiting. The next
            // line disposes that dialog.
            SwingUtilities.invokeLater(() -> click(form, "Consultar RUC"));
            SwingUtilities.invokeAndWait(showing("Gestor Nortia")::dispose); // "Consulta RUC completada."
            // The lookup must have filled a text field with the registered company name.
            assertNotNull(find(form, JTextField.class, f -> f.getText().equals("ANDINA DE DISTRIBUCIONES ANDIDIS S.A.")));
            SwingUtilities.invokeAndWait(form::dispose);
            // join waits at most 10 seconds for the selector thread to return once the form is
            // gone.
            selector.join(10_000);
        } finally {
            System.clearProperty("pritelor.sri.ruc.url");
            registry.destroy();
        }
    }
}
