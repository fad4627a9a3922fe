/*
 * One electronic tax document: an invoice, credit note, debit note, purchase liquidation or
 * remission guide, chosen by documentType. It holds customer, numbering, payment, transport and
 * support-document data, the XML at each stage and the SRI responses. Amounts are not stored; they
 * are summed from lines on every call. The type checks decide the SRI code, the printed label and
 * the sign of financialEffect.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ElectronicInvoice implements Serializable {
    private static final long serialVersionUID = 1L;
    public LocalDateTime sentAt = null;
    public String cancellationState = "";
    public LocalDate cancellationDate = null;
    public String cancellationUser = "";
    public String cancellationReason = "";
    public String cancellationReference = "";
    public String id = "";
    public String issuedBy = "";
    public String companyId = "";
    public String documentType = "FACTURA";
    public String environment = "PRUEBAS";
    public String status = "BORRADOR";
    public LocalDate issueDate = LocalDate.now();
    public String customerId = "";
    public String customerName = "";
    public String customerTaxId = "";
    public String customerIdType = "05";
    public String customerAddress = "";
    public String customerEmail = "";
    public String customerPhone = "";
    public String establishment = "001";
    public String emissionPoint = "001";
    /**
     * A value of zero or less makes documentNumber show PENDIENTE instead of a number.
     */
    public int sequential = 1;
    public String paymentMethod = "01";
    public int paymentTermDays = 0;
    public String paymentTermUnit = "dias";
    public String currency = "DOLAR";
    /**
     * total adds tip only when it is positive, so a negative tip counts as zero.
     */
    public double tip = 0;
    public boolean supportExternal = false;
    public double supportOriginalTotal = 0;
    public String supportElectronicId = "";
    public String supportDocumentCode = "01";
    public String supportDocumentNumber = "";
    public LocalDate supportIssueDate = null;
    public String supportAuthorization = "";
    public String remissionGuideId = "";
    public String remissionGuideNumber = "";
    public String reason = "";
    public String creditNoteKind = "";
    public String transportMode = "NO_APLICA";
    public String vehiclePlate = "";
    public String transportReference = "";
    public String transporterName = "";
    public String transporterTaxId = "";
    public String transportDriver = "";
    public String originAddress = "";
    public String destinationAddress = "";
    public String transportStartDate = "";
    public String transportEndDate = "";
    public String transportReason = "";
    public String transportRoute = "";
    public String accessKey = "";
    public String xmlUnsigned = "";
    public String xmlSigned = "";
    public String receiptState = "";
    public String receiptXml = "";
    public String authorizationState = "";
    public String authorizationXml = "";
    public String authorizedDocumentXml = "";
    public String authorizationNumber = "";

    /** Digest SHA-256 del XML autorizado. */
    public String authorizedXmlSha256 = "";
    public String authorizationDate = "";
    public String sriMessages = "";
    public String note = "";
    /** Campos adicionales del comprobante. */
    public List<AdditionalFieldValue> additionalFields = new ArrayList<>();
    /** Diseño RIDE usado al generar la representación. */
    public String rideTemplateId = "";
    public int rideTemplateVersion = 0;
    public boolean inventoryApplied = false;
    public LocalDateTime createdAt = LocalDateTime.now();
    /**
     * Starts empty, and with no lines every amount is 0 and total equals the tip if it is
     * positive.
     */
    public List<ElectronicInvoiceLine> lines = new ArrayList<>();

    /**
     * Each sum is recomputed from lines on every call, and the tax sums add amounts already
     * rounded per line. Two lines of base 0.10 at 15 give 0.02 each, so iva() is 0.04, while
     * taxing their joint base of 0.20 would give 0.03. subtotal is not rounded.
     */
    public double subtotal() { return lines.stream().mapToDouble(ElectronicInvoiceLine::base).sum(); }
    public double iva() { return lines.stream().mapToDouble(ElectronicInvoiceLine::iva).sum(); }
    public double ice() { return lines.stream().mapToDouble(ElectronicInvoiceLine::ice).sum(); }
    /**
     * Example: subtotal 100.00, iva 15.00, ice 0 and tip -5 give 115.00.
     */
    public double total() { return subtotal() + iva() + ice() + Math.max(0, tip); }

    /**
     * Pads sequential to nine digits, so 001, 002 and 45 give "001-002-000000045". Numbers longer
     * than nine digits print in full without padding.
     */
    public String documentNumber() {
        return sequential <= 0 ? establishment + "-" + emissionPoint + "-PENDIENTE"
                : establishment + "-" + emissionPoint + "-" + String.format("%09d", sequential);
    }
    /**
     * Shows only the number when the customer name is null or blank.
     */
    @Override public String toString() {
        String number = documentNumber();
        String customer = customerName == null ? "" : customerName.trim();
        return customer.isBlank() ? number : number + " · " + customer;
    }

    /**
     * Also true for a null or blank documentType, so an unset type counts as an invoice; the
     * comparison ignores case.
     */
    public boolean isInvoice() {
        return documentType == null || documentType.isBlank() || "FACTURA".equalsIgnoreCase(documentType);
    }

    public boolean isCreditNote() { return "NOTA_CREDITO".equalsIgnoreCase(documentType); }

    public boolean isDebitNote() { return "NOTA_DEBITO".equalsIgnoreCase(documentType); }

    public boolean isPurchaseLiquidation() {
        return "LIQUIDACION_COMPRA".equalsIgnoreCase(documentType);
    }

    public boolean isRemissionGuide() {
        return "GUIA_REMISION".equalsIgnoreCase(documentType);
    }

    /**
     * Checks credit note, debit note, liquidation and guide in that order, and anything else,
     * including unrecognized strings, falls through to "01". isInvoice is not consulted.
     */
    public String sriDocumentCode() {
        return isCreditNote() ? "04"
                : isDebitNote() ? "05"
                : isPurchaseLiquidation() ? "03"
                : isRemissionGuide() ? "06" : "01";
    }

    /**
     * Uses the same order and fallback as sriDocumentCode, so the label and the code always name
     * the same type.
     */
    public String displayType() {
        return isCreditNote() ? "NOTA DE CRÉDITO"
                : isDebitNote() ? "NOTA DE DÉBITO"
                : isPurchaseLiquidation() ? "LIQUIDACIÓN DE COMPRA"
                : isRemissionGuide() ? "GUÍA DE REMISIÓN" : "FACTURA";
    }

    /**
     * Remission guides have no money effect, and credit notes count negative: a credit note with
     * total 20.00 gives -20.00. Every other type, including unrecognized ones, gives +total().
     */
    public double financialEffect() {
        return isRemissionGuide() ? 0 : isCreditNote() ? -total() : total();
    }

}
