package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.persistence.HsqlDataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.ui.RideOwnerPage;
import com.pritelor.fin360.ui.Theme;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Job 40: licence usage page and "Actualizar licencia". No licence is in force; nothing is signed. */
class LicenseUsageTest {
    @TempDir Path dir;
    private MasterLocalStore master;
    private WorkstationSettings settings;
    private HsqlDataStore tenantStore;
    private AppService app;

    /** As App.openTenant opens a taxpayer of the master store, all under the @TempDir. */
    @BeforeEach
    void openTenant() {
        master = new MasterLocalStore(dir.resolve("app").resolve("master").resolve("pritelor-master"));
        settings = WorkstationSettings.forPath(dir.resolve("app").resolve("workstation.properties"));
        TenantProfile tenant = master.createTenant("1790012345001", "EMPRESA LICENCIA S.A.", "LICENCIA", null);
        tenantStore = new HsqlDataStore(Path.of(tenant.databasePath));
        settings.setCompanyDocumentsPath(tenant.id, dir.resolve("comprobantes"));
        settings.setDocumentsRoot(dir.resolve("comprobantes"));
        app = new AppService(tenantStore, settings);
        MasterSecurityBridge.installSessionWith(master, tenant.id, settings);
        UserAccount admin = new UserAccount();
        admin.username = "ADMIN"; admin.displayName = "Administrador"; admin.systemOwner = true;
        TenantBootstrap.bootstrapTenant(app, tenant, admin);
    }

    @AfterEach
    void close() { MasterSecurityBridge.clearSession(); tenantStore.shutdown(); master.shutdown(); }

    @Test
    void usageIsReadFromTheMasterStoreEachTimeAndNoLicenceIsInForce() {
        assertEquals("SIN ACTIVAR", MasterSecurityBridge.getLicense().getStatus());
        assertFalse(MasterSecurityBridge.isLicenseValid());
        assertEquals(0, MasterSecurityBridge.getIssuedCount());
        assertTrue(MasterSecurityBridge.getLicenseRows().isEmpty());
        assertEquals(1, MasterSecurityBridge.countTenants());
        master.createTenant("1790099999001", "SEGUNDA S.A.", "", null);
        assertEquals(2, MasterSecurityBridge.countTenants());
        assertThrows(SecurityException.class, () -> MasterSecurityBridge.updateLicense(10, 1000, 30, true));
    }

    @Test
    void licenceTabShowsUsageAndActualizarLicenciaOpensTheDialogForThisInstallation() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "sin pantalla");
        Container[] tab = new Container[1];
        SwingUtilities.invokeAndWait(() -> {
            Theme.applyMode(Theme.Mode.LIGHT); // as App.main does before any window
            JTabbedPane tabs = find(new RideOwnerPage(app), JTabbedPane.class, null);
            tab[0] = (Container) tabs.getComponentAt(tabs.indexOfTab("Licencia / límites"));
        });
        Container panel = tab[0];
        String id = settings.getInstallationId();
        assertEquals("SIN ACTIVAR", ((JTextComponent) after(panel, "Estado")).getText());
        assertEquals(id, ((JTextComponent) after(panel, "ID instalación")).getText());
        assertEquals("1 / ∞", ((JLabel) after(panel, "Contribuyentes usados / autorizados")).getText());
        assertTrue(((JLabel) after(panel, "Documentos usados / autorizados")).getText().startsWith("0 / ∞"));

        List<String> shown = closeDialogsWhile(() -> find(panel, AbstractButton.class, "Actualizar licencia…").doClick());
        assertEquals(1, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("Licencia · PRITELOR FACTIVA 360") && shown.get(0).contains(id), shown.get(0));
        assertFalse(master.getActiveLicense().isActiveOn(master.trustedToday()));
        assertTrue(master.listPeriods().isEmpty());

        master.createTenant("1790099999001", "SEGUNDA S.A.", "", null);
        shown = closeDialogsWhile(() -> find(panel, AbstractButton.class, "Consultar límites").doClick());
        assertEquals(1, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("Contribuyentes: 2 / ∞"), shown.get(0));
    }

    /** Runs the action on the event thread and closes (cancels) each dialog it opens, returning their texts. */
    private static List<String> closeDialogsWhile(Runnable action) throws Exception {
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> shown = new ArrayList<>();
        Timer timer = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && seen.add(d)) { shown.add(d.getTitle() + "\n" + texts(d)); d.dispose(); }
        });
        timer.start();
        try { SwingUtilities.invokeAndWait(action); } finally { timer.stop(); }
        return shown;
    }

    private static String texts(Container c) {
        StringBuilder out = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel l) out.append(l.getText()).append('\n');
            if (k instanceof JTextComponent t) out.append(t.getText()).append('\n');
            if (k instanceof Container sub) out.append(texts(sub));
        }
        return out.toString();
    }

    /** The field placed right after a label of UiUtil.formGrid. */
    private static Component after(Container c, String label) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel l && label.equals(l.getText())) {
                Component[] row = c.getComponents();
                for (int i = 0; i < row.length - 1; i++) if (row[i] == k) return row[i + 1];
            }
            if (k instanceof Container sub) { Component found = after(sub, label); if (found != null) return found; }
        }
        return null;
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || k instanceof AbstractButton b && text.equals(b.getText()))) return type.cast(k);
            if (k instanceof Container sub) { T found = find(sub, type, text); if (found != null) return found; }
        }
        return null;
    }
}
