/*
 * Opens SqlAdmin on the first listed taxpayer and drives its window: it runs the starting query,
 * replaces the editor text with an INSERT, confirms the data-change prompt, then creates a backup.
 * Button clicks are queued on the event thread so that the dialogs they open can be answered from
 * the test thread with TwoTaxpayers.answer, in the order they appear. The inserted row is then
 * read back through DOS's app data.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.AppLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static com.pritelor.fin360.service.JobsFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/** SqlAdmin's window on the first listed taxpayer (DOS): the query it starts with, an INSERT run from its editor, then "Crear respaldo". */
class SqlAdminTest {
    @TempDir Path dir;

    @Test
    void runsSqlOnTheSelectedTaxpayerAndBacksItUp() throws Exception {
        assertFalse(GraphicsEnvironment.isHeadless(), "the tool's window needs a display (Xvfb, DISPLAY set)");
        try (TwoTaxpayers data = new TwoTaxpayers(dir, dos -> {})) {
            SqlAdmin.main(new String[0]);
            JFrame frame = waitForFrame();
            try {
                click(frame, "Ejecutar SQL"); // the query the editor starts with
                // An empty invokeAndWait lets the queued click run first, so the result label is
                // checked after the query has run.
                SwingUtilities.invokeAndWait(() -> {});
                // The starting query must report at least one row.
                assertNotNull(find(frame, JLabel.class, l -> l.getText().matches("Consulta ejecutada: [1-9]\\d* fila\\(s\\)\\.")));
                // The editor text is set on the event thread, and the new row belongs to DOS's
                // company id.
                SwingUtilities.invokeAndWait(() -> find(frame, JTextArea.class, a -> true).setText(
                        "INSERT INTO RETENTION_TAX_CATALOG (ID,COMPANY_ID,TAX_TYPE,CODE,CONCEPT,PERCENTAGE,ACTIVE,FREE_PERCENTAGE)"
                                + " VALUES ('RET-SQL','" + data.dos.id + "','1','3440','Compra por SQL',2.75,TRUE,FALSE)"));
                click(frame, "Ejecutar SQL");
                // The INSERT asks for confirmation before changing data, and YES lets it run.
                assertTrue(TwoTaxpayers.answer(JOptionPane.YES_OPTION).contains("La consulta modificará datos."));
                String done = TwoTaxpayers.answer(JOptionPane.OK_OPTION);
                assertTrue(done.contains("Filas afectadas: 1"), done);

                click(frame, "Crear respaldo");
                String backup = TwoTaxpayers.answer(JOptionPane.OK_OPTION);
                assertTrue(backup.startsWith("Respaldo creado:\n"), backup);
                // The archive path is the rest of the message after the prefix.
                try (ZipFile zip = new ZipFile(backup.substring("Respaldo creado:\n".length()))) {
                    assertNotNull(zip.getEntry("pritelor-tenant.script"));
                }
            } finally {
                // Disposed in finally so that a failed assertion does not leave the window open.
                SwingUtilities.invokeAndWait(frame::dispose);
            }
            // The row is read back through DOS's app data, where the CONCEPT value appears as the
            // entry's name.
            assertEquals(Boolean.TRUE, data.open(data.dos, dos -> dos.getAppData().retentionTaxCatalog.stream()
                    .anyMatch(e -> e.id.equals("RET-SQL") && e.name.equals("Compra por SQL"))));
        }
        // Without pritelor.local.root the tools look where the program keeps its data.
        assertEquals(AppLayout.baseCoreDir.toAbsolutePath().normalize(), InstallLocations.baseInstallDir());
    }

    /**
     * Polls the open frames up to 300 times, 100 ms apart (about 30 seconds), for a showing JFrame
     * with the tool's title; fail throws, so the last line never returns a frame.
     */
    private static JFrame waitForFrame() throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof JFrame window && window.isShowing() && window.getTitle().contains("Administrador SQL")) return window;
            Thread.sleep(100);
        }
        return fail("SqlAdmin showed no window");
    }

    /** Clicks the button later on the event thread, so the dialogs it opens can be answered. */
    private static void click(Container root, String text) {
        JButton button = find(root, JButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }
}
