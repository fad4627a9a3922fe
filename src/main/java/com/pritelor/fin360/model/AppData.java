/*
 * Single serializable root that holds all stored data: one list per record type, the last company
 * id used and one owner configuration. The shown record types point to their company through a
 * companyId string instead of being nested under Company. Every list starts empty and non-null for
 * a newly built object. When an object is read back by Java deserialization, field initializers do
 * not run, so a list missing from the stream comes back null rather than empty.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppData implements Serializable {
    /**
     * The stored stream must carry the same value, or reading it fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;
    /**
     * schemaVersion is ordinary data stored with the object, separate from serialVersionUID. A
     * loaded object keeps the stored value, not 22.
     */
    public int schemaVersion = 22;
    /**
     * Holds an id string, not a Company reference, and defaults to empty.
     */
    public String lastCompanyId = "";
    public List<Company> companies = new ArrayList<>();
    public List<FinancialDocument> documents = new ArrayList<>();
    public List<CashMovement> cashMovements = new ArrayList<>();
    public List<PosCashSession> posCashSessions = new ArrayList<>();
    public List<BankMovement> bankMovements = new ArrayList<>();
    public List<PlanEntry> plans = new ArrayList<>();
    public List<NamedItem> categories = new ArrayList<>();
    public List<NamedItem> subcategories = new ArrayList<>();
    public List<NamedItem> costCenters = new ArrayList<>();
    public List<NamedItem> accounts = new ArrayList<>();
    public List<GeneralCatalog> generalCatalogs = new ArrayList<>();
    public List<GeneralCatalogItem> generalCatalogItems = new ArrayList<>();
    public List<Customer> customers = new ArrayList<>();
    public List<ProductService> productsServices = new ArrayList<>();
    public List<InventoryMovement> inventoryMovements = new ArrayList<>();
    public List<VatRate> vatRates = new ArrayList<>();
    public List<DebitNoteReason> debitNoteReasons = new ArrayList<>();
    public List<TaskItem> tasks = new ArrayList<>();
    public List<PaymentPromise> paymentPromises = new ArrayList<>();
    public List<AuditEntry> auditTrail = new ArrayList<>();
    public List<ElectronicInvoice> electronicInvoices = new ArrayList<>();
    public List<ElectronicRetention> electronicRetentions = new ArrayList<>();
    public List<SriCompanyConfig> sriConfigs = new ArrayList<>();
    public List<Establishment> establishments = new ArrayList<>();
    public List<EmissionPointConfig> emissionPoints = new ArrayList<>();
    public List<RetentionTaxCatalogEntry> retentionTaxCatalog = new ArrayList<>();
    public List<CommunicationConfig> communicationConfigs = new ArrayList<>();
    public List<UserAccount> users = new ArrayList<>();
    public List<RoleProfile> roles = new ArrayList<>();
    public List<RideTemplate> rideTemplates = new ArrayList<>();
    public List<RideUsageRecord> rideUsageRecords = new ArrayList<>();
    public List<Proforma> proformas = new ArrayList<>();
    public List<PrintFormatDefinition> printFormats = new ArrayList<>();
    public OwnerSystemConfig ownerSystemConfig = new OwnerSystemConfig();

}
