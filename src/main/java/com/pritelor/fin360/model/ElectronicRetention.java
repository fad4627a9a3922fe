/*
 * One electronic withholding document issued to a supplier. It holds numbering, the supporting
 * document being withheld on (number, code, subtotal, VAT, authorization), the XML at each stage
 * and the SRI responses. Withheld amounts live in the lines, and totalRetained sums them.
 * documentNumber formats the number the same way as in ElectronicInvoice.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ElectronicRetention implements Serializable {
    private static final long serialVersionUID = 2L;
    public LocalDateTime sentAt = null;
    public String cancellationState = "";
    public LocalDate cancellationDate = null;
    public String cancellationUser = "";
    public String cancellationReason = "";
    public String cancellationReference = "";
    public String id = "";
    public String issuedBy = "";
    public String companyId = "";
    public String environment = "PRUEBAS";
    public LocalDate issueDate = LocalDate.now();
    public String establishment = "001";
    public String emissionPoint = "001";
    /**
     * A value of zero or less makes documentNumber show PENDIENTE.
     */
    public int sequential = 1;
    public String supplierTaxId = "";
    public String supplierName = "";
    public String supportMode = "IMPORTADO";
    public String supportFinancialDocumentId = "";
    public String supportDocumentCode = "01";
    public String subjectType = "";
    public boolean relatedParty = false;
    public java.time.LocalDate accountingRecordDate = null;
    public String supportAuthorization = "";
    public String paymentLocalExternal = "01";
    public String supportCode = "01";
    /**
     * supportSubtotal and supportIva are stored values; nothing here derives them from the lines
     * or checks them against the line bases.
     */
    public double supportSubtotal = 0;
    public double supportIva = 0;
    public String supportDocumentNumber = "";
    public LocalDate supportIssueDate = null;
    public String status = "BORRADOR";
    public String accessKey = "";
    public String xmlUnsigned = "";
    public String xmlSigned = "";
    public String receiptState = "";
    public String receiptXml = "";
    public String authorizationState = "";
    public String authorizationXml = "";
    public String authorizedDocumentXml = "";
    public String authorizationNumber = "";
    /** Hash SHA-256 del XML autorizado. */
    public String authorizedXmlSha256 = "";
    public String authorizationDate = "";
    public String sriMessages = "";
    public String note = "";
    /** Información adicional propia del comprobante de retención electrónico. */
    public List<AdditionalFieldValue> additionalFields = new ArrayList<>();
    public List<ElectronicRetentionLine> lines = new ArrayList<>();
    public LocalDateTime createdAt = LocalDateTime.now();

    /**
     * Adds each line's stored retainedValue as it is, without recomputing base × percentage and
     * without rounding. Lines of 3.00 and 1.50 give 4.50, and a line whose value was never set
     * adds 0.
     */
    public double totalRetained() { return lines.stream().mapToDouble(line -> line.retainedValue).sum(); }
    /**
     * Example: sequential 12 at 001/001 gives "001-001-000000012".
     */
    public String documentNumber() {
        return sequential <= 0 ? establishment + "-" + emissionPoint + "-PENDIENTE"
                : establishment + "-" + emissionPoint + "-" + String.format("%09d", sequential);
    }

}
