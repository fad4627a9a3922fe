/*
 * One cash collection or payment for a company, typed by Enums.CashType. It can be tied to
 * documents, a cash session and an emission point, and it carries receipt details and a void flag.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class CashMovement implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * id, companyId, type and date have no initializer and are null until assigned, while amount
     * defaults to 0.
     */
    public String id;
    public String companyId;
    public Enums.CashType type;
    public String documentId = "";
    public String relatedDocumentId = "";
    public String electronicDocumentId = "";
    public String cashSessionId = "";
    public String emissionPointId = "";
    public double cashTendered = 0;
    public double changeGiven = 0;
    public LocalDate date;
    public double amount;
    public String accountId = "";
    public String bankReference = "";
    public Enums.ReconciliationStatus reconciliationStatus = Enums.ReconciliationStatus.PENDIENTE;
    public String note = "";
    public String receiptNumber = "";
    public String partyName = "";
    public String partyTaxId = "";
    public String paymentMethod = "";
    public String receiptConcept = "";
    public boolean receiptIssued = false;
    /**
     * Voiding is a flag on the record, not a removal; voidReason starts empty.
     */
    public boolean voided = false;
    public String voidReason = "";
    /**
     * Both timestamps take the construction time, and nothing here refreshes updatedAt when fields
     * change.
     */
    public LocalDateTime createdAt = LocalDateTime.now();
    public LocalDateTime updatedAt = LocalDateTime.now();

}
