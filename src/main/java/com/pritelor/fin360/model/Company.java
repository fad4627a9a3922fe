/*
 * A company profile with identity and contact data, tax settings such as accounting obligation,
 * RIMPE and retention agent, SRI registry data kept as plain strings, and tourism VAT options.
 * Other records refer to it by storing Company.id in their companyId field. Only the four-argument
 * constructor sets the identifying fields.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class Company implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * These four fields have no initializer, so the no-argument constructor leaves them null.
     */
    public String id;
    public String name;
    public String type;
    public String taxId;
    public String tradeName;
    public String currency = "USD";
    public boolean active = true;
    public String matrixAddress = "";
    public String email = "";
    public String phone = "";
    public String logoPath = "";
    /**
     * Kept as text defaulting to "NO", whereas Customer stores a boolean field with the same name.
     */
    public String accountingObliged = "NO";
    public String specialContributor = "";
    public boolean rimpe = false;
    public String rimpeType = "GENERAL";
    public boolean retentionAgent = false;
    public String retentionAgentResolution = "";
    public String additionalInfo = "";
    public String sriStatus = "";
    public String sriMainActivity = "";
    public String sriRegime = "";
    public String sriCategory = "";
    public String sriTaxpayerClass = "";
    public String sriTaxpayerType = "";
    public String sriAddress = "";
    public String sriActivityStartDate = "";
    public String sriUpdateDate = "";
    public String sriCessationDate = "";
    public String sriLastQueryAt = "";
    public String thirdPartyRoles = "";
    public double finalConsumerMaxAmount = 50.00;
    public boolean tourismVatActive = false;
    public String tourismVatRateId = "";
    public double tourismVatRate = 8.00;
    public String tourismVatStartDate = "";
    public String tourismVatDecree = "";

    public Company() {
    }

    public Company(String id, String name, String type, String taxId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.taxId = taxId;
    }
    /**
     * Returns "" for a null name instead of throwing, so a profile made with the default
     * constructor can still be printed.
     */
    @Override public String toString() { return name == null ? "" : name; }

}
