/*
 * A business party of one company. A single role string records whether it acts as customer,
 * supplier, carrier or more than one of these, stored as a comma-joined list in which AMBOS is a
 * special value. hasRole reads that string and addRole rewrites it in a fixed order. The record
 * also keeps commercial terms, SRI registry data, and privacy and consent data.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.util.Locale;

public class Customer implements Serializable {
    private static final long serialVersionUID = 3L;
    public String id = "";
    public String companyId = "";
    public String taxId = "";
    public String idType = "";
    public String name = "";
    public String tradeName = "";
    public String role = "CLIENTE";

    public int supplierPaymentTermsDays = 0;
    public String usualIncomeRetention = "";
    public String usualVatRetention = "";
    public String rimpe = "";
    public String representative = "";
    public String seller = "";
    public String vehiclePlates = "";
    public String driver = "";

    /**
     * Uppercases role, treating null as CLIENTE, then splits it on commas, so "cliente,proveedor"
     * matches "PROVEEDOR". requiredRole is neither uppercased nor trimmed, so it must be passed in
     * uppercase, and a space after a comma in role stops a match. AMBOS alone grants CLIENTE and
     * PROVEEDOR but not TRANSPORTISTA, and an empty role matches nothing.
     */
    public boolean hasRole(String requiredRole) {
        String currentRoles = role == null ? "CLIENTE" : role.toUpperCase(Locale.ROOT);
        return ("AMBOS".equals(currentRoles)
                && ("CLIENTE".equals(requiredRole) || "PROVEEDOR".equals(requiredRole)))
                || java.util.Arrays.asList(currentRoles.split(",")).contains(requiredRole);
    }

    /**
     * Rebuilds role from the three known roles in the order CLIENTE, PROVEEDOR, TRANSPORTISTA,
     * keeping the roles already held plus newRole. This removes duplicates and turns AMBOS into
     * separate entries. For example, "AMBOS" followed by addRole("TRANSPORTISTA") gives
     * "CLIENTE,PROVEEDOR,TRANSPORTISTA". A newRole outside the three is dropped, as is any other
     * text in role, and if nothing matches, role becomes "".
     */
    public void addRole(String newRole) {
        java.util.Set<String> roles = new java.util.LinkedHashSet<>();
        for (String candidate : new String[]{"CLIENTE", "PROVEEDOR", "TRANSPORTISTA"}) {
            if (hasRole(candidate) || candidate.equals(newRole)) {
                roles.add(candidate);
            }
        }
        role = String.join(",", roles);
    }
    public String contactPerson = "";
    public String province = "";
    public String city = "";
    public String address = "";
    public String addressReference = "";
    public String segment = "Recurrente";
    public int paymentTermsDays = 0;
    public String defaultPaymentMethod = "01";
    public double creditLimit = 0;
    public String priceList = "1";
    public double defaultDiscount = 0;
    public boolean retentionAgent = false;
    public boolean retentionVat = false;
    public boolean retentionIncome = false;
    public boolean accountingObliged = false;
    public String email = "";
    public String phone = "";
    public String note = "";
    public String sriStatus = "";
    public String sriMainActivity = "";
    public String sriRegime = "";
    public String sriCategory = "";
    public String sriTaxpayerClass = "";
    public String sriTaxpayerType = "";
    public String sriAccountingObliged = "";
    public String sriRetentionAgent = "";
    public String sriAddress = "";
    public String sriActivityStartDate = "";
    public String sriUpdateDate = "";
    public String sriCessationDate = "";
    public String sriLastQueryAt = "";
    public boolean active = true;

    // Datos de privacidad y consentimiento del titular.
    public String privacyLegalBasis = "CONTRACTUAL";
    public boolean privacyNoticeDelivered = false;
    public java.time.LocalDate privacyNoticeDate = null;
    public boolean consentEmail = false;
    public boolean consentWhatsApp = false;
    public java.time.LocalDate consentDate = null;
    public boolean doNotContact = false;
    public java.time.LocalDate retentionUntil = null;
    public String dataSource = "DIRECTO_DEL_TITULAR";
    public String privacyNote = "";
    /**
     * Trims name and taxId and joins them with " · ". If one is blank it returns the other, and if
     * both are blank it returns "".
     */
    @Override public String toString() {
        String namePart = name == null ? "" : name.trim();
        String taxPart = taxId == null ? "" : taxId.trim();
        if (namePart.isBlank()) return taxPart;
        if (taxPart.isBlank()) return namePart;
        return namePart + " · " + taxPart;
    }

}
