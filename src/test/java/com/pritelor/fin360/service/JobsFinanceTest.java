package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.*;
import com.pritelor.fin360.model.Enums.ApprovalState;
import com.pritelor.fin360.model.Enums.CashType;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.model.Enums.ReconciliationStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 21, 22, 23 and 25 of JOBS.md (finance) through AppService and ReconciliationService, as the pages call them. */
class JobsFinanceTest {
    private static final String CLIENT = "0912345678001", OTHER = "1791111111001", SUPPLIER = "1790000000001";
    @TempDir Path dir;
    private JobsFixture fx;
    private AppService app;

    @BeforeEach void open() { fx = new JobsFixture(dir); app = fx.app; }
    @AfterEach void close() { fx.close(); }

    private FinancialDocument invoice(String number, String ruc, double total) {
        return fx.document(Direction.EMITIDO, "FACTURA", number, ruc, "CLIENTE " + ruc, total);
    }

    private FinancialDocument byNumber(String number) {
        return app.getAppData().documents.stream().filter(d -> number.equals(d.number)).findFirst().orElseThrow();
    }

    /** A new collection or payment as CashPage.editMovement registers it (balance check first, then added). */
    private CashMovement cash(CashType type, FinancialDocument doc, double amount, LocalDate date) {
        if (amount > app.pendingBalance(doc) + 0.005) throw new IllegalArgumentException("El valor supera el saldo pendiente");
        CashMovement m = new CashMovement();
        m.id = UniqueIdUtil.withUniqueSuffix(type == CashType.COBRO ? "COB" : "PAG");
        m.companyId = app.getActiveCompanyId(); m.type = type; m.documentId = doc.id; m.date = date; m.amount = amount;
        app.getAppData().cashMovements.add(m);
        m.partyName = doc.partyDisplay(); m.partyTaxId = doc.partyTaxId();
        app.recordAudit(m.companyId, type.name(), m.id, "CREAR", String.valueOf(amount));
        app.save();
        return m;
    }

    @Test void groupedCollectionAppliedToTwoInvoicesLeavesTheReceivableBalance() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 50);
        Map<FinancialDocument, Double> alloc = new LinkedHashMap<>();
        alloc.put(a, 100.0); alloc.put(b, 30.0);
        List<CashMovement> created = app.registerGroupedCollection(alloc, "20", "TRF-1", "cobro agrupado");
        assertEquals(2, created.size());
        assertEquals(created.get(0).receiptNumber, created.get(1).receiptNumber);
        assertTrue(created.get(0).receiptNumber.startsWith("RC-GRP-"));

        app = fx.reopen();
        assertEquals(0, app.pendingBalance(byNumber(a.number)), 1e-9);
        assertEquals(20, app.pendingBalance(byNumber(b.number)), 1e-9);
        assertEquals(130, app.getAppData().cashMovements.stream().filter(m -> m.type == CashType.COBRO).mapToDouble(m -> m.amount).sum(), 1e-9);
        assertTrue(app.getAppData().auditTrail.stream().anyMatch(e -> "COBRO_MULTIPLE".equals(e.action)));
    }

    @Test void groupedCollectionRefusesMoreThanTheBalanceOtherCustomersAndReceivedDocuments() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), o = invoice("001-001-000000003", OTHER, 40);
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 70);
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(a, 100.01), "20", "", ""));
        Map<FinancialDocument, Double> mixed = new LinkedHashMap<>();
        mixed.put(a, 10.0); mixed.put(o, 10.0);
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(mixed, "20", "", ""));
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(bill, 10.0), "20", "", ""));
        assertThrows(IllegalArgumentException.class, () -> app.registerGroupedCollection(Map.of(a, 0.0), "20", "", ""));
        assertTrue(app.getAppData().cashMovements.isEmpty(), "a refused batch adds nothing");
    }

    @Test void creditBalanceAppliedToAnotherInvoiceAndRefunded() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 50);
        FinancialDocument o = invoice("001-001-000000003", OTHER, 40);
        cash(CashType.COBRO, a, 100, LocalDate.now());
        FinancialDocument nc = fx.document(Direction.EMITIDO, "NOTA DE CRÉDITO", "001-001-000000010", CLIENT, "CLIENTE", 10);
        nc.modifiedDocument = a.number; app.save();
        assertEquals(10, app.documentCreditBalance(a), 1e-9);

        assertThrows(IllegalArgumentException.class, () -> app.compensateBalance(a, o, 5), "another customer");
        assertThrows(IllegalArgumentException.class, () -> app.compensateBalance(a, b, 10.5), "above the credit");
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
        CashMovement whole = cash(CashType.COBRO, a, 100, LocalDate.now());
        assertThrows(IllegalArgumentException.class, () -> cash(CashType.COBRO, a, 1, LocalDate.now()));
        CashMovement second = cash(CashType.COBRO, b, 50, LocalDate.now());
        CashMovement paid = cash(CashType.PAGO, bill, 70, LocalDate.now());
        assertEquals("RC-000000001", app.assignReceiptNumber(whole));
        assertEquals("RC-000000002", app.assignReceiptNumber(second));
        assertEquals("RP-000000001", app.assignReceiptNumber(paid));
        assertEquals("RC-000000001", app.assignReceiptNumber(whole), "a receipt keeps its number");

        // CashPage edit: the movement's own amount is available again
        double available = app.pendingBalance(a) + whole.amount;
        assertEquals(100, available, 1e-9);
        whole.amount = 90; app.recordAudit(whole.companyId, "COBRO", whole.id, "EDITAR", "100 -> 90"); app.save();
        assertEquals(10, app.pendingBalance(a), 1e-9);

        whole.voided = true; whole.voidReason = "cheque devuelto"; // CashPage.voidMovement
        app.recordAudit(whole.companyId, "COBRO", whole.id, "REVERSAR", whole.voidReason); app.save();

        app = fx.reopen();
        assertEquals(100, app.pendingBalance(byNumber(a.number)), 1e-9);
        assertTrue(app.getAppData().cashMovements.stream().anyMatch(m -> m.id.equals(whole.id) && m.voided), "kept, flagged");
        assertEquals(0, app.sumCashByType(byNumber(bill.number).id, CashType.COBRO), 1e-9);
        assertEquals(70, app.sumCashByType(byNumber(bill.number).id, CashType.PAGO), 1e-9);
        assertEquals(0, app.pendingBalance(byNumber(bill.number)), 1e-9);
    }

    @Test void payableApprovedStepByStepAndPaid() {
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 200);
        for (ApprovalState expected : List.of(ApprovalState.SOLICITADO, ApprovalState.REVISADO, ApprovalState.APROBADO)) {
            bill.approvalState = bill.approvalState.next(); // DocumentsPage "Avanzar aprobación"
            app.save();
            assertEquals(expected, bill.approvalState);
        }
        LocalDate due = LocalDate.now().plusDays(45);
        bill.dueDate = due; app.recordAudit(bill.companyId, "DOCUMENTO", bill.id, "EDITAR_VENCIMIENTO", due.toString()); app.save();
        for (double amount : new double[]{80, 120}) { // DocumentBalancePage.registerPayment
            double max = Math.max(0, app.pendingBalance(bill));
            cash(CashType.PAGO, bill, amount, LocalDate.now());
            if (amount >= max - 0.01) bill.approvalState = ApprovalState.PAGADO;
            app.save();
            assertEquals(amount == 80 ? ApprovalState.APROBADO : ApprovalState.PAGADO, bill.approvalState);
        }
        app = fx.reopen();
        FinancialDocument stored = byNumber(bill.number);
        assertEquals(0, app.pendingBalance(stored), 1e-9);
        assertEquals(ApprovalState.PAGADO, stored.approvalState);
        assertEquals(ApprovalState.PAGADO, stored.approvalState.next());
        assertEquals(due, stored.dueDate);
    }

    @Test void bankMovementReconciledWithACollection() {
        FinancialDocument a = invoice("001-001-000000001", CLIENT, 100), b = invoice("001-001-000000002", CLIENT, 100);
        FinancialDocument bill = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000009", SUPPLIER, "PROVEEDOR", 100);
        CashMovement match = cash(CashType.COBRO, a, 100, LocalDate.now());
        cash(CashType.COBRO, b, 100, LocalDate.now().minusDays(10));
        cash(CashType.PAGO, bill, 100, LocalDate.now());
        BankMovement bank = new BankMovement();
        bank.id = UniqueIdUtil.withUniqueSuffix("BAN"); bank.companyId = app.getActiveCompanyId();
        bank.date = LocalDate.now().plusDays(1); bank.documentNumber = "DEP-555"; bank.credit = 100;
        app.getAppData().bankMovements.add(bank); app.save();

        ReconciliationService service = new ReconciliationService();
        List<ReconciliationService.Candidate> found = service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01);
        assertEquals(1, found.size());
        assertEquals(match.id, found.get(0).cash().id);
        assertEquals(90, found.get(0).score());
        service.markReconciled(found.get(0)); app.save(); // ReconciliationPage "Confirmar"

        app = fx.reopen();
        BankMovement storedBank = app.getAppData().bankMovements.get(0);
        CashMovement storedCash = app.getAppData().cashMovements.stream().filter(m -> m.id.equals(match.id)).findFirst().orElseThrow();
        assertEquals(ReconciliationStatus.CONCILIADO, storedBank.reconciliationStatus);
        assertEquals(ReconciliationStatus.CONCILIADO, storedCash.reconciliationStatus);
        assertEquals(match.id, storedBank.linkedMovementId);
        assertEquals("DEP-555", storedCash.bankReference);
        assertTrue(service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01).isEmpty());
        cash(CashType.COBRO, invoice("001-001-000000003", CLIENT, 100), 100, LocalDate.now()).voided = true;   // reversed (CashPage.voidMovement)
        BankMovement second = new BankMovement(); second.id = UniqueIdUtil.withUniqueSuffix("BAN"); second.companyId = app.getActiveCompanyId();
        second.date = LocalDate.now(); second.documentNumber = "DEP-556"; second.credit = 100;
        app.getAppData().bankMovements.add(second); app.save();
        assertEquals(List.of(), service.findCandidates(app.getAppData(), app.getActiveCompanyId(), 3, 0.01), "neither the reconciled nor the reversed collection");
    }
}
