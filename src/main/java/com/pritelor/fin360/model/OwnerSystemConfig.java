/*
 * Serializable set of owner-level settings: the software provider's identity, toggles choosing
 * which document kinds and outputs carry a provider field, optional company scoping, a retention
 * warning age, a company cap and SRI environment defaults.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OwnerSystemConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public String softwareProviderName = "NOVASOFT";
    public String softwareProviderTradeName = "NOVASOFT";
    public String softwareProviderRuc = "";
    public boolean providerFieldEnabled = false;
    public boolean providerAllCompanies = true;
    /**
     * Starts as an empty mutable ArrayList of company ids.
     */
    public List<String> providerCompanyIds = new ArrayList<>();
    public String providerFieldLabel = "RUC Proveedor";
    public boolean providerOnInvoice = true;
    public boolean providerOnCreditNote = true;
    public boolean providerOnDebitNote = true;
    public boolean providerOnRetention = true;
    public boolean providerOnXml = true;
    /**
     * Unlike the other output toggles, this one is off by default.
     */
    public boolean providerOnRide = false;
    /**
     * Null means no start date has been set.
     */
    public LocalDate providerEnabledFrom = null;
    public String ownerNote = "";
    public int retentionAgeWarningDays = 5;

    public int maxCompanies = 0;

    /** Ambiente SRI por defecto. */
    public String defaultSriEnvironment = "PRUEBAS";

    /** Ambiente SRI asignado por usuario: userId -> ambiente. */
    public Map<String, String> sriEnvironmentByUserId = new LinkedHashMap<>();
}
