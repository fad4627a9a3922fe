/*
 * Checks that an authorized electronic invoice's signed XML, authorized XML and RIDE PDF are
 * written under the company folder, restored from the stored authorization response after
 * deletion, and handed to a mail client. The setup builds a single invoice, signs it with a
 * fixture certificate, attaches a hand-built SOAP authorization response and saves it through
 * AppService. The tests then drive DocumentStorageService, DocumentRecoveryService and
 * CommunicationService against that saved state. Every written file stays inside the JUnit
 * temporary directory, and the fixture is closed after each test.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.einvoice.AccessKeyService;
import com.pritelor.fin360.einvoice.SriElectronicDocumentXmlGenerator;
import com.pritelor.fin360.einvoice.XadesBesSigner;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** An authorized invoice's RIDE and XML on disk, their restore and hand-off. Everything stays in the @TempDir. */
class JobsDocumentFilesTest {
    /**
     * JUnit gives each test a fresh directory; the fixture, the certificate and the comprobantes
     * folder all live under it.
     */
    @TempDir Path dir;
    private JobsFixture fx;
    private AppService app;
    private Company company;
    private ElectronicInvoice invoice;

    /** An invoice as the invoice page leaves it once the SRI authorized it (no SRI call here). */
    @BeforeEach
    void authorizedInvoice() throws Exception {
        fx = new JobsFixture(dir);
        // Reassigned after fx.reopen(), so later steps must read app and not a cached copy of it.
        app = fx.app;
        company = app.getActiveCompany();
        ElectronicInvoice inv = new ElectronicInvoice();
        inv.id = "EINV-17"; inv.companyId = company.id; inv.sequential = 17;
        inv.customerName = "CLIENTE RIDE S.A."; inv.customerIdType = "04"; inv.customerTaxId = "1790099999001";
        inv.customerEmail = "cliente@example.com";
        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.description = "Servicio"; line.quantity = 2; line.unitPrice = 10; line.ivaRate = 15;
        inv.lines.add(line);
        // The access key is built before the XML is generated, because the signed file is later
        // expected to contain it inside claveAcceso.
        inv.accessKey = AccessKeyService.buildInvoiceAccessKey(inv, company.taxId);
        inv.xmlUnsigned = SriElectronicDocumentXmlGenerator.generate(inv, company, app.getSriConfig(company.id));
        // The same password protects the generated PKCS#12 file and unlocks its key for signing.
        inv.xmlSigned = XadesBesSigner.sign(inv.xmlUnsigned, JobsFixture.certificate(dir.resolve("firma.p12"), "clave123"), "clave123".toCharArray());
        inv.receiptState = "RECIBIDA";
        // These states stand for a completed authorization; the refusal check at the end of the
        // first test clears authorizationState to show restore depends on it.
        inv.authorizationState = "AUTORIZADO"; inv.status = "AUTORIZADO";
        // Puts the access key in both claveAccesoConsultada and numeroAutorizacion and embeds the
        // signed XML as CDATA; restore later writes this text, trimmed, as the authorized XML
        // file.
        inv.authorizationXml = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:autorizacionComprobanteResponse xmlns:ns2=\"http://ec.gob.sri.ws.autorizacion\"><RespuestaAutorizacionComprobante>"
                + "<claveAccesoConsultada>" + inv.accessKey + "</claveAccesoConsultada><numeroComprobantes>1</numeroComprobantes>"
                + "<autorizaciones><autorizacion><estado>AUTORIZADO</estado><numeroAutorizacion>" + inv.accessKey
                + "</numeroAutorizacion><fechaAutorizacion>2024-03-07T10:15:30-05:00</fechaAutorizacion><ambiente>PRUEBAS</ambiente>"
                + "<comprobante><![CDATA[" + inv.xmlSigned + "]]></comprobante><mensajes/></autorizacion></autorizaciones>"
                + "</RespuestaAutorizacionComprobante></ns2:autorizacionComprobanteResponse></soap:Body></soap:Envelope>";
        // Saved so that fx.reopen() in the first test reloads the invoice from disk.
        app.getAppData().electronicInvoices.add(inv);
        app.save();
        invoice = inv;
    }

    @AfterEach
    void close() { fx.close(); }

    @Test
    void authorizedXmlAndRideLandUnderTheCompanyFolderAndComeBackAfterDeletion() throws Exception {
        DocumentStorageService storage = app.getDocumentStorage();
        // ConfigPage "Materializar historial empresa".
        for (ElectronicInvoice inv : app.getAppData().electronicInvoices)
            if (Objects.equals(inv.companyId, company.id)) storage.saveInvoiceFiles(inv, company);
        Path signedDir = storage.invoiceStageDirectory(invoice, company, DocumentStorageService.Stage.FIRMADO);
        List<Path> signed;
        try (var s = Files.list(signedDir)) { signed = s.toList(); }
        // Exactly one signed file is expected in the FIRMADO stage folder.
        assertEquals(1, signed.size());
        assertTrue(Files.readString(signed.get(0)).contains("<claveAcceso>" + invoice.accessKey + "</claveAcceso>"));
        Path authorized = storage.invoiceAuthorizedXmlPath(invoice, company);
        // The authorized XML path must fall under dir/comprobantes, so nothing is written outside
        // the temporary directory.
        assertTrue(authorized.startsWith(dir.resolve("comprobantes")), authorized.toString());
        assertTrue(Files.readString(authorized).contains("<numeroAutorizacion>" + invoice.accessKey));

        // ElectronicInvoicePage.recoverSelected: the stored response is used, the SRI is not asked.
        DocumentRecoveryService.RecoveryResult first = new DocumentRecoveryService(app).restoreInvoice(invoice, true);
        assertTrue(first.success(), first.message());
        // The stored authorizationXml is enough, so restore does not query the SRI.
        assertFalse(first.fetchedFromSri());
        assertEquals(authorized, first.xmlPath());
        assertRide(first.ridePath());

        // Both files are deleted and the app reopened, so the second restore works only from
        // persisted data and not from the first run's objects.
        Files.delete(first.xmlPath());
        Files.delete(first.ridePath());
        app = fx.reopen();
        // Reopening yields new objects, so the invoice is found again by id.
        ElectronicInvoice stored = app.getAppData().electronicInvoices.stream()
                .filter(i -> i.id.equals(invoice.id)).findFirst().orElseThrow();
        DocumentRecoveryService.RecoveryResult again = new DocumentRecoveryService(app).restoreInvoice(stored, true);
        assertTrue(again.success(), again.message());
        assertFalse(again.fetchedFromSri());
        assertEquals(first.xmlPath(), again.xmlPath());
        assertEquals(first.ridePath(), again.ridePath());
        assertEquals(invoice.authorizationXml.trim(), Files.readString(again.xmlPath()));
        assertRide(again.ridePath());
        // A restore also leaves an audit entry with action RESTAURAR_XML_RIDE for the invoice.
        assertTrue(app.getAppData().auditTrail.stream().anyMatch(a -> a.entityId.equals(stored.id)
                && a.action.equals("RESTAURAR_XML_RIDE")));

        // A blank authorization state must be refused with this exact message.
        stored.authorizationState = "";
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new DocumentRecoveryService(app).restoreInvoice(stored, true));
        assertEquals("Solo se restauran comprobantes AUTORIZADOS.", refused.getMessage());
    }

    @Test
    void handOffAttachesOnlyTheAuthorizedXmlAndTheRide() throws Exception {
        // ElectronicInvoicePage.communicateOne: export to the delivery folder, then the mail client.
        Path delivery = app.getDocumentStorage().invoiceDeliveryDirectory(invoice, company);
        // A stale file placed beforehand; the set comparison below shows export leaves only the
        // files it returns.
        Files.writeString(delivery.resolve("anterior.pdf"), "viejo");
        List<Path> files = new DocumentRecoveryService(app).exportInvoiceFiles(invoice);
        Set<Path> inFolder;
        try (var s = Files.list(delivery)) { inFolder = s.collect(Collectors.toSet()); }
        assertEquals(Set.copyOf(files), inFolder);
        // The authorized XML comes first and the RIDE second; the attachment check at the end
        // relies on this order.
        assertTrue(files.get(0).getFileName().toString().startsWith("XML_AUTORIZADO_"));
        assertTrue(Files.readString(files.get(0)).contains("<estado>AUTORIZADO</estado>"));
        assertRide(files.get(1));

        Path args = dir.resolve("args.txt");
        Path client = dir.resolve("thunderbird.sh");
        // The fake client prints its arguments one per line into a temporary file and then moves
        // it, so the test never reads a half-written file.
        Files.writeString(client, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + args + ".tmp' && mv '" + args + ".tmp' '" + args + "'\n");
        assertTrue(client.toFile().setExecutable(true));
        // These settings make sendEmail launch the script as the Thunderbird executable.
        app.getWorkstationSettings().setEmailClient("THUNDERBIRD");
        app.getWorkstationSettings().setThunderbirdPath(client.toString());
        CommunicationService.sendEmail(invoice, company, app.getCommunicationConfig(company.id), files, app.getWorkstationSettings());
        // The client starts asynchronously, so the test polls up to 100 times at 100 ms, about ten
        // seconds; readString then fails if the file never appeared.
        for (int i = 0; i < 100 && !Files.exists(args); i++) Thread.sleep(100);
        String passed = Files.readString(args);
        assertTrue(passed.startsWith("-compose\nto='cliente@example.com'"), passed);
        // Attachments are passed as file URIs, comma-separated, in export order.
        assertTrue(passed.contains(",attachment='" + files.get(0).toUri() + "," + files.get(1).toUri() + "'"), passed);
    }

    /**
     * Extracts the PDF's text and checks that it shows the access key and the customer name,
     * printing the whole text on failure.
     */
    private void assertRide(Path pdf) throws Exception {
        String text = new PdfTextExtractor().extractText(Files.readAllBytes(pdf));
        assertTrue(text.contains(invoice.accessKey), text);
        assertTrue(text.contains("CLIENTE RIDE S.A."), text);
    }
}
