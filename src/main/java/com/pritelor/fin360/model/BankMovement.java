/*
 * One bank statement line for a company account, with separate debit and credit amounts, a running
 * balance and a reconciliation state that starts at PENDIENTE.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;

public class BankMovement implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id, companyId and date have no initializer and stay null until set, unlike the empty-string
     * fields around them.
     */
    public String id;
    public String companyId;
    public String accountId = "";
    public LocalDate date;
    public String office = "";
    public String documentNumber = "";
    public String description = "";
    public double debit;
    public double credit;
    public double balance;
    public String category = "";
    public Enums.ReconciliationStatus reconciliationStatus = Enums.ReconciliationStatus.PENDIENTE;
    public String linkedMovementId = "";
    public String sourceFile = "";

}
