/*
 * Exercises master data and sales through AppService on a fresh fixture per test, checking each
 * change in memory and again after fx.reopen() reloads the stored data, so anything held only in
 * memory fails the later assertions. Company edits, customers, stock movements, proformas and
 * point-of-sale cash sessions are mostly driven by direct service calls. A few tests go through
 * the Swing pages and editor dialogs, using the fixture's find, select, click and answering
 * helpers to press buttons and fill input prompts. Tests that reopen reassign app, so later calls
 * must go through the field rather than an earlier reference.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.*;
import com.pritelor.fin360.ui.CashPage;
import com.pritelor.fin360.ui.CompanyPage;
import com.pritelor.fin360.ui.ProductServicesPage;
import com.pritelor.fin360.ui.ProformaPage;
import com.pritelor.fin360.ui.PurchaseLiquidationEditorDialog;
import com.pritelor.fin360.ui.RemissionGuideEditorDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.pritelor.fin360.service.JobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Company, customers, products, proformas and the point of sale's cash session through AppService and the proforma page. */
class JobsMastersSalesTest {
    /**
     * JUnit supplies a new temporary directory for each test, so every test works on its own data
     * directory.
     */
    @TempDir Path dir;
    private JobsFixture fx;
    private AppService app;

    /**
     * app is a shortcut to fx.app and must be reassigned whenever fx.reopen() returns a new
     * service.
     */
    @BeforeEach void open() { fx = new JobsFixture(dir); app = fx.app; }
    @AfterEach void close() { fx.close(); }

    /**
     * True when any audit entry of any company carries the given entity type and action; it cannot
     * tell a new entry from one recorded earlier in the same test.
     */
    private boolean audited(String entityType, String action) {
        return app.getAppData().auditTrail.stream().anyMatch(a -> entityType.equals(a.entityType) && action.equals(a.action));
    }

    /**
     * Builds an unsaved customer bound to the active company; the role string is passed as is, so
     * a comma-separated value such as "CLIENTE,PROVEEDOR" gives a party two roles.
     */
    private Customer customer(String taxId, String name, String role) {
        Customer c = new Customer();
        c.companyId = app.getActiveCompanyId(); c.taxId = taxId; c.name = name; c.role = role;
        return c;
    }

    @Test void companyDataEditedSavedAndWorkedWith() {
        Company c = app.getActiveCompany();
        // as CompanyPage.editCompany saves an edit
        c.tradeName = "MI MARCA"; c.matrixAddress = "Av. Amazonas N1-23"; c.finalConsumerMaxAmount = 80;
        // The SRI configuration keeps its own matrix address, so it is set separately and checked
        // separately after reopening.
        app.getSriConfig(c.id).matrixAddress = c.matrixAddress;
        app.recordAudit(c.id, "EMPRESA", c.id, "EDITAR", "consumidorFinalMax=80");
        app.save();

        app = fx.reopen();
        Company again = app.getActiveCompany();
        assertEquals(c.id, again.id);
        assertEquals("MI MARCA", again.tradeName, "the bootstrap must not put the profile's trade name back");
        assertEquals("Av. Amazonas N1-23", app.getSriConfig(again.id).matrixAddress);
        assertTrue(audited("EMPRESA", "EDITAR"));
        // With finalConsumerMaxAmount at 80 the limit is inclusive: 80 passes and 80.01 is
        // refused; with the first argument false and no customer, even 10 is refused.
        app.validateSale(true, null, 80);
        assertThrows(IllegalArgumentException.class, () -> app.validateSale(true, null, 80.01));
        assertThrows(IllegalArgumentException.class, () -> app.validateSale(false, null, 10));

        // Selecting the already active company still records an audit entry.
        app.selectCompany(again.id);
        assertTrue(audited("EMPRESA", "SELECCIONAR_EMPRESA"));
        assertThrows(IllegalStateException.class, app::checkCompanyLimit, "one company per taxpayer database");
        // Once the company is inactive and saved, selecting it by id is refused.
        again.active = false; app.save();
        assertThrows(IllegalArgumentException.class, () -> app.selectCompany(again.id));
    }

    @Test void customerSavedFoundDuplicateRucReusedAndActivated() {
        Customer saved = app.saveCustomer(customer("0912345678", "JUAN PEREZ", "CLIENTE"));
        // The second save differs in the spacing of the tax id, the name and the role; it resolves
        // to the stored party, which gains the new role but keeps its name, as the reopened copy
        // shows below.
        Customer same = app.saveCustomer(customer(" 0912 345678 ", "J. PEREZ", "PROVEEDOR"));
        assertSame(saved, same, "the same RUC returns the existing party");
        assertTrue(same.hasRole("CLIENTE") && same.hasRole("PROVEEDOR"));
        // Exactly one stored party has the compact tax id, so no duplicate was added.
        assertEquals(1, app.getAppData().customers.stream().filter(c -> "0912345678".equals(c.taxId)).count());

        saved.active = false; // CustomersPage "Activar / desactivar"
        app.recordAudit(saved.companyId, "TERCERO", saved.id, "CAMBIO_ESTADO", "Inactivo");
        // Saved and reopened so the inactive flag and the audit entry are read back from storage.
        app.save();
        app = fx.reopen();
        Customer found = app.getAppData().customers.stream().filter(c -> saved.id.equals(c.id)).findFirst().orElseThrow();
        assertFalse(found.active);
        assertEquals("JUAN PEREZ", found.name);

        // Saving with the same id and a new name updates the stored party instead of adding one,
        // leaving a single entry for that id.
        Customer edit = customer(found.taxId, "JUAN PEREZ LOPEZ", found.role); edit.id = found.id;
        app.saveCustomer(edit);
        assertEquals(List.of("JUAN PEREZ LOPEZ"), app.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.id, found.id)).map(c -> c.name).toList());
    }

    @Test void customerRefusedWithoutNameOrFromAnotherCompany() {
        assertThrows(IllegalArgumentException.class, () -> app.saveCustomer(customer("0912345678", " ", "CLIENTE")));
        Customer other = customer("0912345678", "OTRA", "CLIENTE"); other.companyId = "OTRA-EMPRESA";
        // A customer whose companyId differs from the active company raises SecurityException
        // rather than IllegalArgumentException.
        assertThrows(SecurityException.class, () -> app.saveCustomer(other));
        // Neither refused save left a party behind.
        assertTrue(app.getAppData().customers.stream().noneMatch(c -> "0912345678".equals(c.taxId)));
    }

    /**
     * Adds and saves a product directly in app data, bypassing service checks; each call gets a
     * unique id but the same code and name.
     */
    private ProductService product(boolean tracked) {
        ProductService p = new ProductService(); // as ProductServicesPage creates one
        p.id = UniqueIdUtil.withUniqueSuffix("PS"); p.companyId = app.getActiveCompanyId();
        p.kind = "PRODUCTO"; p.code = "P1"; p.name = "Cuaderno"; p.trackInventory = tracked;
        app.getAppData().productsServices.add(p); app.save();
        return p;
    }

    @Test void productStockAdjustedMovementsListedAndActivated() {
        ProductService p = product(true);
        app.adjustStock(p, 10, "compra");
        app.adjustStock(p, -3, "merma");
        // 10 in and 3 out leaves 7; removing 8 would leave -1, which is refused because
        // allowNegativeStock is not set.
        assertEquals(7, p.stock, 1e-9);
        assertThrows(IllegalArgumentException.class, () -> app.adjustStock(p, -8, "excede"));
        p.active = false; app.save();

        app = fx.reopen();
        ProductService again = app.findProductService(p.id);
        assertEquals(7, again.stock, 1e-9);
        assertFalse(again.active);
        // Movements come back newest first, so the -3 adjustment is first and its resultingStock
        // is the final 7.
        assertEquals(List.of(-3.0, 10.0), app.listProductMovements(p.id).stream().map(m -> m.quantity).toList());
        assertEquals(7, app.listProductMovements(p.id).get(0).resultingStock, 1e-9);
    }

    @Test void stockAdjustmentOnlyForTrackedProductsAndNegativeWhenAllowed() {
        ProductService untracked = product(false);
        // An untracked product refuses any adjustment, and a tracked product of kind SERVICIO is
        // refused as well.
        assertThrows(IllegalArgumentException.class, () -> app.adjustStock(untracked, 1, ""));
        ProductService service = product(true); service.kind = "SERVICIO";
        assertThrows(IllegalArgumentException.class, () -> app.adjustStock(service, 1, ""));
        // allowNegativeStock lets stock fall from 0 to -2.
        ProductService negative = product(true); negative.allowNegativeStock = true;
        app.adjustStock(negative, -2, "venta sin stock");
        assertEquals(-2, negative.stock, 1e-9);
    }

    @Test void productEditRefusedForABadMinimumStockLeavesPriceAndStock() {
        ProductService p = product(true); p.referencePrice = 1;
        app.adjustStock(p, 10, "compra");
        ProductServicesPage page = new ProductServicesPage(app);
        // Selects the product's row and presses Editar; the answers fill price 2.50, stock 50 and
        // minimum stock "x".
        List<String> shown = answering(() -> { select(find(page, JTable.class, t -> true), p.id); click(page, "Editar"); },
                "Precio", "2.50", "Stock actual", "50", "Stock mínimo", "x");
        // Two messages are expected, the second quoting the rejected "x".
        assertTrue(shown.size() == 2 && shown.get(1).contains("\"x\""), shown.toString());
        app.save();
        app = fx.reopen();
        ProductService again = app.findProductService(p.id);
        // After the refusal the stored stock is still 10 and the price 1, so neither 2.50 nor 50
        // was applied, and no movement was recorded for the attempted change from 10 to 50.
        assertEquals(List.of(10.0, 1.0), List.of(again.stock, again.referencePrice));
        assertEquals(List.of(10.0), app.listProductMovements(p.id).stream().map(m -> m.quantity).toList());
    }

    /**
     * ivaRate is a percentage: 15 produces the 28.0 total traced below.
     */
    private static ElectronicInvoiceLine line(String code, double qty, double price, double ivaRate) {
        ElectronicInvoiceLine l = new ElectronicInvoiceLine();
        l.code = code; l.description = "Item " + code; l.quantity = qty; l.unitPrice = price; l.ivaRate = ivaRate;
        return l;
    }

    @Test void proformaApprovedDuplicatedAndConvertedIntoInvoiceDraft() {
        Customer c = app.saveCustomer(customer("1791234567001", "CLIENTE S.A.", "CLIENTE"));
        Proforma p = new Proforma(); // as ProformaPage.edit saves a new one
        // The company's first proforma gets number 1, and the counter moves to 2 once it is
        // stored.
        p.id = UniqueIdUtil.withUniqueSuffix("PRO"); p.companyId = app.getActiveCompanyId(); p.number = app.nextProformaNumber();
        p.customerId = c.id; p.customerName = c.name; p.customerTaxId = c.taxId;
        p.lines.add(line("A", 2, 10, 15)); p.lines.add(line("B", 1, 5, 0));
        app.getAppData().proformas.add(p);
        app.recordAudit(p.companyId, "PROFORMA", p.id, "CREAR", p.displayNumber()); app.save();
        assertEquals(1, p.number);
        assertEquals(2, app.nextProformaNumber());
        ProformaPage page = new ProformaPage(app);
        // The original row is selected before each button, so Aprobar and Duplicar both act on p.
        for (String button : List.of("Aprobar", "Duplicar")) { select(find(page, JTable.class, t -> true), p.id); click(page, button); }
        // The duplicate takes number 2 and lists first; changing its line quantity leaves p's at
        // 2, so the lines are not shared.
        Proforma dup = app.listProformas().get(0);
        dup.lines.get(0).quantity = 9;
        assertEquals(2, p.lines.get(0).quantity, 1e-9, "the duplicate's lines are its own");
        assertEquals(List.of(2, 1), app.listProformas().stream().map(x -> x.number).toList());

        app = fx.reopen();
        Proforma stored = app.findProforma(p.id);
        // Approval stays on the original while the duplicate starts as a draft.
        assertEquals(List.of("APROBADA", "BORRADOR"), List.of(stored.status, app.findProforma(dup.id).status));

        // Converting the approved proforma yields a draft invoice with no sequential yet; for this
        // 13-digit tax id the customer id type is "04".
        ElectronicInvoice inv = app.convertProformaToInvoice(stored);
        assertEquals("BORRADOR", inv.status);
        assertEquals(0, inv.sequential);
        assertEquals("04", inv.customerIdType);
        assertEquals(2, inv.lines.size());
        // Line A gives 2 × 10 = 20 plus 15% IVA of 3, so 23, and line B adds 5 at 0%, so 28.
        assertEquals(28.0, inv.total(), 1e-9);
        // Converting again returns the existing invoice instead of creating a second one, so the
        // reopened data holds one invoice.
        assertSame(inv, app.convertProformaToInvoice(stored), "a second conversion returns the same invoice");

        app = fx.reopen();
        assertEquals("CONVERTIDA", app.findProforma(p.id).status);
        assertEquals(1, app.listElectronicInvoices().size());
        // After reopening, the proforma is CONVERTIDA and links to the invoice through
        // convertedInvoiceId.
        assertEquals(inv.id, app.findProforma(p.id).convertedInvoiceId);
    }

    /**
     * Reuses the default emission point for document code "01" when one exists; otherwise adds an
     * establishment and a point with no codes set, and saves both.
     */
    private EmissionPointConfig invoicePoint() {
        EmissionPointConfig point = app.findDefaultEmissionPoint("01");
        if (point != null) return point;
        Establishment e = new Establishment(); // as SriConfigPage adds them
        e.id = UniqueIdUtil.withUniqueSuffix("EST"); e.companyId = app.getActiveCompanyId();
        point = new EmissionPointConfig();
        point.id = UniqueIdUtil.withUniqueSuffix("PTO"); point.companyId = e.companyId; point.establishmentId = e.id;
        app.getAppData().establishments.add(e); app.getAppData().emissionPoints.add(point); app.save();
        return point;
    }

    /**
     * Adds a final-consumer invoice with one 0% IVA line at the given price to app data without
     * saving; paymentMethod is a payment code such as "01" or "19".
     */
    private ElectronicInvoice posInvoice(String id, String paymentMethod, double price) {
        ElectronicInvoice inv = new ElectronicInvoice();
        inv.id = id; inv.companyId = app.getActiveCompanyId(); inv.paymentMethod = paymentMethod;
        inv.customerName = "CONSUMIDOR FINAL"; inv.customerTaxId = "9999999999999";
        inv.lines.add(line("X", 1, price, 0));
        app.getAppData().electronicInvoices.add(inv);
        return inv;
    }

    @Test void cashSessionOpenedAndClosedWithItsTotals() {
        EmissionPointConfig point = invoicePoint();
        PosCashSession session = app.openPosSession(point, 50);
        // A second open for the same point returns the open session and ignores the new opening
        // amount of 99.
        assertSame(session, app.openPosSession(point, 99), "one open session per point and user");

        app = fx.reopen();
        // After reopening, the open session is found again by its point.
        PosCashSession open = app.findOpenPosSession(point.id);
        assertEquals(session.id, open.id);
        // An opening of 50 plus the 23 collected under "01" gives 73 expected cash; the "19"
        // collection with a reference adds 40 to its method's total but nothing to cash.
        app.registerPosCollection(posInvoice("FE-1", "01", 23), point, open, 30, 7, "");
        app.registerPosCollection(posInvoice("FE-2", "19", 40), point, open, 0, 0, "VOUCHER-9");
        assertEquals(73, app.expectedCashInSession(open), 1e-9);
        assertEquals(2, app.countSessionInvoices(open));
        assertEquals(Map.of("01", 23.0, "19", 40.0), app.sumPaymentsByMethod(open));

        // Counting 72 against 73 expected leaves a difference of -1.
        app.closePosSession(open, 72, "cierre");
        assertEquals(-1, open.difference, 1e-9);
        app = fx.reopen();
        // The reopened session keeps its closed status and the expected cash worked out at
        // closing.
        PosCashSession closed = app.listPosSessions().get(0);
        assertEquals("CERRADA", closed.status);
        assertEquals(73, closed.expectedCash, 1e-9);
        assertNull(app.findOpenPosSession(point.id));
        // A closed session cannot be closed again, and a negative opening amount is refused.
        assertThrows(IllegalArgumentException.class, () -> app.closePosSession(closed, 72, ""));
        assertThrows(IllegalArgumentException.class, () -> app.openPosSession(invoicePoint(), -1));
    }

    @Test void collectionReversedInCobrosLeavesTheCashSessionClosing() {
        EmissionPointConfig point = invoicePoint();
        PosCashSession open = app.openPosSession(point, 50);
        CashMovement sale = app.registerPosCollection(posInvoice("FE-1", "01", 23), point, open, 30, 7, "");
        // Both collections use "01"; without a reversal the session would expect 50 + 23 + 10 =
        // 83.
        app.registerPosCollection(posInvoice("FE-2", "01", 10), point, open, 10, 0, "");
        CashPage cobros = new CashPage(app, Enums.CashType.COBRO);
        // Reversing the 23 sale from the collections page with a reason marks it voided.
        answering(() -> { select(find(cobros, JTable.class, t -> true), sale.id); click(cobros, "Reversar"); }, "Motivo", "venta devuelta");
        assertTrue(sale.voided);
        // The voided sale leaves both totals: 50 + 10 = 60 in cash and only 10 under "01", so
        // counting 60 closes with no difference.
        assertEquals(60, app.expectedCashInSession(open), 1e-9);
        assertEquals(Map.of("01", 10.0), app.sumPaymentsByMethod(open));
        app.closePosSession(open, 60, "cierre");
        assertEquals(0, open.difference, 1e-9);
    }

    @Test void editedGuideAndLiquidationKeepTheirEstablishmentPointAndCarrier() {
        String cid = app.getActiveCompanyId();
        // Two establishments, 001 and 002, each get points 001 and 002 for document codes 06 and
        // 03, eight points in all, so the document's 002/002 is not the first choice in any list.
        for (String code : List.of("001", "002")) {
            Establishment e = new Establishment(); // as SriConfigPage adds them
            e.id = UniqueIdUtil.withUniqueSuffix("EST"); e.companyId = cid; e.code = code; app.getAppData().establishments.add(e);
            for (String docCode : List.of("06", "03")) for (String pt : List.of("001", "002")) {
                EmissionPointConfig p = new EmissionPointConfig(); p.id = UniqueIdUtil.withUniqueSuffix("PTO");
                p.companyId = cid; p.establishmentId = e.id; p.code = pt; p.documentCode = docCode; app.getAppData().emissionPoints.add(p);
            }
        }
        Customer ana = app.saveCustomer(customer("0912345678", "ANA", "CLIENTE,PROVEEDOR"));
        // This carrier is saved before B, so the document's carrier is not the first one saved.
        app.saveCustomer(customer("1790000000001", "TRANSPORTES A", "TRANSPORTISTA"));
        Customer b = app.saveCustomer(customer("1791111111001", "TRANSPORTES B", "TRANSPORTISTA"));
        ElectronicInvoice doc = posInvoice("GR1", "01", 10); doc.documentType = "GUIA_REMISION"; doc.customerId = ana.id;
        doc.establishment = "002"; doc.emissionPoint = "002"; doc.sequential = 7; doc.transporterTaxId = b.taxId; doc.transporterName = b.name;
        doc.vehiclePlate = "PBA-1234"; doc.originAddress = "Quito"; doc.destinationAddress = "Ambato"; doc.transportReason = "Venta";
        // The array lets the lambdas hand each editor's result back to the test.
        ElectronicInvoice[] edited = new ElectronicInvoice[2];
        // Both editors open on the same document; the answers fill only the route and the remark,
        // and the shown messages are kept to explain a failure.
        List<String> shown = answering(() -> edited[0] = RemissionGuideEditorDialog.edit(null, app, doc), "Ruta", "Panamericana");
        doc.documentType = "LIQUIDACION_COMPRA";
        shown.addAll(answering(() -> edited[1] = PurchaseLiquidationEditorDialog.showEditor(null, app, doc), "Observación", "x"));
        // Both edits must keep establishment 002, point 002 and sequential 7, and the guide must
        // keep carrier B's tax id.
        assertEquals(List.of("002", "002", 7, b.taxId), List.of(edited[0].establishment, edited[0].emissionPoint, edited[0].sequential, edited[0].transporterTaxId), shown.toString());
        assertEquals(List.of("002", "002", 7), List.of(edited[1].establishment, edited[1].emissionPoint, edited[1].sequential), "liquidation");
    }

    @Test void companySaveRefusedByTheTourismCheckLeavesTheCompanyAsItWas() throws Exception {
        CompanyPage page = new CompanyPage(app);
        // editCompany is private, so it is reached by reflection.
        Method edit = CompanyPage.class.getDeclaredMethod("editCompany", Company.class); edit.setAccessible(true);
        Company c = app.getActiveCompany(); String name = c.name;
        // Queued on the event thread so that this thread stays free to wait for the form and fill
        // it.
        SwingUtilities.invokeLater(() -> { try { edit.invoke(page, c); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); } });   // "Editar"
        JDialog form = showing("Editar empresa");
        // The name field is found by its current text; then the tourism rate is switched on and
        // Guardar is pressed, all on the event thread.
        SwingUtilities.invokeAndWait(() -> { find(form, JTextField.class, f -> name.equals(f.getText())).setText("OTRO NOMBRE");
            click(form, "Activar tarifa turismo/reducida"); click(form, "Guardar"); });
        // With no tourism rate configured the save is refused with a message dialog, which
        // pressing OK closes.
        JOptionPane refusal = find(showing("Gestor Nortia"), JOptionPane.class, p -> true);
        assertEquals("Seleccione una tarifa turismo en Configuración > Tarifas IVA.", refusal.getMessage());
        SwingUtilities.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
        // The company keeps its old name, so nothing from the form was written before the check
        // failed.
        assertEquals(name, app.getActiveCompany().name, "a refused save writes nothing into the company");
    }
}
