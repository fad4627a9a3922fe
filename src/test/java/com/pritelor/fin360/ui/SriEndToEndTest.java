package com.pritelor.fin360.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.ElectronicRetentionLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.JobsFixture;
import com.pritelor.fin360.service.SriInvoiceProcessingService;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every SRI document goes through the code the pages and the point of sale run, against
 * stubs/SriStandIn.java started on a free loopback port. The tenant is opened as App.openTenant
 * does, without the master session. Nothing is written or deleted outside the @TempDir.
 */
class SriEndToEndTest {
    /**
     * Shared by every test, so it is only ever passed on as a clone and the array itself is never
     * handed out.
     */
    private static final char[] PASSWORD = "clave123".toCharArray();
    /**
     * Static, so one folder serves the whole class. Each setUp makes its own "run" subfolder
     * inside it, so tests do not share stored data, certificate or log.
     */
    @TempDir static Path dir;
    private Process standIn;
    private String userHome;
    private String localRoot;
    private JobsFixture fx;
    private AppService app;
    private Path p12;

    @BeforeEach
    void setUp() throws Exception {
        Path run = Files.createTempDirectory(dir, "run");
        // The old values are kept so tearDown can restore them after the run folder has stood in
        // for the home and data folders.
        userHome = System.getProperty("user.home");
        localRoot = System.getProperty("pritelor.local.root");
        System.setProperty("user.home", run.toString());
        System.setProperty("pritelor.local.root", run.resolve("local").toString());

        Path log = run.resolve("standin.log");
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", "SriStandIn.java").toAbsolutePath().toString(), "0")
                .directory(run.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        String url = "";
        // Polls every 100 ms, up to 300 times (about 30 s). It waits for a newline after the URL
        // so a half-written first line is never taken.
        for (int i = 0; i < 300 && url.isEmpty(); i++) {
            Thread.sleep(100);
            String text = Files.exists(log) ? Files.readString(log) : "";
            if (text.startsWith("http") && text.contains("\n")) url = text.substring(0, text.indexOf('\n')).trim();
        }
        assertFalse(url.isEmpty(), "El stand-in del SRI no arrancó");
        System.setProperty("pritelor.sri.base.url", url);

        // Kept in a field because the point-of-sale test passes the file straight to
        // processInvoice.
        p12 = JobsFixture.certificate(run.resolve("firma.p12"), new String(PASSWORD));
        fx = new JobsFixture(run);
        app = fx.app;

        String companyId = app.getActiveCompanyId();
        app.getActiveCompany().matrixAddress = "Av. Amazonas N1-23, Quito";
        SriCompanyConfig sri = app.getSriConfig(companyId);
        sri.issuerRuc = JobsFixture.RUC;
        sri.signatureMode = "PRECONFIGURADA";
        sri.p12Path = p12.toString();
        // A clone again, so PASSWORD stays intact whatever protect does with the array it is
        // given.
        sri.p12PasswordProtected = WindowsCredentialProtector.protect(PASSWORD.clone());
        Establishment establishment = new Establishment();
        establishment.id = "EST-001"; establishment.companyId = companyId; establishment.address = "Av. Amazonas N1-23, Quito";
        app.getAppData().establishments.add(establishment);
        // One emission point per SRI document code, all in EST-001, covering the six document
        // types these tests issue.
        for (String code : new String[]{"01", "03", "04", "05", "06", "07"}) {
            EmissionPointConfig point = new EmissionPointConfig();
            point.id = "PE-" + code; point.companyId = companyId; point.establishmentId = establishment.id; point.documentCode = code;
            app.getAppData().emissionPoints.add(point);
        }
        app.save();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (standIn != null) { standIn.destroy(); standIn.waitFor(10, TimeUnit.SECONDS); }
        if (fx != null) fx.close();
        System.clearProperty("pritelor.sri.base.url");
        System.setProperty("user.home", userHome);
        // System.setProperty throws on a null value, so a property that was unset before is
        // cleared instead.
        if (localRoot == null) System.clearProperty("pritelor.local.root"); else System.setProperty("pritelor.local.root", localRoot);
    }

    @Test
    void invoiceWithTwoLinesThenCreditNoteOnIt() throws Exception {
        // The page is built on the app but never shown. Its steps run with ui=false through
        // processOnPage.
        ElectronicInvoicePage page = new ElectronicInvoicePage(app);
        ElectronicInvoice invoice = draft("FACTURA", line("P1", 2, 10), line("P2", 1, 5.5));
        assertAuthorized(processOnPage(page, invoice), invoice);

        ElectronicInvoice note = draft("NOTA_CREDITO", line("P1", 1, 10));
        // The credit note names the invoice just authorized by id, number and issue date.
        note.supportElectronicId = invoice.id; note.supportDocumentNumber = invoice.documentNumber();
        note.supportIssueDate = invoice.issueDate; note.creditNoteKind = "DEVOLUCION"; note.reason = "Devolución de mercadería";
        assertAuthorized(processOnPage(page, note), note);
    }

    @Test
    void debitNote() throws Exception {
        ElectronicInvoice note = draft("NOTA_DEBITO", line("INT", 1, 3));
        // The supporting document is given only by number and date, with no stored document behind
        // it.
        note.supportDocumentNumber = "001-001-000000123"; note.supportIssueDate = LocalDate.now().minusDays(3);
        note.reason = "Intereses por mora";
        assertAuthorized(processOnPage(new ElectronicInvoicePage(app), note), note);
    }

    @Test
    void purchaseLiquidation() throws Exception {
        ElectronicInvoice liquidation = draft("LIQUIDACION_COMPRA", line("MAIZ", 100, 0.4));
        liquidation.customerAddress = "Recinto La Unión, Babahoyo";
        assertAuthorized(processOnPage(new ElectronicInvoicePage(app), liquidation), liquidation);
        // The authorized XML of a purchase liquidation is stored under an XML_LC_ file name.
        assertTrue(app.getDocumentStorage().invoiceAuthorizedXmlPath(liquidation, app.getActiveCompany()).endsWith("XML_LC_" + liquidation.documentNumber() + "_AUTORIZADO.xml"));
    }

    @Test
    void remissionGuide() throws Exception {
        ElectronicInvoice guide = draft("GUIA_REMISION", line("P1", 5, 0));
        guide.originAddress = "Av. Amazonas N1-23, Quito"; guide.destinationAddress = "Av. 9 de Octubre 100, Guayaquil";
        guide.transporterName = "TRANSPORTES ANDINOS"; guide.transporterTaxId = "1790098765001"; guide.vehiclePlate = "PBA1234";
        guide.transportStartDate = LocalDate.now().toString(); guide.transportEndDate = LocalDate.now().plusDays(1).toString();
        guide.transportReason = "Venta"; guide.transportRoute = "Quito - Guayaquil";
        guide.supportDocumentNumber = "001-001-000000123"; guide.supportIssueDate = LocalDate.now();
        assertAuthorized(processOnPage(new ElectronicInvoicePage(app), guide), guide);
        // indexOf gives -1 when the tag is missing, so route > 0 also proves <ruta> is present.
        int route = guide.xmlUnsigned.indexOf("<ruta>");
        assertTrue(route > 0 && route < guide.xmlUnsigned.indexOf("<codDocSustento>"), "schema order: ruta, then the support document");
        assertTrue(guide.xmlUnsigned.contains("<numDocSustento>001-001-000000123</numDocSustento>"), guide.xmlUnsigned);
        assertTrue(app.getDocumentStorage().invoiceAuthorizedXmlPath(guide, app.getActiveCompany()).endsWith("XML_GR_" + guide.documentNumber() + "_AUTORIZADO.xml"));
    }

    @Test
    void retention() throws Exception {
        ElectronicRetention ret = new ElectronicRetention();
        // Stored before processing, like the invoice drafts, with sequential 0.
        ret.id = "RET-1"; ret.companyId = app.getActiveCompanyId(); ret.sequential = 0;
        ret.supplierTaxId = "0990012345001"; ret.supplierName = "PROVEEDOR COSTA S.A.";
        ret.supportMode = "MANUAL"; ret.supportDocumentNumber = "001-002-000000456"; ret.supportIssueDate = LocalDate.now();
        // Subtotal 100 plus IVA 15 gives the 115.00 that the pagos block must carry. Renta at 1.75
        // % of 100 gives 1.75 retained.
        ret.supportSubtotal = 100; ret.supportIva = 15;
        ElectronicRetentionLine renta = new ElectronicRetentionLine();
        renta.taxType = "RENTA"; renta.code = "312"; renta.name = "Transferencia de bienes"; renta.base = 100; renta.percentage = 1.75; renta.retainedValue = 1.75;
        ret.lines.add(renta);
        app.getAppData().electronicRetentions.add(ret);
        app.save();

        ElectronicRetentionPage page = new ElectronicRetentionPage(app);
        // && stops at the first failing step, so the status and messages in the assertion show
        // where the chain broke.
        boolean ok = step(page, "generateCore", ret) && step(page, "signCore", ret) && step(page, "sendCore", ret)
                && step(page, "authorizeCore", ret);
        assertTrue(ok, ret.status + " · " + ret.sriMessages);
        assertEquals("AUTORIZADO", ret.authorizationState);
        // (?s) lets . match newlines. The pattern requires <pagos> right after </retenciones>,
        // with payment form 01 and total 115.00.
        assertTrue(ret.xmlUnsigned.matches("(?s).*</retenciones>\\s*<pagos>\\s*<pago>\\s*<formaPago>01</formaPago>\\s*<total>115.00</total>.*"), ret.xmlUnsigned);
        assertEquals(ret.accessKey, ret.authorizationNumber);
        assertFalse(ret.authorizationDate.isBlank());
    }

    @Test
    void pointOfSaleSaleThenSameSequentialComesBackDevuelta() {
        EmissionPointConfig ep = app.findDefaultEmissionPoint("01");
        Establishment est = app.findEstablishment(ep.establishmentId);
        // Reuses a cash session already open on this emission point. A new one is opened only when
        // none exists.
        PosCashSession session = app.findOpenPosSession(ep.id);
        if (session == null) session = app.openPosSession(ep, 20);
        ElectronicInvoice sale = new ElectronicInvoice();
        sale.id = "FE-POS-1"; sale.companyId = app.getActiveCompanyId(); sale.documentType = "FACTURA";
        sale.environment = app.getSriEnvironment(); sale.establishment = est.code; sale.emissionPoint = ep.code; sale.sequential = 0;
        sale.paymentMethod = "01"; sale.customerName = "CONSUMIDOR FINAL"; sale.customerTaxId = "9999999999999"; sale.customerIdType = "07";
        sale.lines.add(line("CAFE", 2, 1.5));
        sale.note = "Emitida desde Punto de Venta";
        app.getAppData().electronicInvoices.add(sale);
        app.save();
        SriInvoiceProcessingService service = new SriInvoiceProcessingService(app);
        // Goes through the service directly, as the point of sale does, instead of through a page.
        SriInvoiceProcessingService.Result result = service.processInvoice(sale, p12, PASSWORD.clone());
        assertAuthorized(result.isAuthorized(), sale);
        // 5 is handed over and 5 minus the total is the change. The recorded collection must equal
        // the sale total, not the amount handed over.
        CashMovement collection = app.registerPosCollection(sale, ep, session, 5, 5 - sale.total(), "");
        assertEquals(sale.total(), collection.amount, 0.001);
        assertEquals(session.id, collection.cashSessionId);

        // Another draft carries the sequential the SRI already holds, under a new key.
        ElectronicInvoice again = draft("FACTURA", line("CAFE", 1, 1.5));
        again.sequential = sale.sequential;
        SriInvoiceProcessingService.Result returned = service.processInvoice(again, p12, PASSWORD.clone());
        assertNotEquals(sale.accessKey, again.accessKey);
        assertEquals("SECUENCIAL_CONFLICTO", returned.getStatus());
        assertEquals("DEVUELTA", again.receiptState);
        assertTrue(again.sriMessages.contains("ERROR SECUENCIAL REGISTRADO"), again.sriMessages);
        assertTrue(again.authorizationNumber == null || again.authorizationNumber.isBlank());
    }

    @Test
    void invoicePageShowsDevueltaForASequentialAlreadyReceived() throws Exception {
        ElectronicInvoicePage page = new ElectronicInvoicePage(app);
        ElectronicInvoice first = draft("FACTURA", line("P1", 1, 10));
        assertAuthorized(processOnPage(page, first), first);
        ElectronicInvoice second = draft("FACTURA", line("P1", 1, 10));
        second.sequential = first.sequential;
        // The page's steps report failure, because the send step gets a DEVUELTA answer.
        assertFalse(processOnPage(page, second));
        assertNotEquals(first.accessKey, second.accessKey);
        assertEquals("SECUENCIAL_CONFLICTO", second.status);
        assertEquals("DEVUELTA", second.receiptState);
        assertTrue(second.sriMessages.contains("ERROR SECUENCIAL REGISTRADO"), second.sriMessages);
        assertTrue(second.authorizationNumber == null || second.authorizationNumber.isBlank());
    }

    /** The steps of the PROCESAR SRI worker, in its order, with ui=false. */
    private static boolean processOnPage(ElectronicInvoicePage page, ElectronicInvoice invoice) throws Exception {
        // Each stage runs only when its output is missing. A document that already has unsigned
        // XML skips generation, and one with signed XML skips validation and signing. The order
        // matches the worker: generate, validate, sign, send, authorize.
        if (invoice.xmlUnsigned.isBlank() && !step(page, "generateXmlCore", invoice)) return false;
        if (invoice.xmlSigned.isBlank() && (!step(page, "validateCore", invoice) || !step(page, "signCore", invoice))) return false;
        if (!step(page, "sendCore", invoice)) return false;
        return step(page, "authorizeWithBackoff", invoice);
    }

    /**
     * Finds a declared method of the page's own class by name whose first parameter type is
     * exactly the document's class. Methods inherited from a superclass are not searched.
     */
    private static boolean step(Object page, String name, Object document) throws Exception {
        for (Method method : page.getClass().getDeclaredMethods()) {
            // The name test comes first, so getParameterTypes()[0] is only read for methods with
            // the wanted name.
            if (!method.getName().equals(name) || method.getParameterTypes()[0] != document.getClass()) continue;
            method.setAccessible(true);
            // A two-parameter variant takes the ui flag, always false here. The result must be a
            // Boolean, or the cast below throws.
            Object result = method.getParameterCount() == 2 ? method.invoke(page, document, false) : method.invoke(page, document);
            return (Boolean) result;
        }
        // Thrown when no method matches, for example after a rename or a change of parameter type.
        throw new NoSuchMethodException(name);
    }

    private static void assertAuthorized(boolean ok, ElectronicInvoice invoice) {
        // The failure message carries the document's type, status and SRI messages, showing which
        // step and answer broke it.
        assertTrue(ok, invoice.displayType() + " " + invoice.status + " · " + invoice.sriMessages);
        assertEquals("AUTORIZADO", invoice.authorizationState);
        assertEquals(invoice.accessKey, invoice.authorizationNumber);
        assertFalse(invoice.authorizationDate.isBlank());
    }

    private ElectronicInvoice draft(String type, ElectronicInvoiceLine... lines) {
        ElectronicInvoice draft = new ElectronicInvoice();
        // The id is built from the list size before the add, so each draft in a test gets a
        // distinct id, such as DOC-FACTURA-0 and then DOC-FACTURA-1.
        draft.id = "DOC-" + type + "-" + app.getAppData().electronicInvoices.size();
        draft.companyId = app.getActiveCompanyId(); draft.documentType = type; draft.sequential = 0;
        draft.customerName = "CLIENTE UNO"; draft.customerTaxId = "1712345678"; draft.customerIdType = "05";
        draft.customerAddress = "Quito"; draft.customerEmail = "cliente@correo.ec";
        // Each draft is stored and saved before any processing step runs.
        draft.lines.addAll(java.util.List.of(lines));
        app.getAppData().electronicInvoices.add(draft);
        app.save();
        return draft;
    }

    private static ElectronicInvoiceLine line(String code, double quantity, double price) {
        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.code = code; line.description = "Producto " + code; line.quantity = quantity; line.unitPrice = price;
        // Every line carries 15 % IVA under the same SRI tax code.
        line.ivaRate = 15; line.ivaSriCode = "4";
        return line;
    }
}
