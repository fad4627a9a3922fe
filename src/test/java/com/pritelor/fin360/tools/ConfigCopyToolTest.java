/*
 * Seeds taxpayer DOS with configuration and a customer, runs ConfigCopyTool's dialogs as a user
 * would, and checks what reached taxpayer UNO. TwoTaxpayers provides both databases and the answer
 * helper, which the test uses to press the given option on the next dialog and read its text, so
 * the calls must follow the order in which the tool shows its dialogs. The checks cover the copied
 * blocks, the fields left out of the copy, the target's identity, and the backup archive named in
 * the final message.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.DebitNoteReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.*;

/** ConfigCopyTool's wizard with its preselected blocks, answered as a user would: DOS (listed first) into UNO. */
class ConfigCopyToolTest {
    @TempDir Path dir;

    @Test
    void copiesTheConfigurationBlocksAfterBackingUpTheTarget() throws Exception {
        // JOptionPane dialogs cannot be shown without a display, so the test stops early with a
        // clear message.
        assertFalse(GraphicsEnvironment.isHeadless(), "the tool's dialogs need a display (Xvfb, DISPLAY set)");
        // The seed gives DOS values that differ from UNO's, so each copied or left-out field can
        // be told apart afterwards.
        try (TwoTaxpayers data = new TwoTaxpayers(dir, dos -> {
            Company company = dos.getActiveCompany();
            company.finalConsumerMaxAmount = 75.0;
            DebitNoteReason reason = new DebitNoteReason();
            reason.id = "NDR-1";
            reason.companyId = company.id;
            reason.code = "MORA";
            reason.name = "Intereses por mora";
            dos.getAppData().debitNoteReasons.add(reason);
            CommunicationConfig templates = dos.getCommunicationConfig(company.id); // as ConfigPage edits it
            templates.emailSubject = "Su comprobante de DOS";
            templates.smtpUser = "usuario-dos";
            // Added only to app data; the check below requires that this party does not appear in
            // UNO.
            Customer customer = new Customer();
            customer.id = "TER-1";
            customer.companyId = company.id;
            customer.taxId = "1712345678";
            customer.name = "CLIENTE DE DOS";
            dos.getAppData().customers.add(customer);
        })) {
            // main returns while its dialogs are pending, and the answers below drive them in
            // order.
            ConfigCopyTool.main(new String[0]);
            TwoTaxpayers.answer(JOptionPane.OK_OPTION);                // blocks as preselected, DOS -> UNO
            // The confirmation names the target by its tax id.
            assertTrue(TwoTaxpayers.answer(JOptionPane.YES_OPTION).contains("DESTINO:\n1790012345001"));
            String done = TwoTaxpayers.answer(JOptionPane.OK_OPTION);
            assertTrue(done.startsWith("Configuración copiada correctamente."), done);

            data.open(data.uno, uno -> {
                Company target = uno.getActiveCompany();
                assertEquals("1790012345001", target.taxId);
                assertEquals("EMPRESA UNO S.A.", target.name);
                // The target keeps its own tax id and name but takes DOS's limit, debit note
                // reason and email subject, while the SMTP user comes back empty.
                assertEquals(75.0, target.finalConsumerMaxAmount);
                assertTrue(uno.listDebitNoteReasons().stream().anyMatch(r -> r.name.equals("Intereses por mora")));
                CommunicationConfig templates = uno.getCommunicationConfig(target.id);
                assertEquals("Su comprobante de DOS", templates.emailSubject);
                assertEquals("", templates.smtpUser);
                assertTrue(uno.getAppData().customers.stream().noneMatch(c -> c.name.equals("CLIENTE DE DOS")));
                return null;
            });
            // The backup folder follows "Respaldo previo: " (17 characters) in the completion
            // message; the first file in it is opened as a zip and must hold the tenant script.
            Path backupDir = Paths.get(done.substring(done.indexOf("Respaldo previo: ") + 17).trim());
            try (Stream<Path> files = Files.list(backupDir); ZipFile zip = new ZipFile(files.findFirst().orElseThrow().toFile())) {
                assertNotNull(zip.getEntry("pritelor-tenant.script"));
            }
        }
    }
}
