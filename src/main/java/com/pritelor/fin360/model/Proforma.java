/*
 * Serializable quote with customer data, establishment and emission point codes, a status and a
 * list of invoice lines. subtotal, iva and total are recomputed from the lines on every call, and
 * a positive number turns the draft label into a padded PRO number.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class Proforma implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public int number = 0;
    public LocalDate issueDate = LocalDate.now();
    /**
     * Computed once at construction as today plus 15 days, so changing issueDate later does not
     * move it.
     */
    public LocalDate validUntil = LocalDate.now().plusDays(15);

    public String customerId = "";
    public String customerName = "";
    public String customerTaxId = "";
    public String customerAddress = "";
    public String customerEmail = "";
    public String customerPhone = "";

    public String establishment = "001";
    public String emissionPoint = "001";

    public String status = "BORRADOR";
    public String paymentTerms = "";
    public String deliveryTerms = "";
    public String observation = "";
    public String convertedInvoiceId = "";

    public List<ElectronicInvoiceLine> lines = new ArrayList<>();
    public List<AdditionalFieldValue> additionalFields = new ArrayList<>();

    public LocalDateTime createdAt = LocalDateTime.now();
    public LocalDateTime updatedAt = LocalDateTime.now();

    public double subtotal() {
        // Sums each line's base; an empty list gives 0.
        return lines.stream().mapToDouble(ElectronicInvoiceLine::base).sum();
    }

    public double iva() {
        return lines.stream().mapToDouble(ElectronicInvoiceLine::iva).sum();
    }

    public double total() {
        return subtotal() + iva();
    }

    public String displayNumber() {
        // A number of 0 or below gives PROFORMA-BORRADOR; otherwise the number is zero-padded to 9
        // digits, so 42 gives PRO-000000042.
        return number <= 0 ? "PROFORMA-BORRADOR" : String.format("PRO-%09d", number);
    }

    @Override
    public String toString() {
        return displayNumber() + " · " + customerName;
    }
}
