/*
 * Computes yearly indicators and a twelve-month series for one company from the document, cash,
 * bank and plan lists in AppData. Both methods filter the same way: the company id must match,
 * including null matching null; documents must be tax-eligible and not retentions, with credit
 * notes subtracted; cash movements skip voided ones and collections settled by credit
 * compensation. The monthly series adds active planned entries scaled by caller factors to a
 * running balance that starts at the opening value. The class holds no state, so its methods can
 * be called in any order.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.PlanEntry;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FinanceAnalytics {
    /**
     * Receivable and payable are derived from the other totals and floored at zero.
     */
    public record Kpis(double issued, double collected, double received, double paid,
                       double receivable, double payable, double bankCredit, double bankDebit,
                       int unreconciledCount) {
    }

    /**
     * cumulative is the opening balance plus plannedNet for every month up to and including this
     * one; actual amounts never feed it.
     */
    public record MonthPoint(YearMonth month, double issued, double collected, double received,
                             double paid, double plannedIncome, double plannedExpense,
                             double plannedNet, double cumulative) {
    }

    private boolean isTaxable(FinancialDocument d) {
        // Las retenciones no entran en los indicadores operativos.
        return d.taxEligible && !d.isRetention();
    }

    /**
     * For example, an issued invoice of 1,000, an issued credit note of 200 and collections of 300
     * give issued 800 and receivable 500; collections of 900 would give receivable 0.
     */
    public Kpis computeKpis(AppData data, String companyId, int year) {
        double issued = 0, received = 0, collected = 0, paid = 0, credit = 0, debit = 0;
        for (FinancialDocument d : data.documents) {
            if (!sameCompany(d.companyId, companyId) || d.issueDate == null
                    || d.issueDate.getYear() != year) continue;
            if (!isTaxable(d)) continue;
            double signedTotal = d.isCreditNote() ? -d.total : d.total;
            if (d.direction == Enums.Direction.EMITIDO) issued += signedTotal;
            else if (d.direction == Enums.Direction.RECIBIDO) received += signedTotal;
        }
        for (CashMovement c : data.cashMovements) {
            if (!sameCompany(c.companyId, companyId) || c.voided || c.date == null
                    || c.date.getYear() != year) continue;
            // A null paymentMethod still counts as a collection, and refunds to customers are
            // added to paid.
            if (c.type == Enums.CashType.COBRO
                    && !"COMPENSACION_CREDITO".equalsIgnoreCase(c.paymentMethod)) collected += c.amount;
            else if (c.type == Enums.CashType.PAGO || c.type == Enums.CashType.DEVOLUCION_CLIENTE) paid += c.amount;
        }
        int unreconciled = 0;
        for (BankMovement b : data.bankMovements) {
            if (!sameCompany(b.companyId, companyId) || b.date == null
                    || b.date.getYear() != year) continue;
            credit += b.credit;
            debit += b.debit;
            // Every movement in the year adds to the credit and debit sums, and any status other
            // than CONCILIADO, including null, counts as unreconciled.
            if (b.reconciliationStatus != Enums.ReconciliationStatus.CONCILIADO) unreconciled++;
        }
        return new Kpis(issued, collected, received, paid,
                Math.max(0.0, issued - collected), Math.max(0.0, received - paid),
                credit, debit, unreconciled);
    }

    /**
     * income and expense multiply the planned amounts: planned income 1,000 with income 0.9 and
     * planned expense 500 with expense 1.1 give a net of 900 − 550 = 350 for that month. Each
     * month rescans all three lists.
     */
    public List<MonthPoint> monthlySeries(AppData data, String companyId, int year,
                                          double opening, double income, double expense) {
        List<MonthPoint> points = new ArrayList<>();
        double cumulative = opening;
        for (int month = 1; month <= 12; month++) {
            YearMonth ym = YearMonth.of(year, month);
            double issued = 0, collected = 0, received = 0, paid = 0, plannedIncome = 0, plannedExpense = 0;
            for (FinancialDocument d : data.documents) {
                if (!sameCompany(d.companyId, companyId) || d.issueDate == null
                        || !YearMonth.from(d.issueDate).equals(ym)) continue;
                if (!isTaxable(d)) continue;
                double signedTotal = d.isCreditNote() ? -d.total : d.total;
                if (d.direction == Enums.Direction.EMITIDO) issued += signedTotal;
                else if (d.direction == Enums.Direction.RECIBIDO) received += signedTotal;
            }
            for (CashMovement c : data.cashMovements) {
                if (!sameCompany(c.companyId, companyId) || c.voided || c.date == null
                        || !YearMonth.from(c.date).equals(ym)) continue;
                if (c.type == Enums.CashType.COBRO
                        && !"COMPENSACION_CREDITO".equalsIgnoreCase(c.paymentMethod)) collected += c.amount;
                else if (c.type == Enums.CashType.PAGO || c.type == Enums.CashType.DEVOLUCION_CLIENTE) paid += c.amount;
            }
            for (PlanEntry p : data.plans) {
                if (!sameCompany(p.companyId, companyId) || !p.active || !isDueInMonth(p, ym)) continue;
                // Any plan type other than INGRESO counts as expense.
                if (p.type == Enums.PlanType.INGRESO) plannedIncome += p.amount;
                else plannedExpense += p.amount;
            }
            double plannedIncomeAfterHaircut = plannedIncome * income;
            double plannedExpenseWithReserve = plannedExpense * expense;
            double plannedNet = plannedIncomeAfterHaircut - plannedExpenseWithReserve;
            cumulative += plannedNet;
            points.add(new MonthPoint(ym, issued, collected, received, paid, plannedIncome, plannedExpense, plannedNet, cumulative));
        }
        return points;
    }

    /**
     * A plan with no start date is never due. A missing end date makes the end equal the start
     * month, so a MENSUAL plan with no end is due only in its start month; ANUAL plans are due in
     * the start's calendar month each year through the end, and UNICO ignores the end.
     */
    private boolean isDueInMonth(PlanEntry e, YearMonth month) {
        if (e.startDate == null) return false;
        YearMonth start = YearMonth.from(e.startDate);
        YearMonth end = e.endDate == null ? start : YearMonth.from(e.endDate);
        return switch (e.frequency) {
            case UNICO -> start.equals(month);
            case MENSUAL -> !month.isBefore(start) && !month.isAfter(end);
            case ANUAL -> !month.isBefore(start) && !month.isAfter(end) && month.getMonth() == start.getMonth();
        };
    }

    private boolean sameCompany(String left, String right) { return java.util.Objects.equals(left, right); }
}
