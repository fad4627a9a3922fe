package com.pritelor.fin360.tools;

import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.JobsFixture;

import java.awt.Window;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test data for the tools, all of it inside the test's @TempDir: the data folder that pritelor.local.root
 * names, with a master store and two taxpayers made as the program makes them (MasterLocalStore.createTenant,
 * then each tenant database opened as App.openTenant does, without the master session: JobsFixture).
 * Deletes nothing: JUnit removes the @TempDir. What the tools write to InstallLocations.maintenanceDir()
 * (a relative folder in the working directory, gitignored) is left there.
 */
final class TwoTaxpayers implements AutoCloseable {
    final Path base;
    final TenantProfile uno;
    final TenantProfile dos;

    /** "EMPRESA DOS S.A." sorts first, so the tools' lists start with DOS. */
    TwoTaxpayers(Path tempDir, Consumer<AppService> dosData) {
        base = tempDir.resolve("BaseCore");
        System.setProperty("pritelor.local.root", base.toString());
        MasterLocalStore master = new MasterLocalStore(base.resolve("master").resolve("pritelor-master"));
        master.createMasterUser("admin", "Administrador", "clave123".toCharArray());
        uno = master.createTenant("1790012345001", "EMPRESA UNO S.A.", "UNO", base.resolve("Contribuyentes"));
        dos = master.createTenant("0990012345001", "EMPRESA DOS S.A.", "DOS", base.resolve("Contribuyentes"));
        master.shutdown();
        open(uno, app -> null);
        open(dos, app -> { dosData.accept(app); app.save(); return null; });
    }

    /** Opens the taxpayer's database as the program does (JobsFixture), applies work, then shuts it down. */
    <T> T open(TenantProfile tenant, Function<AppService, T> work) {
        try (JobsFixture fx = new JobsFixture(base, tenant)) {
            return work.apply(fx.app);
        }
    }

    /** Waits for the tool's next option pane, answers it with the option and returns its message. */
    static String answer(int option) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            JOptionPane[] pane = new JOptionPane[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog dialog && dialog.isShowing()
                            && dialog.getContentPane().getComponentCount() > 0
                            && dialog.getContentPane().getComponent(0) instanceof JOptionPane p) pane[0] = p;
            });
            if (pane[0] != null) {
                Object message = pane[0].getMessage();
                SwingUtilities.invokeAndWait(() -> pane[0].setValue(option));
                while (pane[0].isShowing()) Thread.sleep(50);
                return message instanceof String text ? text : "";
            }
            Thread.sleep(100);
        }
        return fail("The tool showed no dialog");
    }

    @Override
    public void close() {
        System.clearProperty("pritelor.local.root");
    }
}
