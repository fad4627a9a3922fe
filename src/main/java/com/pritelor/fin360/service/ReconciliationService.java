/*
 * Proposes and applies matches between bank statement movements and cash movements of one company.
 * findCandidates scores every admissible pair and returns them best first; markReconciled then
 * links one chosen pair in both directions. Applying one candidate leaves the other candidates
 * that share its movements in the list, so the caller has to skip them.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ReconciliationService {
    /**
     * The bean-style getters mirror the record accessors; the sort in findCandidates uses
     * getScore.
     */
    public record Candidate(BankMovement bank, CashMovement cash, long daysApart, double amountDiff, int score) {
        public BankMovement getBank() { return bank; }
        public CashMovement getCash() { return cash; }
        public long getDaysApart() { return daysApart; }
        public double getAmountDiff() { return amountDiff; }
        public int getScore() { return score; }
    }

    /**
     * Pairs each unreconciled bank movement of the company with unreconciled, unreversed cash
     * movements of its type within maxDays and amountTolerance; one can be in several candidates.
     */
    public List<Candidate> findCandidates(AppData data, String companyId, int maxDays, double amountTolerance) {
        List<Candidate> out = new ArrayList<>();
        for (BankMovement b : data.bankMovements) {
            if (!Objects.equals(companyId, b.companyId)) continue;
            if (b.reconciliationStatus == Enums.ReconciliationStatus.CONCILIADO) continue;
            // A credit means money came in and is matched against COBRO cash movements at the
            // credit amount; otherwise against PAGO at the debit amount.
            Enums.CashType wanted = b.credit > 0 ? Enums.CashType.COBRO : Enums.CashType.PAGO;
            double bAmount = b.credit > 0 ? b.credit : b.debit;
            for (CashMovement c : data.cashMovements) {
                if (!Objects.equals(companyId, c.companyId) || c.voided) continue;
                if (c.type != wanted || c.reconciliationStatus == Enums.ReconciliationStatus.CONCILIADO) continue;
                // Movements without a date on either side never become candidates.
                if (c.date == null || b.date == null) continue;
                long days = Math.abs(ChronoUnit.DAYS.between(b.date, c.date));
                double diff = Math.abs(bAmount - c.amount);
                if (days <= maxDays && diff <= amountTolerance) {
                    // Score loses 10 per day apart and 10 more when amounts differ by over 0.001:
                    // two days apart with a 0.50 difference gives 100 - 20 - 10 = 70, and a
                    // same-day exact match gives 100; with maxDays above 10 scores can go
                    // negative.
                    int exact = diff <= 0.001 ? 0 : 10;
                    int score = 100 - (int) (days * 10) - exact;
                    out.add(new Candidate(b, c, days, diff, score));
                }
            }
        }
        // Highest score first; List.sort is stable, so ties keep the order of the bank and cash
        // lists.
        out.sort(Comparator.comparingInt(Candidate::getScore).reversed());
        return out;
    }

    public void markReconciled(Candidate c) {
        // Both sides are marked and cross-referenced by id and document number; no check is made
        // that either was still unreconciled.
        c.bank.reconciliationStatus = Enums.ReconciliationStatus.CONCILIADO;
        c.bank.linkedMovementId = c.cash.id;
        c.cash.reconciliationStatus = Enums.ReconciliationStatus.CONCILIADO;
        c.cash.bankReference = c.bank.documentNumber;
    }
}
