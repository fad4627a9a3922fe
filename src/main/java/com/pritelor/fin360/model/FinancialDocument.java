/*
 * Holds one financial document as public mutable fields covering parties, amounts, classification,
 * approval and retention data, with direction deciding which party the helpers report. The type
 * predicates match the free-text documentType by case-insensitive substring, so more than one can
 * be true at once. toString combines the number with the reported party.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class FinancialDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public LocalDateTime createdAt = LocalDateTime.now();
    public String companyId;

    /**
     * Starts as DESCONOCIDO, which the party helpers treat like any non-EMITIDO direction,
     * reporting the issuer.
     */
    public Enums.Direction direction = Enums.Direction.DESCONOCIDO;
    public String documentType = "FACTURA";
    public String number = "";
    public LocalDate issueDate;
    public LocalDate dueDate;

    public String issuerTaxId = "";
    public String issuerName = "";
    public String counterpartyTaxId = "";
    public String counterpartyName = "";
    public String accessKey = "";

    public double subtotal0;
    public double subtotalTaxable;
    public double subtotalNonTaxable;
    public double subtotalExempt;
    public double discount;
    public double iva;
    public double total;

    public String paymentMethod = "";
    public String description = "";
    public String modifiedDocument = "";

    public Enums.SourceType source = Enums.SourceType.MANUAL;
    public String sourceFile = "";
    public String pdfFile = "";

    public String category = "";
    public String costCenter = "";
    public String subcategory = "";
    public String productServiceId = "";
    public String productService = "";
    public String project = "";
    public String responsible = "";
    public String customerId = "";
    public String classificationNote = "";

    public String validationStatus = "VALIDADO";
    public Enums.ApprovalState approvalState = Enums.ApprovalState.IMPORTADO_VALIDAR;
    public boolean taxEligible = true;
    public String note = "";

    public String retentionCode = "";
    public double retentionBase;
    public double retentionRate;
    public double retentionAmount;

    /**
     * For EMITIDO documents the other party is the counterparty; for every other direction,
     * including DESCONOCIDO, it is the issuer.
     */
    public String partyDisplay() {
        return direction == Enums.Direction.EMITIDO ? counterpartyName : issuerName;
    }

    /**
     * Same direction rule as partyDisplay, returning the tax id instead of the name.
     */
    public String partyTaxId() {
        return direction == Enums.Direction.EMITIDO ? counterpartyTaxId : issuerTaxId;
    }

    /**
     * True for any type that contains RETEN after upper-casing, such as RETENCIÓN; a null type
     * gives false.
     */
    public boolean isRetention() {
        return documentType != null && documentType.toUpperCase().contains("RETEN");
    }

    /**
     * Accepts both the accented and the unaccented spelling, so NOTA DE CRÉDITO and nota de
     * credito both match; a null type counts as empty.
     */
    public boolean isCreditNote() {
        String type = documentType == null ? "" : documentType.toUpperCase();
        return type.contains("CRÉDITO") || type.contains("CREDITO");
    }

    /**
     * Same matching as isCreditNote, for DÉBITO or DEBITO.
     */
    public boolean isDebitNote() {
        String type = documentType == null ? "" : documentType.toUpperCase();
        return type.contains("DÉBITO") || type.contains("DEBITO");
    }

    public boolean isInvoice() {
        String type = documentType == null ? "" : documentType.toUpperCase();
        return type.contains("FACTURA");
    }

    @Override
    public String toString() {
        // The label is the number when it is non-blank, otherwise the id, or Documento when the id
        // is null; an empty id gives an empty label. The party is appended only when it is
        // non-blank, so number 001-001-000000007 on an EMITIDO document with counterparty X gives
        // 001-001-000000007 · X.
        String label = number == null || number.isBlank() ? (id == null ? "Documento" : id) : number;
        String party = partyDisplay();
        return party == null || party.isBlank() ? label : label + " · " + party;
    }
}
