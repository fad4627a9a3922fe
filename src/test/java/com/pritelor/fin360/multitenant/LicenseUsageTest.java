/*
 * Opens one taxpayer of a temporary master store, with a session installed through
 * MasterSecurityBridge. It checks that licence usage figures come from the master store on each
 * read, and that with no licence in force nothing can be changed. The second test drives the owner
 * page's licence tab on the Swing thread, along with the dialogs its buttons open. Teardown clears
 * the session before closing the fixture and then the master store.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.service.JobsFixture;
import com.pritelor.fin360.ui.RideOwnerPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import static com.pritelor.fin360.service.JobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The licence usage page and "Actualizar licencia". No licence is in force; nothing is signed. */
class LicenseUsageTest {
    @TempDir Path dir;
    private MasterLocalStore master;
    private WorkstationSettings settings;
    private JobsFixture fx;

    /** As App.openTenant opens a taxpayer of the master store, all under the @TempDir. */
    @BeforeEach
    void openTenant() {
        master = new MasterLocalStore(dir.resolve("app").resolve("master").resolve("pritelor-master"));
        TenantProfile tenant = master.createTenant("1790012345001", "EMPRESA LICENCIA S.A.", "LICENCIA", null);
        fx = new JobsFixture(dir, tenant);
        settings = fx.app.getWorkstationSettings();
        // The bridge's static calls below read from this session, which ties them to this master
        // store, tenant and workstation settings.
        MasterSecurityBridge.installSessionWith(master, tenant.id, settings);
    }

    @AfterEach
    void close() { MasterSecurityBridge.clearSession(); fx.close(); master.shutdown(); }

    @Test
    void usageIsReadFromTheMasterStoreEachTimeAndNoLicenceIsInForce() {
        assertEquals("SIN ACTIVAR", MasterSecurityBridge.getLicense().getStatus());
        assertFalse(MasterSecurityBridge.isLicenseValid());
        assertEquals(0, MasterSecurityBridge.getIssuedCount());
        assertTrue(MasterSecurityBridge.getLicenseRows().isEmpty());
        assertEquals(1, MasterSecurityBridge.countTenants());
        master.createTenant("1790099999001", "SEGUNDA S.A.", "", null);
        // A tenant created directly in the store is counted at once, so the count is not held from
        // the start of the session.
        assertEquals(2, MasterSecurityBridge.countTenants());
        // Without an active licence the update is refused with SecurityException.
        assertThrows(SecurityException.class, () -> MasterSecurityBridge.updateLicense(10, 1000, 30, true));
    }

    @Test
    void licenceTabShowsUsageAndActualizarLicenciaOpensTheDialogForThisInstallation() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "sin pantalla");
        // A one-element array carries the tab out of the lambda, which runs on the event thread
        // through invokeAndWait.
        Container[] tab = new Container[1];
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = find(new RideOwnerPage(fx.app), JTabbedPane.class, t -> true);
            tab[0] = (Container) tabs.getComponentAt(tabs.indexOfTab("Licencia / límites"));
        });
        Container panel = tab[0];
        String id = settings.getInstallationId();
        assertEquals("SIN ACTIVAR", ((JTextComponent) after(panel, "Estado")).getText());
        assertEquals(id, ((JTextComponent) after(panel, "ID instalación")).getText());
        // With no licence the authorised side shows ∞. The documents label is checked only by its
        // start, so more text may follow.
        assertEquals("1 / ∞", ((JLabel) after(panel, "Contribuyentes usados / autorizados")).getText());
        assertTrue(((JLabel) after(panel, "Documentos usados / autorizados")).getText().startsWith("0 / ∞"));

        // answering returns the texts shown while the click runs. Exactly one is expected, and it
        // must name the product and this installation's id.
        List<String> shown = answering(() -> click(panel, "Actualizar licencia…"));
        assertEquals(1, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("Licencia · PRITELOR FACTIVA 360") && shown.get(0).contains(id), shown.get(0));
        // Opening the dialog must leave the store unlicensed and with no periods.
        assertFalse(master.getActiveLicense().isActiveOn(master.trustedToday()));
        assertTrue(master.listPeriods().isEmpty());

        // The second tenant is added after the page was built, yet Consultar límites reports 2, so
        // the count is read when the button is clicked.
        master.createTenant("1790099999001", "SEGUNDA S.A.", "", null);
        shown = answering(() -> click(panel, "Consultar límites"));
        assertEquals(1, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("Contribuyentes: 2 / ∞"), shown.get(0));
    }
}
