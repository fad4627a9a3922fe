/*
 * Seeds two taxpayers, runs TenantDatabaseReset's dialogs to reset the first listed one, DOS, and
 * checks that only DOS is gone. Its database folder must be removed and its profile dropped from
 * the master store, while UNO still opens with its company and the master user remains. The
 * completion message names the backup folder, which must hold a marker file and a zip of DOS's
 * database.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.*;

/** TenantDatabaseReset answered as a user would: the first listed taxpayer (DOS) reset, UNO left alone. */
class TenantDatabaseResetTest {
    @TempDir Path dir;

    @Test
    void resetsOneTaxpayerAfterBackingItUpAndLeavesTheOther() throws Exception {
        // The tool's dialogs need a display, so the test stops early when there is none.
        assertFalse(GraphicsEnvironment.isHeadless(), "the tool's dialogs need a display (Xvfb, DISPLAY set)");
        try (TwoTaxpayers data = new TwoTaxpayers(dir, dos -> {})) {
            TenantDatabaseReset.main(new String[0]);
            TwoTaxpayers.answer(JOptionPane.OK_OPTION);                // first in the list: DOS
            // The confirmation dialog names the chosen taxpayer by tax id and name.
            assertTrue(TwoTaxpayers.answer(JOptionPane.YES_OPTION).contains("0990012345001 · DOS"));
            String done = TwoTaxpayers.answer(JOptionPane.OK_OPTION);
            assertTrue(done.startsWith("Reset completado correctamente."), done);

            // The whole folder holding DOS's database is gone, not only its files.
            assertFalse(Files.exists(Paths.get(data.dos.databasePath).getParent()));
            assertEquals("EMPRESA UNO S.A.", data.open(data.uno, uno -> uno.getActiveCompany().name));
            // The master store is opened from its path under the base directory and shut down in
            // finally so that its files are released.
            MasterLocalStore master = new MasterLocalStore(data.base.resolve("master").resolve("pritelor-master"));
            try {
                assertEquals(List.of("1790012345001"), master.listTenants().stream().map((TenantProfile t) -> t.taxId).toList());
                assertTrue(master.hasMasterUser());
            } finally {
                master.shutdown();
            }
            // The backup folder follows "Respaldos: " (11 characters) in the completion message.
            Path backups = Paths.get(done.substring(done.indexOf("Respaldos: ") + 11).trim());
            assertTrue(Files.exists(backups.resolve("RESET_REALIZADO.txt")));
            // The zip name is built from DOS's tax id and company name, so a change to either
            // changes the expected path.
            try (ZipFile zip = new ZipFile(backups.resolve("CONTRIBUYENTE_0990012345001_EMPRESA_DOS_S.A..zip").toFile())) {
                assertNotNull(zip.getEntry("pritelor-tenant.script"));
            }
        }
    }
}
