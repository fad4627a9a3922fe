/*
 * Per-company electronic-document settings, holding one counter per document type plus format
 * versions. Callers read the next number with nextFor and advance it with consume. normalize
 * raises counters below one to one, copies nextSequential into the invoice counter when only it
 * was set, and refills blank versions.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class SriCompanyConfig implements Serializable {
    private static final long serialVersionUID = 2L;
    public String companyId = "";
    public String issuerRuc = "";
    public String establishment = "001";
    public String emissionPoint = "001";
    /**
     * Mirrors the invoice counter; normalize and consume keep the two equal.
     */
    public int nextSequential = 1;
    public int nextInvoiceSequential = 1;
    public int nextCreditNoteSequential = 1;
    public int nextDebitNoteSequential = 1;
    public int nextRetentionSequential = 1;
    public String matrixAddress = "";
    public String establishmentAddress = "";
    public String accountingObliged = "NO";
    public String specialContributor = "";
    public String p12Path = "";
    public String signatureMode = "SOLICITAR";
    public String p12PasswordProtected = "";
    public String invoiceVersion = "2.1.0";
    public String creditNoteVersion = "1.1.0";
    public String debitNoteVersion = "1.0.0";
    public String retentionVersion = "2.0.0";
    public String emailFromName = "";

    /**
     * Normalizes first, so reading also changes state; any type other than the three named codes,
     * including null, gets the invoice counter.
     */
    public int nextFor(String documentType) {
        normalize();
        if ("NOTA_CREDITO".equalsIgnoreCase(documentType)) return nextCreditNoteSequential;
        if ("NOTA_DEBITO".equalsIgnoreCase(documentType)) return nextDebitNoteSequential;
        if ("RETENCION".equalsIgnoreCase(documentType)) return nextRetentionSequential;
        return nextInvoiceSequential;
    }

    /**
     * Moves a counter only forward: consuming 17 sets it to 18, but a counter already at 20 stays
     * at 20; zero or negative numbers give at least 1. Does not call normalize.
     */
    public void consume(String documentType, int sequential) {
        int next = Math.max(1, sequential + 1);
        if ("NOTA_CREDITO".equalsIgnoreCase(documentType)) nextCreditNoteSequential = Math.max(nextCreditNoteSequential, next);
        else if ("NOTA_DEBITO".equalsIgnoreCase(documentType)) nextDebitNoteSequential = Math.max(nextDebitNoteSequential, next);
        else if ("RETENCION".equalsIgnoreCase(documentType)) nextRetentionSequential = Math.max(nextRetentionSequential, next);
        else { nextInvoiceSequential = Math.max(nextInvoiceSequential, next); nextSequential = nextInvoiceSequential; }
    }

    public void normalize() {
        // Example: nextSequential 40 with an invoice counter of 1 gives an invoice counter of 40,
        // and both stay at 40.
        if (nextInvoiceSequential <= 1 && nextSequential > 1) nextInvoiceSequential = nextSequential;
        nextSequential = Math.max(1, nextInvoiceSequential);
        nextCreditNoteSequential = Math.max(1, nextCreditNoteSequential);
        nextDebitNoteSequential = Math.max(1, nextDebitNoteSequential);
        nextRetentionSequential = Math.max(1, nextRetentionSequential);
        if (invoiceVersion == null || invoiceVersion.isBlank()) invoiceVersion = "2.1.0";
        if (creditNoteVersion == null || creditNoteVersion.isBlank()) creditNoteVersion = "1.1.0";
        if (debitNoteVersion == null || debitNoteVersion.isBlank()) debitNoteVersion = "1.0.0";
        if (retentionVersion == null || retentionVersion.isBlank()) retentionVersion = "2.0.0";
    }
}
