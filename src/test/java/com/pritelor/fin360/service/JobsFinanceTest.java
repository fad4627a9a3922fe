/*
 * Exercises collections, payments, credit balances, payable approval and bank reconciliation,
 * partly through Swing pages and partly through AppService and ReconciliationService calls. The
 * page helpers select a table row, click a button or menu item and answer the dialogs that open
 * with label-value pairs. Each test starts from a fresh fixture in its own temporary directory,
 * and many tests reopen it to show results survive a save and reload. Because reopening yields new
 * objects, those checks find documents again by number and movements by id.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.*;
import com.pritelor.fin360.model.Enums.ApprovalState;
import com.pritelor.fin360.model.Enums.CashType;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.model.Enums.ReconciliationStatus;
import com.pritelor.fin360.ui.AbstractPage;
import com.pritelor.fin360.ui.CashPage;
import com.pritelor.fin360.ui.DocumentBalancePage;
import com.pritelor.fin360.ui.DocumentsPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import static com.pritelor.fin360.service.JobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Collections, credit balances, cash, payables and reconciliation through CashPage, DocumentBalancePage and the services the pages call. */
class JobsFinanceTest {
    /**
     * Two customer tax ids and one supplier; OTHER is used to show that credit and grouped
     * collections refuse a second customer.
     */
    private static final String CLIENT = "0912345678001", OTHER = "1791111111001", SUPPLIER = "1790000000001";
    @TempDir Path dir;
    private JobsFixture fx;
    private AppService app;

    @BeforeEach void open() { fx = new JobsFixture(dir); app = fx.app; }
    @AfterEach void close() { fx.close(); }

    private FinancialDocument invoice(String number, String ruc, double total) {
        // An issued FACTURA whose customer name is "CLIENTE " followed by the tax id.
        return fx.document(Direction.EMITIDO, "FACTURA", number, ruc, "CLIENTE " + ruc, total);
    }

    private FinancialDocument byNumber(String number) {
        // Finds the document with this number in the current app data, which is needed after
        // reopen; orElseThrow fails the test if none matches.
        return app.getAppData().documents.stream().filter(d -> number.equals(d.number)).findFirst().orElseThrow();
    }

    private CashMovement movementOf(FinancialDocument doc) {
        // Returns the first movement linked to doc; the tests call it while each document has a
        // single movement.
        return app.getAppData().cashMovements.stream().filter(m -> doc.id.equals(m.documentId)).findFirst().orElseThrow();
    }

    /** Presses a button of a page (with the row of id selected, if any) and answers the dialogs it opens with the values. */
    private static List<String> press(AbstractPage page, String id, String button, Object... values) {
        // With a null id no row is selected; find takes the first JTable on the page, since its
        // predicate accepts any table.
        return answering(() -> { if (id != null) select(find(page, JTable.class, t -> true), id); click(page, button); }, values);
    }

    /** A new collection or payment through CashPage's own form; returns the message the page showed after it, "" if none. */
    private String cash(CashType type, FinancialDocument doc, double amount, LocalDate date) {
        // The form is filled with the document, the date and the value under the labels Documento,
        // Fecha and Valor.
        List<String> shown = press(new CashPage(app, type), null, type == CashType.COBRO ? "+ Registrar cobro" : "+ Registrar pago",
                "Documento", doc, "Fecha", date, "Valor", amount);
        // Skips the first shown entry and joins the rest with newlines, so a lone entry gives "",
        // as the whole-invoice collection below expects.
        return String.join("\n", shown.subList(1, shown.size()));
    }

    @Test void groupedCollectionAppliedToTwoInvoicesLeavesTheReceivableBalance() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 50);
        Map<FinancialDocument, Double> alloc = new LinkedHashMap<>();
        alloc.put(a, 100.0); alloc.put(b, 30.0);
        // One movement is created per allocation, and both share one RC-GRP- receipt number.
        List<CashMovement> created = app.registerGroupedCollection(alloc, "20", "TRF-1", "cobro agrupado");
        assertEquals(2, created.size());
        assertEquals(created.get(0).receiptNumber, created.get(1).receiptNumber);
        assertTrue(created.get(0).receiptNumber.startsWith("RC-GRP-"));

        app = fx.reopen();
        // Balances after reload: a is 100 − 100 = 0, b is 50 − 30 = 20, and the collections add up
        // to 130.
        assertEquals(0, app.pendingBalance(byNumber(a.number)), 1e-9);
        assertEquals(20, app.pendingBalance(byNumber(b.number)), 1e-9);
        assertEquals(130, app.getAppData().cashMovements.stream().filter(m -> m.type == CashType.COBRO).mapToDouble(m -> m.amount).sum(), 1e-9);
        assertTrue(app.getAppData().auditTrail.stream().anyMatch(e -> "COBRO_MULTIPLE".equals(e.action)));
    }

    @Test void groupedCollectionRefusesMoreThanTheBalanceOtherCustomersAndReceivedDocuments() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), o = invoice("001-001-000000003", OTHER, 40);
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 70);
        // 100.01 is over a's balance of 100.
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(a, 100.01), "20", "", ""));
        Map<FinancialDocument, Double> mixed = new LinkedHashMap<>();
        mixed.put(a, 10.0); mixed.put(o, 10.0);
        // A single batch may not mix customers.
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(mixed, "20", "", ""));
        // A received bill cannot be part of a collection.
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(bill, 10.0), "20", "", ""));
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(a, 0.0), "20", "", ""));
        // Each refused batch throws before any movement is added.
        assertTrue(app.getAppData().cashMovements.isEmpty(), "a refused batch adds nothing");
    }

    @Test void creditBalanceAppliedToAnotherInvoiceAndRefunded() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 50);
        FinancialDocument o = invoice("001-001-000000003", OTHER, 40);
        cash(CashType.COBRO, a, 100, LocalDate.now());
        // Once a is fully collected, a credit note of 10 that modifies a leaves a credit balance
        // of 10.
        FinancialDocument nc = fx.document(Direction.EMITIDO, "NOTA DE CRÉDITO", "001-001-000000010", CLIENT, "CLIENTE", 10);
        nc.modifiedDocument = a.number; app.save();
        assertEquals(10, app.documentCreditBalance(a), 1e-9);

        assertThrows(IllegalArgumentException.class, () -> app.compensateBalance(a, o, 5), "another customer");
        assertThrows(IllegalArgumentException.class, () -> app.compensateBalance(a, b, 10.5), "above the credit");
        // The credit of 10 minus 6 applied to b leaves 4, so refunding 4.5 is refused and
        // refunding 4 brings it to 0; b goes from 50 to 44 and o stays at 40.
        app.compensateBalance(a, b, 6);
        assertThrows(IllegalArgumentException.class, () -> app.refundCredit(a, 4.5, ""));
        app.refundCredit(a, 4, "transferencia");

        app = fx.reopen();
        assertEquals(0, app.documentCreditBalance(byNumber(a.number)), 1e-9);
        assertEquals(44, app.pendingBalance(byNumber(b.number)), 1e-9);
        assertEquals(40, app.pendingBalance(byNumber(o.number)), 1e-9);
    }

    @Test void collectionRegisteredEditedAndReversed() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 50);
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 70);
        // "" means the page showed no message after its form.
        assertEquals("", cash(CashType.COBRO, a, 100, LocalDate.now()), "a whole invoice can be collected");
        // a's balance is already 0, so even 1 is refused.
        assertTrue(cash(CashType.COBRO, a, 1, LocalDate.now()).contains("El valor supera el saldo pendiente"));
        cash(CashType.COBRO, b, 50, LocalDate.now());
        cash(CashType.PAGO, bill, 70, LocalDate.now());
        CashMovement whole = movementOf(a), second = movementOf(b), paid = movementOf(bill);
        assertEquals(3, app.getAppData().cashMovements.size());
        // Receipt numbers follow one sequence per type, RC for collections and RP for payments,
        // and a receipt that already has a number keeps it.
        assertEquals("RC-000000001", app.assignReceiptNumber(whole));
        assertEquals("RC-000000002", app.assignReceiptNumber(second));
        assertEquals("RP-000000001", app.assignReceiptNumber(paid));
        assertEquals("RC-000000001", app.assignReceiptNumber(whole), "a receipt keeps its number");

        // The edit counts the movement's own 100 back, so 90 is allowed and leaves 100 − 90 = 10
        // pending.
        press(new CashPage(app, CashType.COBRO), whole.id, "Editar", "Valor", 90); // the movement's own 100 is available again
        assertEquals(10, app.pendingBalance(a), 1e-9);
        // The reversal keeps the movement, flagged as voided with its reason, and a's balance
        // returns to 100.
        press(new CashPage(app, CashType.COBRO), whole.id, "Reversar", "Motivo", "cheque devuelto");

        app = fx.reopen();
        assertEquals(100, app.pendingBalance(byNumber(a.number)), 1e-9);
        assertTrue(app.getAppData().cashMovements.stream().anyMatch(m -> m.id.equals(whole.id) && m.voided && "cheque devuelto".equals(m.voidReason)), "kept, flagged");
        // The bill's 70 counts only as a payment, which clears its 70.
        assertEquals(0, app.sumCashByType(byNumber(bill.number).id, CashType.COBRO), 1e-9);
        assertEquals(70, app.sumCashByType(byNumber(bill.number).id, CashType.PAGO), 1e-9);
        assertEquals(0, app.pendingBalance(byNumber(bill.number)), 1e-9);
    }

    @Test void collectionEditKeepsOrDropsItsDocumentAsTheFormSaysAndARefusedValueChangesNothing() {
        // A collection registered with no document, before any invoice exists.
        cash(CashType.COBRO, null, 20, LocalDate.now()); // before any invoice: no document
        CashMovement loose = app.getAppData().cashMovements.get(0);
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 100);
        // Only Observación changes; an edit that leaves Documento alone must not link the movement
        // to an invoice.
        press(new CashPage(app, CashType.COBRO), loose.id, "Editar", "Observación", "corregida");
        assertEquals(100, app.pendingBalance(a), 1e-9, "an edit that leaves Documento alone links no invoice");
        cash(CashType.COBRO, b, 100, LocalDate.now());
        CashMovement whole = movementOf(b);
        // A zero value is refused with a message and changes neither the amount nor b's balance.
        assertTrue(String.join("\n", press(new CashPage(app, CashType.COBRO), whole.id, "Editar", "Valor", 0)).contains("El valor debe ser mayor que cero."));
        assertEquals(100, whole.amount, 1e-9, "a refused edit leaves the movement as it was");
        assertEquals(0, app.pendingBalance(b), 1e-9);
        // Clearing Documento unlinks the movement, so b's 100 is pending again.
        press(new CashPage(app, CashType.COBRO), whole.id, "Editar", "Documento", "");
        assertEquals(100, app.pendingBalance(b), 1e-9, "a cleared Documento unlinks");
    }

    /** "Registrar cobro / pago" of DocumentsPage's right-click menu on the document's row, answered with the value. */
    private void payFromDocuments(FinancialDocument doc, double amount) throws ReflectiveOperationException {
        DocumentsPage page = new DocumentsPage(app);
        // contextMenu is private, so it is reached by reflection.
        Method contextMenu = DocumentsPage.class.getDeclaredMethod("contextMenu"); contextMenu.setAccessible(true);
        JPopupMenu menu = (JPopupMenu) contextMenu.invoke(page);
        // The document's row is selected before the menu item is clicked.
        answering(() -> { select(find(page, JTable.class, t -> true), doc.id); click(menu, "Registrar cobro / pago"); }, "Valor", amount);
    }

    @Test void billPaidInPartsFromDocumentsIsPaidAndAReversedPaymentDoesNotCount() throws Exception {
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 100);
        FinancialDocument other = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000010", SUPPLIER, "PROVEEDOR", 100);
        payFromDocuments(bill, 40);
        payFromDocuments(bill, 60);
        // 40 + 60 pays the 100 in full, so the bill turns PAGADO.
        assertEquals(ApprovalState.PAGADO, bill.approvalState);
        cash(CashType.PAGO, other, 100, LocalDate.now());
        press(new CashPage(app, CashType.PAGO), movementOf(other).id, "Reversar", "Motivo", "cheque devuelto");
        // The reversed 100 no longer counts, so after paying 10 the bill still owes 90 and is not
        // PAGADO.
        payFromDocuments(other, 10);
        assertNotEquals(ApprovalState.PAGADO, other.approvalState, "a reversed payment does not count");
    }

    @Test void payableApprovedStepByStepAndPaid() {
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 200);
        DocumentBalancePage page = new DocumentBalancePage(app, Direction.RECIBIDO);
        LocalDate due = LocalDate.now().plusDays(45);
        // The steps run in this order, each given the due date; after Aprobar the bill is
        // APROBADO.
        for (String step : List.of("Solicitar", "Revisar", "Aprobar", "Editar vencimiento")) press(page, bill.id, step, "Fecha de vencimiento", due);
        assertEquals(ApprovalState.APROBADO, bill.approvalState);
        press(page, bill.id, "Registrar pago", "Valor", 80);
        // 80 of 200 leaves 120 owed, so the state stays APROBADO until the second payment clears
        // it.
        assertEquals(ApprovalState.APROBADO, bill.approvalState);
        press(page, bill.id, "Registrar pago", "Valor", 120);
        app = fx.reopen();
        FinancialDocument stored = byNumber(bill.number);
        assertEquals(0, app.pendingBalance(stored), 1e-9);
        assertEquals(ApprovalState.PAGADO, stored.approvalState);
        // The due date set through Editar vencimiento survives the reload.
        assertEquals(due, stored.dueDate);
    }

    @Test void bankMovementReconciledWithACollection() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 100);
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 100);
        cash(CashType.COBRO, a, 100, LocalDate.now());
        cash(CashType.COBRO, b, 100, LocalDate.now().minusDays(10));
        cash(CashType.PAGO, bill, 100, LocalDate.now());
        // Only a's collection is expected to match the bank credit: b's is dated ten days earlier,
        // and the bill's movement is a payment, not a collection.
        CashMovement match = movementOf(a);
        BankMovement bank = new BankMovement();
        bank.id = UniqueIdUtil.withUniqueSuffix("BAN"); bank.companyId = app.getActiveCompanyId();
        bank.date = LocalDate.now().plusDays(1); bank.documentNumber = "DEP-555"; bank.credit = 100;
        app.getAppData().bankMovements.add(bank); app.save();

        ReconciliationService service = new ReconciliationService();
        List<ReconciliationService.Candidate> found = service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01);
        assertEquals(1, found.size());
        assertEquals(match.id, found.get(0).cash().id);
        assertEquals(90, found.get(0).score());
        // markReconciled updates both movements in memory; save persists them.
        service.markReconciled(found.get(0)); app.save(); // ReconciliationPage "Confirmar"

        app = fx.reopen();
        BankMovement storedBank = app.getAppData().bankMovements.get(0);
        CashMovement storedCash = app.getAppData().cashMovements.stream().filter(m -> m.id.equals(match.id)).findFirst().orElseThrow();
        assertEquals(ReconciliationStatus.CONCILIADO, storedBank.reconciliationStatus);
        assertEquals(ReconciliationStatus.CONCILIADO, storedCash.reconciliationStatus);
        // The bank movement points to the cash movement, and the cash movement gets the bank
        // document number as its reference.
        assertEquals(match.id, storedBank.linkedMovementId);
        assertEquals("DEP-555", storedCash.bankReference);
        // A reconciled pair is offered no more.
        assertTrue(service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01).isEmpty());
        FinancialDocument reversed = invoice("001-001-000000003", CLIENT, 100);
        cash(CashType.COBRO, reversed, 100, LocalDate.now());
        press(new CashPage(app, CashType.COBRO), movementOf(reversed).id, "Reversar", "Motivo", "cheque devuelto");
        BankMovement second = new BankMovement(); second.id = UniqueIdUtil.withUniqueSuffix("BAN"); second.companyId = app.getActiveCompanyId();
        second.date = LocalDate.now(); second.documentNumber = "DEP-556"; second.credit = 100;
        app.getAppData().bankMovements.add(second); app.save();
        // A reversed collection is not offered either, even against a bank credit of the same
        // value on the same day.
        assertEquals(List.of(), service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01), "neither the reconciled nor the reversed collection");
    }
}
