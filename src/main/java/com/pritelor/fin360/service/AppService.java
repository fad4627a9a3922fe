/*
 * Central service over one in-memory AppData graph that is read from a DataStore and written back
 * whole by save(), which then notifies the registered refresh listeners. It holds the session
 * state: the active company id and the logged-in user. Most listing methods filter by that
 * company, and permission checks go through the user's active roles. The constructor and
 * reloadData normalize freshly read data: null collections become empty lists, and defaults and
 * catalogs are seeded before anything else runs. Mutating methods usually append an audit entry
 * and then call save(), so the audit trail and the change are persisted together.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.AuditEntry;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.InventoryMovement;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.OwnerSystemConfig;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.model.PrintFormatDefinition;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.Proforma;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.RideUsageRecord;
import com.pritelor.fin360.model.RoleProfile;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.multitenant.MasterLicense;
import com.pritelor.fin360.multitenant.MasterSecurityBridge;
import com.pritelor.fin360.persistence.BackupCapableDataStore;
import com.pritelor.fin360.persistence.DataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.security.PasswordService;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance owns the loaded data and the session. Only the sequence and receipt-number methods
 * are synchronized, and they guard only against concurrent callers of this same instance.
 */
public class AppService {
    private final DataStore dataStore;
    private final WorkstationSettings workstationSettings;
    private final DocumentStorageService documentStorage;
    /**
     * Replaced by a fresh object on reloadData, so a reference obtained earlier through
     * getAppData() keeps pointing at the previous graph.
     */
    private AppData appData;
    /**
     * An empty string means no company is selected. Company filters use Objects.equals, so with ""
     * they match only records whose companyId is also "".
     */
    private String activeCompanyId = "";
    /**
     * Null means no session. hasPermission then returns false and canAccessCompany denies every
     * company, while monthly limits and emission-point restrictions are skipped.
     */
    private UserAccount currentUser = null;
    /**
     * The license values are held only in memory. setLicenseLimits fills them and nothing here
     * persists them.
     */
    private String licenseHolder = "";
    private String licensePlan = "";
    /**
     * A quota of zero means unlimited. remainingDocumentQuota returns Integer.MAX_VALUE and
     * checkDocumentQuota skips the local count.
     */
    private int documentQuota = 0;
    private int companyQuota = 0;
    /**
     * Copy-on-write lets listeners be added or removed while notifyRefreshListeners is iterating,
     * because each loop walks a snapshot of the list.
     */
    private final List<Runnable> refreshListeners = new CopyOnWriteArrayList<>();

    /**
     * Convenience constructor that uses the workstation settings from their default location.
     */
    public AppService(DataStore store) {
        this(store, WorkstationSettings.forDefaultLocation());
    }

    /**
     * The order of the steps matters. ensureCollections must run first so the later steps never
     * meet null lists, duplicate customers are merged before company masters are copied, and the
     * active company is chosen last from the cleaned data.
     */
    public AppService(DataStore dataStore, WorkstationSettings workstationSettings) {
        this.dataStore = dataStore;
        this.workstationSettings = workstationSettings;
        this.documentStorage = new DocumentStorageService(workstationSettings);
        // The store may return null. ensureCollections replaces it with an empty AppData.
        appData = dataStore.read();
        ensureCollections();
        // The merge changes customers and their references in memory only. It reaches the store
        // with the next save().
        mergeDuplicateCustomers();
        ensureCompanyMasters();
        ensureDefaultCommunicationConfig();
        // The last used company is restored if it is still active. Otherwise the first active
        // company in list order is used, and "" is used when none is active.
        String lastCompanyId = appData.lastCompanyId == null ? "" : appData.lastCompanyId;
        activeCompanyId = appData.companies.stream()
                .filter(c -> c.active && Objects.equals(c.id, lastCompanyId))
                .map(c -> c.id)
                .findFirst()
                .orElseGet(() -> appData.companies.stream()
                        .filter(c -> c.active)
                        .map(c -> c.id)
                        .findFirst()
                        .orElse(""));
    }
    /**
     * Falls back to 50.0 when there is no active company or its configured maximum is zero or
     * negative. For example, a company with finalConsumerMaxAmount 0 gets the limit 50.0, and one
     * with 200 gets 200.
     */
    public double finalConsumerLimit() {
        Company company = getActiveCompany();
        return company == null || company.finalConsumerMaxAmount <= 0 ? 50.0 : company.finalConsumerMaxAmount;
    }

    /**
     * Rejects NaN, infinite and negative totals first. The final-consumer cap allows half a cent
     * of rounding: with a limit of 50, a total of 50.004 passes and 50.01 is rejected. A named
     * customer is required only when the sale is not to a final consumer.
     */
    public void validateSale(boolean finalConsumer, Customer customer, double total) {
        if (!Double.isFinite(total) || total < 0) throw new IllegalArgumentException("Total de venta inválido.");
        if (finalConsumer && total > finalConsumerLimit() + 0.005)
            throw new IllegalArgumentException("Consumidor final no permitido: el total supera el límite configurado de "
                    + String.format(Locale.US, "%.2f", finalConsumerLimit()) + ".");
        if (!finalConsumer && customer == null) throw new IllegalArgumentException("Seleccione un cliente o marque Consumidor final.");
    }

    /**
     * Requires CUSTOMER_EDIT and a customer of the active company. The tax id is normalized by
     * dropping all whitespace and upper-casing it, so "ab 12" is stored as "AB12".
     */
    public Customer saveCustomer(Customer customer) {
        if (!hasPermission("CUSTOMER_EDIT")) throw new SecurityException("Sin permiso para editar terceros.");
        if (!Objects.equals(customer.companyId, activeCompanyId)) throw new SecurityException("Tercero de otra empresa.");
        String taxId = customer.taxId == null ? "" : customer.taxId.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (taxId.isBlank() || blank(customer.name)) throw new IllegalArgumentException("Identificación y nombre obligatorios.");
        // Looks for another record, not this one, in the same company whose tax id normalizes to
        // the same value. Stored ids are normalized the same way for the comparison.
        Customer existing = appData.customers.stream()
                .filter(c -> !Objects.equals(c.id, customer.id)
                        && Objects.equals(c.companyId, customer.companyId)
                        && taxId.equals(c.taxId == null ? "" : c.taxId.replaceAll("\\s+", "").toUpperCase(Locale.ROOT)))
                .findFirst().orElse(null);
        // On a match the incoming object is not stored. Its CLIENTE, PROVEEDOR and TRANSPORTISTA
        // roles are merged into the existing record, and that record is returned, so callers must
        // keep using the returned instance.
        if (existing != null) {
            for (String role : new String[]{"CLIENTE", "PROVEEDOR", "TRANSPORTISTA"}) if (customer.hasRole(role)) existing.addRole(role);
            addAudit(existing.companyId, "TERCERO", existing.id, "AGREGAR_ROL", "Identificación existente; se reutiliza el tercero " + taxId);
            save();
            return existing;
        }
        // New customers get a generated id. An existing id is kept, so saving an edited customer
        // replaces its earlier entry.
        if (blank(customer.id)) customer.id = UniqueIdUtil.withUniqueSuffix("TER");
        customer.taxId = taxId;
        // Removes any entry with the same id and appends this one. An edited customer therefore
        // moves to the end of the list.
        appData.customers.removeIf(c -> Objects.equals(c.id, customer.id));
        appData.customers.add(customer);
        addAudit(customer.companyId, "TERCERO", customer.id, "GUARDAR", customer.role + " · " + taxId);
        save();
        return customer;
    }

    /**
     * Does nothing for null input or for anything that is not a credit note. It throws
     * IllegalArgumentException on the first broken rule, and the rules depend on whether the note
     * is tied to an internal invoice or to an external one.
     */
    public void validateCreditNote(ElectronicInvoice c) {
        if (c == null || !c.isCreditNote()) return;
        // The internal branch applies only when the note is not flagged external and names a
        // supporting electronic invoice. A non-external note with a blank support id falls through
        // to the external checks below.
        if (!c.supportExternal && !blank(c.supportElectronicId)) {
            ElectronicInvoice source = findElectronicInvoice(c.supportElectronicId);
            // The supporting invoice must pass DocumentLifecycle.isActiveAuthorizedInvoice and
            // belong to the same company as the note.
            if (!DocumentLifecycle.isActiveAuthorizedInvoice(source)
                    || !Objects.equals(source.companyId, c.companyId))
                throw new java.lang.IllegalArgumentException(
                        "La NC requiere una factura AUTORIZADA de la misma empresa, sin anulación.");
            // The available amount is the invoice total minus the other non-annulled credit notes
            // on it, excluding this one so it can be re-validated while edited. For example, an
            // invoice of 100 with 30 already credited allows 70.004 but rejects 70.01.
            if (!Double.isFinite(c.total()) || c.total() <= 0 || c.total()
                    > source.total() - sumCreditNotesExcluding(source.id, c.id) + 0.005)
                throw new java.lang.IllegalArgumentException(
                        "La NC excede el saldo disponible o tiene valor cero.");
            // The kind is compared case-sensitively and must be exactly DESCUENTO or DEVOLUCION.
            if (!Set.of("DESCUENTO", "DEVOLUCION").contains(c.creditNoteKind))
                throw new java.lang.IllegalArgumentException("Tipo de NC inválido.");
            // A discount note is limited per VAT group, keyed by IVA code and rate, rather than
            // per line, because no goods come back.
            if ("DESCUENTO".equals(c.creditNoteKind)) {
                // Starts from the invoice's base in each VAT group and subtracts the bases of
                // every other non-annulled credit note on the same invoice, whatever its kind.
                Map<String, Double> source_base = new HashMap<>();
                for (ElectronicInvoiceLine l : source.lines)
                    source_base.merge(vatGroupKey(l), l.base(), Double::sum);
                for (ElectronicInvoice n : appData.electronicInvoices)
                    if (n.isCreditNote() && Objects.equals(n.supportElectronicId, source.id)
                            && !Objects.equals(n.id, c.id)
                            && !"ANULADO".equalsIgnoreCase(n.status))
                        for (ElectronicInvoiceLine l : n.lines)
                            source_base.merge(vatGroupKey(l), -l.base(), Double::sum);
                // Each line of this note must have a finite, positive quantity and base, with no
                // negative price or discount, before it is added to its group total.
                Map<String, Double> current = new HashMap<>();
                for (ElectronicInvoiceLine l : c.lines) {
                    if (!Double.isFinite(l.base()) || !Double.isFinite(l.quantity)
                            || l.quantity <= 0 || l.unitPrice < 0 || l.discount < 0 || l.base() <= 0)
                        throw new java.lang.IllegalArgumentException("Línea de descuento inválida.");
                    current.merge(vatGroupKey(l), l.base(), Double::sum);
                }
                // Each group of this note must fit within the remaining base of the same group,
                // and a negative remainder counts as zero. For example, a group with base 200 and
                // 50 already credited allows 150.005; a note of 160 in that group is rejected. A
                // group the invoice never had has 0 available.
                for (Map.Entry<String, Double> g : current.entrySet())
                    if (g.getValue() > Math.max(0.0,
                            source_base.getOrDefault(g.getKey(), 0.0)) + 0.005)
                        throw new java.lang.IllegalArgumentException(
                                "El descuento excede la base disponible para una tarifa de IVA.");
                // A valid discount note returns here and skips the per-line return checks.
                return;
            }
            // A return note is checked per line key (product or code plus VAT). Each array holds
            // the source base, source quantity, base already credited and quantity already
            // returned.
            Map<String, double[]> used = new HashMap<>();
            for (ElectronicInvoiceLine l : source.lines) {
                double[] v = used.computeIfAbsent(lineTaxKey(l), k -> new double[4]);
                v[0] += l.base();
                v[1] += l.quantity;
            }
            // Earlier non-annulled notes add their base to the used base. Only notes that are not
            // discounts add quantity, since a discount returns no goods. Lines whose key the
            // invoice lacks are ignored.
            for (ElectronicInvoice n : appData.electronicInvoices)
                if (n.isCreditNote() && Objects.equals(n.supportElectronicId, source.id)
                        && !Objects.equals(n.id, c.id)
                        && !"ANULADO".equalsIgnoreCase(n.status))
                    for (ElectronicInvoiceLine l : n.lines) {
                        double[] v = used.get(lineTaxKey(l));
                        if (v != null) {
                            v[2] += l.base();
                            if (!"DESCUENTO".equals(n.creditNoteKind)) v[3] += l.quantity;
                        }
                    }
            // A line of this note whose key the invoice does not have is rejected outright. Lines
            // of this note are added cumulatively, so two lines for the same product are checked
            // together.
            for (ElectronicInvoiceLine l : c.lines) {
                double[] v = used.get(lineTaxKey(l));
                if (v == null || !Double.isFinite(l.base()) || !Double.isFinite(l.quantity)
                        || l.quantity <= 0 || l.unitPrice < 0 || l.discount < 0 || l.base() <= 0)
                    throw new java.lang.IllegalArgumentException(
                            "Línea de NC inválida o ajena a la factura.");
                v[2] += l.base();
                v[3] += l.quantity;
                // Base allows half a cent and quantity a millionth. For example, 10 units sold and
                // 4 returned before leaves 6, so returning 7 pushes the used quantity to 11 and is
                // rejected.
                if (v[2] > v[0] + 0.005 || v[3] > v[1] + 1e-6)
                    throw new java.lang.IllegalArgumentException(
                            "La línea excede la base o cantidad disponible: " + l.code);
            }
            return;
        }
        // External-support notes, and non-external notes with no supporting id, need the support
        // document number and issue date plus the customer's name and tax id.
        if (blank(c.supportDocumentNumber) || c.supportIssueDate == null)
            throw new java.lang.IllegalArgumentException(
                    "La NC externa requiere número y fecha de la factura sustento.");
        if (blank(c.customerTaxId) || blank(c.customerName))
            throw new java.lang.IllegalArgumentException(
                    "La NC externa requiere cliente e identificación.");
        if (!Double.isFinite(c.total()) || c.total() <= 0)
            throw new java.lang.IllegalArgumentException(
                    "La NC externa debe tener un valor mayor a cero.");
        // Sums the other non-annulled external notes of the same company, customer tax id and
        // support number. Null fields compare as empty strings.
        double previous = 0;
        for (ElectronicInvoice x : appData.electronicInvoices)
            if (x.isCreditNote() && x.supportExternal
                    && !Objects.equals(x.id, c.id)
                    && Objects.equals(emptyIfNull(x.companyId), emptyIfNull(c.companyId))
                    && Objects.equals(emptyIfNull(x.customerTaxId),
                    emptyIfNull(c.customerTaxId))
                    && Objects.equals(emptyIfNull(x.supportDocumentNumber),
                    emptyIfNull(c.supportDocumentNumber))
                    && !"ANULADO".equalsIgnoreCase(x.status)) previous += x.total();
        // The cap applies only when an original total was entered; zero means it is unknown and
        // not enforced. For example, an original of 100 with 60 already credited allows up to
        // 40.005.
        if (c.supportOriginalTotal > 0 && c.total() > Math.max(0,
                c.supportOriginalTotal - previous) + 0.005)
            throw new java.lang.IllegalArgumentException(
                    "La NC excede el saldo disponible de la factura externa.");
        // The kind check comes after the amount checks here, so an over-limit note with a bad kind
        // reports the amount error first.
        if (!Set.of("DESCUENTO", "DEVOLUCION").contains(c.creditNoteKind))
            throw new java.lang.IllegalArgumentException("Tipo de NC inválido.");
        for (ElectronicInvoiceLine l : c.lines)
            if (!Double.isFinite(l.base()) || !Double.isFinite(l.quantity)
                    || l.quantity <= 0 || l.unitPrice < 0 || l.discount < 0
                    || l.base() <= 0)
                throw new java.lang.IllegalArgumentException(
                        "Línea de NC externa inválida.");
    }


    /**
     * Groups lines by IVA code, with null as empty, plus the rate's string form. Lines with the
     * same code but a different rate land in different groups.
     */
    private static String vatGroupKey(ElectronicInvoiceLine line) {
        return emptyIfNull(line.ivaSriCode) + "|" + line.ivaRate;
    }

    /**
     * The product id is preferred and the line code is used when no product is linked. IVA code
     * and rate are appended, so one product sold at two rates forms two buckets.
     */
    private static String lineTaxKey(ElectronicInvoiceLine line) {
        return (blank(line.productServiceId) ? "CODE:" + line.code : "PRODUCT:" + line.productServiceId) + "|" + line.ivaSriCode + "|" + line.ivaRate;
    }

    /**
     * The revocation reference is required only when an authorized invoice is revoked as accepted.
     * A document sent but not yet authorized must have its final status queried before it can be
     * cancelled.
     */
    public void cancelInvoice(ElectronicInvoice invoice, boolean revokeAccepted, LocalDate date, String reason, String reference) {
        validateCancellation(invoice.companyId, date, reason, reference, revokeAccepted && "AUTORIZADO".equalsIgnoreCase(invoice.authorizationState));
        if (!"AUTORIZADO".equalsIgnoreCase(invoice.authorizationState) && DocumentLifecycle.isInvoiceSent(invoice))
            throw new IllegalStateException("Consulte primero el estado definitivo del SRI.");
        // A blank state or a pending cancellation may proceed, which lets a pending cancellation
        // be confirmed later. Any other existing state is final.
        if (!blank(invoice.cancellationState) && !"ANULACION_PENDIENTE".equals(invoice.cancellationState))
            throw new IllegalStateException("El comprobante ya tiene una anulación confirmada.");
        // An authorized invoice without accepted revocation becomes ANULACION_PENDIENTE. Every
        // other case becomes ANULADO, and status mirrors that value.
        invoice.cancellationState = "AUTORIZADO".equalsIgnoreCase(invoice.authorizationState) && !revokeAccepted ? "ANULACION_PENDIENTE" : "ANULADO";
        invoice.status = invoice.cancellationState;
        invoice.cancellationDate = date;
        invoice.cancellationReason = reason;
        invoice.cancellationReference = reference;
        invoice.cancellationUser = currentUser.username;
        // Receivables and stock are reversed only when the cancellation is final, not while it is
        // pending.
        if ("ANULADO".equals(invoice.status)) reverseInvoiceEffects(invoice);
        addAudit(invoice.companyId, "COMPROBANTE_ELECTRONICO", invoice.id, invoice.status, reason + " · " + reference);
        save();
    }

    /**
     * Follows the same state rules as cancelInvoice, but no receivable or inventory effects are
     * reversed for a retention.
     */
    public void cancelRetention(ElectronicRetention retention, boolean revokeAccepted, LocalDate date, String reason, String reference) {
        validateCancellation(retention.companyId, date, reason, reference, revokeAccepted && "AUTORIZADO".equalsIgnoreCase(retention.authorizationState));
        if (!"AUTORIZADO".equalsIgnoreCase(retention.authorizationState) && DocumentLifecycle.isRetentionSent(retention))
            throw new IllegalStateException("Consulte primero el estado definitivo del SRI.");
        if (!blank(retention.cancellationState) && !"ANULACION_PENDIENTE".equals(retention.cancellationState))
            throw new IllegalStateException("El comprobante ya tiene una anulación confirmada.");
        retention.cancellationState = "AUTORIZADO".equalsIgnoreCase(retention.authorizationState) && !revokeAccepted ? "ANULACION_PENDIENTE" : "ANULADO";
        retention.status = retention.cancellationState;
        retention.cancellationDate = date;
        retention.cancellationReason = reason;
        retention.cancellationReference = reference;
        retention.cancellationUser = currentUser.username;
        addAudit(retention.companyId, "RETENCION_ELECTRONICA", retention.id, retention.status, reason + " · " + reference);
        save();
    }

    /**
     * Cancelling needs the SRI send permission and a document of the active company. A date and
     * reason are always required, and the reference only when revocation is required.
     */
    private void validateCancellation(String companyId, LocalDate date, String reason, String reference, boolean revocationRequired) {
        if (!hasPermission("EINVOICE_SRI_SEND") || !Objects.equals(companyId, activeCompanyId)) throw new SecurityException("Sin permiso para anular en esta empresa.");
        if (date == null || blank(reason)) throw new IllegalArgumentException("Fecha y motivo obligatorios.");
        if (revocationRequired && blank(reference)) throw new IllegalArgumentException("Registre la referencia de confirmación de anulación en SRI.");
    }

    /**
     * Linked receivable documents, found through the "ELECTRONIC:" source marker, are kept but
     * zeroed and marked so they drop out of balances and tax use.
     */
    private void reverseInvoiceEffects(ElectronicInvoice invoice) {
        for (FinancialDocument d : appData.documents) if (Objects.equals(d.sourceFile, "ELECTRONIC:" + invoice.id) && Objects.equals(d.companyId, invoice.companyId)) {
            d.total = 0; d.subtotalTaxable = 0; d.iva = 0; d.validationStatus = "ANULADO_SRI"; d.taxEligible = false;
        }
        if (invoice.inventoryApplied) {
            // Iterates over a copy because reversal movements are appended to the same list inside
            // the loop, which would otherwise throw ConcurrentModificationException. Movements
            // already typed ANULACION are skipped.
            for (InventoryMovement movement : new ArrayList<>(appData.inventoryMovements)) if (Objects.equals(movement.documentId, invoice.id) && !movement.type.startsWith("ANULACION")) {
                ProductService product = findProductService(movement.productServiceId);
                if (product != null) {
                    // Subtracting the original quantity undoes it. A sale recorded as -3 raises
                    // stock by 3, and the reversal movement records +3 with the resulting stock.
                    product.stock -= movement.quantity;
                    InventoryMovement reversal = new InventoryMovement();
                    reversal.id = UniqueIdUtil.withUniqueSuffix("INV"); reversal.companyId = invoice.companyId; reversal.productServiceId = product.id;
                    reversal.documentId = invoice.id; reversal.documentNumber = invoice.documentNumber(); reversal.type = "ANULACION_" + movement.type;
                    reversal.quantity = -movement.quantity; reversal.resultingStock = product.stock; reversal.user = currentUser.username;
                    appData.inventoryMovements.add(reversal);
                }
            }
            // Clearing the flag marks that this invoice's stock effect is no longer applied.
            invoice.inventoryApplied = false;
        }
    }

    /**
     * The first pass only detects duplicates by company plus normalized tax id. When any exist and
     * the store supports backups, a backup is taken before records are merged.
     */
    private void mergeDuplicateCustomers() {
        Set<String> seen = new HashSet<>(); boolean duplicated = false;
        for (Customer customer : appData.customers) if (!blank(customer.taxId) && !seen.add(customer.companyId + "|" + customer.taxId.replaceAll("\\s+", "").toUpperCase(Locale.ROOT))) duplicated = true;
        if (duplicated && dataStore instanceof BackupCapableDataStore)
            createBackup(Paths.get("C:\\EXAMPLECO\\FACTIVA360\\Respaldos"));
        Map<String, Customer> unique = new LinkedHashMap<>();
        Map<String, String> remap = new HashMap<>();
        // Iterates over a copy because duplicates are removed from the live list. The first record
        // in list order for each key survives, and records with a blank tax id are never merged.
        for (Customer customer : new ArrayList<>(appData.customers)) {
            if (blank(customer.taxId)) continue;
            Customer first = unique.putIfAbsent(customer.companyId + "|" + customer.taxId.replaceAll("\\s+", "").toUpperCase(Locale.ROOT), customer);
            if (first != null) {
                // The survivor gains the duplicate's roles and fills in only its blank email,
                // phone and address.
                for (String role : new String[]{"CLIENTE", "PROVEEDOR", "TRANSPORTISTA"}) if (customer.hasRole(role)) first.addRole(role);
                if (blank(first.email)) first.email = customer.email;
                if (blank(first.phone)) first.phone = customer.phone;
                if (blank(first.address)) first.address = customer.address;
                // Privacy flags merge toward the stricter value: do-not-contact if either record
                // has it, consent only if both have it.
                first.doNotContact |= customer.doNotContact;
                first.consentEmail &= customer.consentEmail;
                first.consentWhatsApp &= customer.consentWhatsApp;
                remap.put(customer.id, first.id);
                appData.customers.remove(customer);
            }
        }
        // Documents, electronic invoices and proformas that pointed at a removed duplicate are
        // redirected to the survivor's id.
        for (FinancialDocument document : appData.documents) if (remap.containsKey(document.customerId)) document.customerId = remap.get(document.customerId);
        for (ElectronicInvoice invoice : appData.electronicInvoices) if (remap.containsKey(invoice.customerId)) invoice.customerId = remap.get(invoice.customerId);
        for (Proforma proforma : appData.proformas) if (remap.containsKey(proforma.customerId)) proforma.customerId = remap.get(proforma.customerId);
    }

    /**
     * Items with a blank companyId in the four master lists act as templates. Each company gets
     * its own copy of every template name it lacks, and the templates are then removed.
     */
    private void ensureCompanyMasters() {
        List<List<NamedItem>> targets = List.of(appData.categories, appData.subcategories, appData.costCenters, appData.accounts);
        for (List<NamedItem> target : targets) {
            List<NamedItem> templates = target.stream().filter(i -> blank(i.companyId)).toList();
            if (templates.isEmpty()) continue;
            for (Company company : appData.companies) for (NamedItem template : templates) {
                if (target.stream().noneMatch(item -> Objects.equals(item.companyId, company.id) && Objects.equals(item.name, template.name))) {
                    // Copies use the CAT id prefix in all four lists and keep the template's
                    // active flag and parent name. The parent name lets linkSubcategoryParents
                    // resolve the parent id later.
                    NamedItem item = new NamedItem(UniqueIdUtil.withUniqueSuffix("CAT"), template.name, company.id);
                    item.active = template.active;
                    item.parentName = template.parentName;
                    target.add(item);
                }
            }
            target.removeIf(i -> blank(i.companyId));
        }
    }

    /**
     * Seeds catalogs for every company through seedGeneralCatalogs, not only the given id. It
     * saves only when the catalog or item count changed, so a no-op run causes no write or
     * refresh.
     */
    public void ensureGeneralCatalogs(String companyId) {
        int beforeCatalogs = appData.generalCatalogs == null ? 0 : appData.generalCatalogs.size();
        int beforeItems = appData.generalCatalogItems == null ? 0 : appData.generalCatalogItems.size();
        seedGeneralCatalogs();
        if ((appData.generalCatalogs != null && appData.generalCatalogs.size() != beforeCatalogs)
                || (appData.generalCatalogItems != null && appData.generalCatalogItems.size() != beforeItems)) {
            save();
        }
    }

    /**
     * When no global configuration (blank companyId) exists, one is created by copying the fields
     * of the first existing configuration. Nothing happens when the list is empty.
     */
    private void ensureDefaultCommunicationConfig() {
        if (appData.communicationConfigs.stream().anyMatch(c -> blank(c.companyId))) return;
        CommunicationConfig source = appData.communicationConfigs.stream().findFirst().orElse(null);
        if (source == null) return;
        CommunicationConfig global = new CommunicationConfig();
        global.companyId = "";
        global.defaultChannel = source.defaultChannel;
        global.emailSubject = source.emailSubject;
        global.emailBody = source.emailBody;
        global.whatsappBody = source.whatsappBody;
        global.includeRide = source.includeRide;
        global.includeXml = source.includeXml;
        global.emailOutput = source.emailOutput;
        global.smtpHost = source.smtpHost;
        global.smtpPort = source.smtpPort;
        global.smtpUser = source.smtpUser;
        global.smtpPasswordProtected = source.smtpPasswordProtected;
        global.smtpTls = source.smtpTls;
        global.whatsappOutput = source.whatsappOutput;
        global.respectPrivacyPreferences = source.respectPrivacyPreferences;
        appData.communicationConfigs.add(global);
    }

    /**
     * For each company, ensureCatalog creates the base catalogs, and default items are added only
     * to a catalog that has no items at all. Values from workstation settings and customer records
     * are then added only when their code or name is not already present.
     */
    private void seedGeneralCatalogs() {
        for (Company company : appData.companies) {
            ensureCatalog(company.id, "SEGMENTO", "Segmento", false, true, new String[][]{
                    {"NUEVO", "Nuevo"}, {"RECURRENTE", "Recurrente"}, {"ESTRATEGICO", "Estratégico"},
                    {"OCASIONAL", "Ocasional"}, {"EN_GESTION", "En gestión"}, {"SUSPENDIDO", "Suspendido"}});
            ensureCatalog(company.id, "VENDEDOR", "Vendedor", false, true, new String[][]{});
            ensureCatalog(company.id, "CONDUCTOR", "Conductor", false, true, new String[][]{});
            ensureCatalog(company.id, "BASE_LEGITIMACION", "Base de legitimación", false, true, new String[][]{
                    {"CONTRACTUAL", "Contractual"}, {"CONSENTIMIENTO", "Consentimiento"},
                    {"OBLIGACION_LEGAL", "Obligación legal"}, {"INTERES_LEGITIMO", "Interés legítimo"},
                    {"INTERES_PUBLICO", "Interés público"}, {"INTERES_VITAL", "Interés vital"}});
            GeneralCatalog sources = ensureCatalog(company.id, "ORIGEN_DATOS", "Origen de datos", false, true, new String[][]{
                    {"DIRECTO_DEL_TITULAR", "Directo del titular"}, {"RELACION_CONTRACTUAL", "Relación contractual"},
                    {"FUENTE_PUBLICA", "Fuente pública"}, {"REFERIDO_AUTORIZADO", "Referido / autorizado"},
                    {"REGISTRO_ADMINISTRATIVO", "Registro administrativo"}, {"IMPORTACION", "Importación"},
                    {"OTRO", "Otro"}});
            // The settings value is pipe-separated. Each non-blank entry is trimmed for the name,
            // and its code is derived by toCatalogCode.
            for (String item : workstationSettings.getDataSources().split("\\|"))
                if (!item.isBlank())
                    addCatalogItemIfAbsent(sources.id, UiCatalogsCompat.toCatalogCode(item), item.trim());
            GeneralCatalog reasons = ensureCatalog(company.id, "MOTIVOS_NC", "Motivos de nota de crédito", false, true, new String[][]{
                    {"DEVOLUCION", "Devolución de mercadería"}, {"ERROR_FACTURACION", "Error de facturación"},
                    {"DESCUENTO_COMERCIAL", "Descuento comercial"}, {"BONIFICACION", "Bonificación / ajuste comercial"},
                    {"GARANTIA", "Devolución por garantía"}, {"CORRECCION_VALORES", "Corrección de valores"}});
            for (String item : workstationSettings.getCreditNoteReasons().split("\\|"))
                if (!item.isBlank()) addCatalogItemIfAbsent(
                        reasons.id, UiCatalogsCompat.toCatalogCode(item), item.trim());
            // Blank discount item code and description are filled with defaults once and kept if
            // set.
            if (blank(reasons.discountItemCode)) reasons.discountItemCode = "DESCUENTO";
            if (blank(reasons.discountItemDescription)) reasons.discountItemDescription = "DESCUENTO COMERCIAL";
            // This catalog is the one flagged to supply auxiliary codes. ensureCatalog gets no
            // seed rows for it, so it is filled from the construction tax table only while it has
            // no items.
            GeneralCatalog construction = ensureCatalog(company.id, "MATERIALES_CONSTRUCCION", "Materiales de construcción · Tabla 31", true, true, new String[][]{});
            if (appData.generalCatalogItems.stream().noneMatch(item -> Objects.equals(item.catalogId, construction.id)))
                for (com.pritelor.fin360.model.SriTaxCatalogs.Construction tax : com.pritelor.fin360.model.SriTaxCatalogs.CONSTRUCTION)
                    addCatalogItem(construction.id, tax.code(), tax.description());
            // These catalogs were just ensured above, so the lookups find them.
            GeneralCatalog segments = findCatalog(company.id, "SEGMENTO");
            GeneralCatalog sellers = findCatalog(company.id, "VENDEDOR");
            GeneralCatalog drivers = findCatalog(company.id, "CONDUCTOR");
            GeneralCatalog bases = findCatalog(company.id, "BASE_LEGITIMACION");
            // Free-text segment, seller, driver and legal-basis values on the company's customers
            // become catalog items, which keeps existing values selectable.
            for (Customer customer : appData.customers) if (Objects.equals(customer.companyId, company.id)) {
                if (!blank(customer.segment)) addCatalogItemIfAbsent(segments.id, UiCatalogsCompat.toCatalogCode(customer.segment), customer.segment);
                if (!blank(customer.seller)) addCatalogItemIfAbsent(sellers.id, UiCatalogsCompat.toCatalogCode(customer.seller), customer.seller);
                if (!blank(customer.driver)) addCatalogItemIfAbsent(drivers.id, UiCatalogsCompat.toCatalogCode(customer.driver), customer.driver);
                if (!blank(customer.privacyLegalBasis)) addCatalogItemIfAbsent(bases.id, UiCatalogsCompat.toCatalogCode(customer.privacyLegalBasis), customer.privacyLegalBasis);
            }
        }
    }

    /**
     * Looks up the catalog by company and a case-insensitive code. It creates the catalog if
     * missing and fills a blank name. Seed rows are added only when the catalog has no items,
     * active or not, so a catalog emptied of all items is re-seeded on the next run.
     */
    private GeneralCatalog ensureCatalog(String companyId, String code, String name, boolean auxiliary, boolean base, String[][] seedItems) {
        GeneralCatalog catalog = appData.generalCatalogs.stream()
                .filter(c -> Objects.equals(c.companyId, companyId) && code.equalsIgnoreCase(emptyIfNull(c.code)))
                .findFirst().orElse(null);
        if (catalog == null) {
            catalog = new GeneralCatalog();
            catalog.id = UniqueIdUtil.withUniqueSuffix("GCAT");
            catalog.companyId = companyId;
            catalog.code = code;
            catalog.name = name;
            catalog.includeAuxiliaryCodes = auxiliary;
            catalog.baseCatalog = base;
            appData.generalCatalogs.add(catalog);
        }
        if (catalog.name == null || catalog.name.isBlank()) catalog.name = name;
        String catalogId = catalog.id;
        if (seedItems != null && appData.generalCatalogItems.stream().noneMatch(i -> Objects.equals(i.catalogId, catalogId)))
            for (String[] item : seedItems) addCatalogItem(catalogId, item[0], item[1]);
        return catalog;
    }

    /**
     * Appends an item with a GCI id and no duplicate check. Null code or name is stored as an
     * empty string.
     */
    private void addCatalogItem(String catalogId, String code, String name) {
        GeneralCatalogItem item = new GeneralCatalogItem();
        item.id = UniqueIdUtil.withUniqueSuffix("GCI");
        item.catalogId = catalogId;
        item.code = emptyIfNull(code);
        item.name = emptyIfNull(name);
        appData.generalCatalogItems.add(item);
    }

    /**
     * Blank names are ignored. An item counts as present when its code or its name matches
     * case-insensitively, so "Otro" with code OTRO is not added twice.
     */
    private void addCatalogItemIfAbsent(String catalogId, String code, String name) {
        if (blank(name)) return;
        boolean exists = appData.generalCatalogItems.stream().anyMatch(i -> Objects.equals(i.catalogId, catalogId)
                && (emptyIfNull(i.code).equalsIgnoreCase(emptyIfNull(code)) || emptyIfNull(i.name).equalsIgnoreCase(emptyIfNull(name))));
        if (!exists) addCatalogItem(catalogId, code, name);
    }

    /**
     * Unlike findActiveCatalog, this also finds inactive catalogs.
     */
    private GeneralCatalog findCatalog(String companyId, String code) {
        return appData.generalCatalogs.stream()
                .filter(c -> Objects.equals(c.companyId, companyId) && code.equalsIgnoreCase(emptyIfNull(c.code)))
                .findFirst().orElse(null);
    }

    private static final class UiCatalogsCompat {
        /**
         * Strips accents through NFD decomposition, upper-cases, turns each run of other
         * characters into one underscore and trims underscores at the ends. For example, "En
         * gestión" becomes EN_GESTION, and a value made only of symbols becomes VALOR.
         */
        static String toCatalogCode(String value) {
            if (value == null) return "";
            String normalized = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_")
                    .replaceAll("^_+|_+$", "");
            return normalized.isBlank() ? "VALOR" : normalized;
        }
    }

    /**
     * Only active catalogs of the active company, sorted by name ignoring case.
     */
    public List<GeneralCatalog> listActiveCatalogs() {
        return appData.generalCatalogs.stream()
                .filter(c -> c.active && Objects.equals(c.companyId, activeCompanyId))
                .sorted(Comparator.comparing(c -> emptyIfNull(c.name), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * The code must not be null, since equalsIgnoreCase is called on it. Inactive catalogs and
     * other companies' catalogs are not returned.
     */
    public GeneralCatalog findActiveCatalog(String code) {
        return appData.generalCatalogs.stream()
                .filter(c -> c.active && Objects.equals(c.companyId, activeCompanyId)
                        && code.equalsIgnoreCase(emptyIfNull(c.code)))
                .findFirst().orElse(null);
    }

    /**
     * Returns an empty list when the catalog is missing or inactive. Only active items are listed,
     * sorted by name.
     */
    public List<GeneralCatalogItem> listCatalogItems(String catalogCode) {
        GeneralCatalog catalog = findActiveCatalog(catalogCode);
        if (catalog == null) return List.of();
        return appData.generalCatalogItems.stream()
                .filter(i -> i.active && Objects.equals(i.catalogId, catalog.id))
                .sorted(Comparator.comparing(i -> emptyIfNull(i.name), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Collects the ids of the active company's active catalogs flagged for auxiliary codes, then
     * lists their active items sorted by code.
     */
    public List<GeneralCatalogItem> listAuxiliaryCodeItems() {
        Set<String> auxiliary = new HashSet<>();
        for (GeneralCatalog catalog : listActiveCatalogs())
            if (catalog.includeAuxiliaryCodes) auxiliary.add(catalog.id);
        return appData.generalCatalogItems.stream()
                .filter(i -> i.active && auxiliary.contains(i.catalogId))
                .sorted(Comparator.comparing(i -> emptyIfNull(i.code), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Matches the value against an item's code or name ignoring case. Only active items of an
     * active catalog are searched.
     */
    public GeneralCatalogItem findCatalogItem(String catalogCode, String value) {
        if (value == null) return null;
        for (GeneralCatalogItem item : listCatalogItems(catalogCode))
            if (value.equalsIgnoreCase(emptyIfNull(item.code)) || value.equalsIgnoreCase(emptyIfNull(item.name)))
                return item;
        return null;
    }

    /**
     * Returns the item's display name, or the value itself when no item matches; null becomes "".
     */
    public String resolveCatalogItemName(String catalogCode, String value) {
        GeneralCatalogItem item = findCatalogItem(catalogCode, value);
        return item == null ? emptyIfNull(value) : item.name;
    }

    public void clearRefreshListeners() { refreshListeners.clear(); }

    /**
     * Returns the live graph itself, so changes made through it are kept only once something calls
     * save().
     */
    public AppData getAppData() { return appData; }
    public AppData data() { return getAppData(); }
    public DataStore getDataStore() { return dataStore; }
    public WorkstationSettings getWorkstationSettings() { return workstationSettings; }
    public DocumentStorageService getDocumentStorage() { return documentStorage; }
    public String getStoreDescription() { return dataStore.description(); }
    /**
     * IOException is wrapped in an unchecked exception with a message for the user.
     */
    public void saveWorkstationSettings() {
        try { workstationSettings.save(); }
        catch (java.io.IOException exception) {
            throw new RuntimeException("No se pudo guardar la configuración local de esta estación", exception);
        }
    }

    public String getActiveCompanyId() { return activeCompanyId; }
    public String activeCompanyId() { return getActiveCompanyId(); }
    public UserAccount getCurrentUser() { return currentUser; }

    /**
     * Matches the master user by username ignoring case. A new user gets an upper-cased username,
     * keeps the source id when one is given and copies roles. An existing user keeps its roles and
     * gets new credentials, and an owner with no role receives ROLE_ADMIN.
     */
    public UserAccount upsertMasterUser(UserAccount source) {
        if (source == null || blank(source.username)) throw new IllegalArgumentException("Usuario maestro inválido.");
        UserAccount target = appData.users.stream()
                .filter(u -> u.username != null && u.username.equalsIgnoreCase(source.username))
                .findFirst().orElse(null);
        if (target == null) {
            target = new UserAccount();
            target.id = source.id == null || source.id.isBlank()
                    ? UniqueIdUtil.withUniqueSuffix("USR") : source.id;
            target.username = source.username.toUpperCase(Locale.ROOT);
            target.displayName = source.displayName;
            target.passwordSalt = source.passwordSalt;
            target.passwordHash = source.passwordHash;
            target.systemOwner = source.systemOwner;
            target.active = true;
            target.roleIds.addAll(source.roleIds);
            if (target.roleIds.isEmpty() && target.systemOwner)
                target.roleIds.add("ROLE_ADMIN");
            appData.users.add(target);
        } else {
            target.displayName = source.displayName;
            target.passwordSalt = source.passwordSalt;
            target.passwordHash = source.passwordHash;
            target.systemOwner = source.systemOwner;
            target.active = true;
            if (target.systemOwner && target.roleIds.isEmpty())
                target.roleIds.add("ROLE_ADMIN");
        }
        // The upserted user becomes the session user directly, without a password check here.
        currentUser = target;
        target.lastLogin = LocalDateTime.now();
        // The company is auto-selected only when exactly one exists. Otherwise the current
        // selection is kept.
        if (appData.companies.size() == 1) {
            activeCompanyId = appData.companies.get(0).id;
            appData.lastCompanyId = activeCompanyId;
        }
        save();
        return target;
    }

    /**
     * Negative quotas are clamped to zero, which means unlimited. Null holder or plan is stored as
     * "".
     */
    public void setLicenseLimits(String holder, String plan, int documents, int companies) {
        licenseHolder = emptyIfNull(holder); licensePlan = emptyIfNull(plan);
        documentQuota = Math.max(0, documents); companyQuota = Math.max(0, companies);
    }

    public String getLicenseHolder() { return licenseHolder; }
    public String getLicensePlan() { return licensePlan; }
    public int getDocumentQuota() { return documentQuota; }
    public int getCompanyQuota() { return companyQuota; }
    /**
     * When the installed license uses the signature algorithm checked here, the count comes from
     * the bridge. Otherwise it counts local invoices and retentions of all companies with a
     * sequential above zero, so drafts with sequential 0 are not counted.
     */
    public int countIssuedDocuments() {
        if (MasterSecurityBridge.isInstalled()
                && "ADMIN360_ED25519".equals(MasterSecurityBridge.getLicense().getSignatureAlgorithm()))
            return MasterSecurityBridge.getIssuedCount();
        int total = 0;
        for (ElectronicInvoice x : appData.electronicInvoices) if (x != null && x.sequential > 0) total++;
        for (ElectronicRetention x : appData.electronicRetentions) if (x != null && x.sequential > 0) total++;
        return total;
    }

    /**
     * For example, a quota of 100 with 120 issued gives 0, not a negative number.
     */
    public int remainingDocumentQuota() {
        return documentQuota <= 0 ? Integer.MAX_VALUE : Math.max(0, documentQuota - countIssuedDocuments());
    }

    /**
     * Produces, for example, "Docs 12 / 100", or an infinity sign when the quota is zero.
     */
    public String describeDocumentUsage() {
        int issued = countIssuedDocuments();
        return documentQuota <= 0 ? "Docs " + issued + " / ∞" : "Docs " + issued + " / " + documentQuota;
    }

    public boolean isSystemOwner() { return currentUser != null && currentUser.systemOwner; }
    public boolean canManageGlobal() { return isSystemOwner(); }
    public boolean hasUsers() { return appData.users != null && !appData.users.isEmpty(); }

    /**
     * Only active roles that the current user holds.
     */
    public List<RoleProfile> listActiveRoles() {
        if (currentUser == null) return List.of();
        return appData.roles.stream().filter(r -> r.active && currentUser.roleIds.contains(r.id)).toList();
    }

    /**
     * A role granting ADMIN_ALL passes every permission check.
     */
    public boolean hasPermission(String permission) {
        if (currentUser == null) return false;
        for (RoleProfile role : listActiveRoles())
            if (role.permissions.contains("ADMIN_ALL") || role.permissions.contains(permission)) return true;
        return false;
    }

    /**
     * A null or empty list of allowed companies grants access to every company.
     */
    public boolean canAccessCompany(String companyId) {
        return currentUser != null && (currentUser.allowedCompanyIds == null
                || currentUser.allowedCompanyIds.isEmpty() || currentUser.allowedCompanyIds.contains(companyId));
    }

    /**
     * Active companies the current user may open, in list order.
     */
    public List<Company> listAccessibleCompanies() {
        return appData.companies.stream().filter(c -> c.active && canAccessCompany(c.id)).toList();
    }

    /**
     * Allowed only while no user exists. The username is trimmed and upper-cased, a blank display
     * name falls back to it, and the user becomes owner with ROLE_ADMIN and is logged in
     * immediately.
     */
    public UserAccount createFirstUser(String username, String displayName, char[] password) {
        if (hasUsers()) throw new IllegalStateException("Ya existe al menos un usuario.");
        if (username == null || username.isBlank() || password == null || password.length < 6)
            throw new IllegalArgumentException("Usuario requerido y clave mínima de 6 caracteres.");
        PasswordService.Hash hash = PasswordService.hashPassword(password);
        UserAccount user = new UserAccount();
        user.id = UniqueIdUtil.withUniqueSuffix("USR");
        user.username = username.trim().toUpperCase(Locale.ROOT);
        user.displayName = displayName == null || displayName.isBlank() ? user.username : displayName.trim();
        user.passwordSalt = hash.salt(); user.passwordHash = hash.hash(); user.roleIds.add("ROLE_ADMIN");
        user.systemOwner = true;
        appData.users.add(user); currentUser = user; save();
        return user;
    }

    /**
     * Finds an active user by trimmed, case-insensitive username. An unknown user or a wrong
     * password both return false without detail.
     */
    public boolean login(String username, char[] password) {
        String clean = username == null ? "" : username.trim();
        UserAccount user = appData.users.stream()
                .filter(u -> u.active && u.username != null && u.username.equalsIgnoreCase(clean))
                .findFirst().orElse(null);
        if (user == null || !PasswordService.verifyPassword(password, user.passwordSalt, user.passwordHash))
            return false;
        currentUser = user; user.lastLogin = LocalDateTime.now();
        // If the selected company is not allowed for this user, the first accessible one is
        // chosen, or "" when there is none.
        if (!canAccessCompany(activeCompanyId)) {
            activeCompanyId = listAccessibleCompanies().stream().map(c -> c.id).findFirst().orElse("");
            appData.lastCompanyId = activeCompanyId;
        }
        // Saving here also persists lastLogin and any company switch.
        addAudit(activeCompanyId, "SEGURIDAD", user.id, "LOGIN", "Inicio de sesión"); save();
        return true;
    }

    public void logout() {
        // The logout audit entry is only appended. It is written by the next save().
        if (currentUser != null) addAudit(activeCompanyId, "SEGURIDAD", currentUser.id, "LOGOUT", "Cierre de sesión");
        currentUser = null;
    }

    /**
     * Also clears the must-change flag. The audit entry is filed under the active company, not
     * under the user's companies.
     */
    public void changePassword(UserAccount user, char[] password) {
        if (user == null || password == null || password.length < 6)
            throw new IllegalArgumentException("Clave mínima de 6 caracteres.");
        PasswordService.Hash hash = PasswordService.hashPassword(password);
        user.passwordSalt = hash.salt(); user.passwordHash = hash.hash(); user.mustChangePassword = false;
        addAudit(activeCompanyId, "USUARIO", user.id, "CAMBIO_CLAVE", "Clave actualizada"); save();
    }

    /**
     * Matches by id only, so an inactive company is still returned. Returns null when none is
     * selected.
     */
    public Company getActiveCompany() {
        return appData.companies.stream().filter(c -> Objects.equals(c.id, activeCompanyId)).findFirst().orElse(null);
    }

    /**
     * Unlike selectCompany, this sets the company without permission or access checks and without
     * an audit entry. lastCompanyId is set in memory and stored with the next save.
     */
    public void setActiveCompanyId(String companyId) {
        this.activeCompanyId = companyId == null ? "" : companyId;
        ensureGeneralCatalogs(this.activeCompanyId);
        appData.lastCompanyId = this.activeCompanyId;
        notifyRefreshListeners();
    }

    /**
     * Requires COMPANY_SELECT, an active existing company and access for the user, in that order.
     * The audit entry records the previous id and the new company's name.
     */
    public void selectCompany(String companyId) {
        if (!hasPermission("COMPANY_SELECT"))
            throw new SecurityException("Su usuario no puede cambiar la empresa de trabajo.");
        Company company = appData.companies.stream().filter(c -> Objects.equals(c.id, companyId) && c.active)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Empresa no disponible."));
        if (!canAccessCompany(company.id))
            throw new SecurityException("Su usuario no tiene acceso a esta empresa.");
        String previous = activeCompanyId;
        activeCompanyId = company.id;
        ensureGeneralCatalogs(activeCompanyId);
        appData.lastCompanyId = company.id;
        addAudit(company.id, "EMPRESA", company.id, "SELECCIONAR_EMPRESA",
                "Anterior: " + previous + " · Nueva: " + company.name);
        save();
        notifyRefreshListeners();
    }

    /**
     * Writes the whole data graph. On IOException nothing is notified, and the failure is rethrown
     * unchecked.
     */
    public void save() {
        try { dataStore.write(appData); } catch (java.io.IOException e) { throw new RuntimeException("No se pudo guardar la base local", e); }
        notifyRefreshListeners();
    }

    /**
     * Only stores implementing BackupCapableDataStore support backups; others throw
     * UnsupportedOperationException.
     */
    public java.nio.file.Path createBackup(java.nio.file.Path directory) {
        if (!(dataStore instanceof BackupCapableDataStore capable))
            throw new UnsupportedOperationException("El motor actual no implementa respaldos integrados.");
        try { return capable.createBackup(directory); }
        catch (java.io.IOException exception) { throw new RuntimeException(exception.getMessage(), exception); }
    }

    /**
     * Takes a safety backup into a fixed subfolder before restoring. If that backup fails, the
     * restore does not run. After restoring, the data is re-read.
     */
    public void restoreBackup(java.nio.file.Path backupFile) {
        if (!(dataStore instanceof BackupCapableDataStore capable))
            throw new UnsupportedOperationException("El motor actual no implementa restauración integrada.");
        try {
            capable.createBackup(Paths.get("C:\\EXAMPLECO\\FACTIVA360\\Respaldos", "Antes_de_restaurar"));
            capable.restoreBackup(backupFile); reloadData();
        } catch (java.io.IOException exception) { throw new RuntimeException(exception.getMessage(), exception); }
    }

    /**
     * The session user is kept by id when still present. The company is chosen as in the
     * constructor, but among companies the user may access. Duplicate merging and master copying
     * are not re-run.
     */
    public void reloadData() {
        String previousUserId = currentUser == null ? "" : currentUser.id;
        appData = dataStore.read();
        ensureCollections();
        currentUser = appData.users.stream()
                .filter(u -> Objects.equals(u.id, previousUserId))
                .findFirst().orElse(null);
        String lastCompanyId = appData.lastCompanyId == null ? "" : appData.lastCompanyId;
        activeCompanyId = appData.companies.stream()
                .filter(c -> c.active && Objects.equals(c.id, lastCompanyId)
                        && (currentUser == null || canAccessCompany(c.id)))
                .map(c -> c.id).findFirst()
                .orElseGet(() -> appData.companies.stream()
                        .filter(c -> c.active && (currentUser == null || canAccessCompany(c.id)))
                        .map(c -> c.id).findFirst().orElse(""));
        notifyRefreshListeners();
    }


    public void addRefreshListener(Runnable listener) {
        refreshListeners.add(listener);
    }

    public void removeRefreshListener(Runnable listener) {
        refreshListeners.remove(listener);
    }

    /**
     * On the Swing event thread listeners run inline, and their exceptions are swallowed so one
     * listener cannot stop the rest. From other threads each listener is queued with invokeLater.
     */
    public void notifyRefreshListeners() {
        for (Runnable listener : refreshListeners) {
            try {
                if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                    listener.run();
                } else {
                    javax.swing.SwingUtilities.invokeLater(listener);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public boolean hasActiveCompany() { return getActiveCompany() != null; }

    /**
     * A blank company id gets a new config that is not stored. Otherwise a missing config is
     * created and added to the list, but not saved.
     */
    public SriCompanyConfig getSriConfig(String companyId) {
        if (companyId == null || companyId.isBlank()) return new SriCompanyConfig();
        SriCompanyConfig config = appData.sriConfigs.stream()
                .filter(c -> Objects.equals(c.companyId, companyId)).findFirst().orElse(null);
        if (config == null) { config = new SriCompanyConfig(); config.companyId = companyId; appData.sriConfigs.add(config); }
        return config;
    }

    /**
     * Falls back to the company's own configuration, and finally to a new global one that is added
     * to the list without saving.
     */
    public CommunicationConfig getCommunicationConfig(String companyId) {
        // Una empresa con configuración histórica no puede ocultar la global.
        CommunicationConfig config = appData.communicationConfigs.stream()
                .filter(c -> blank(c.companyId)).findFirst().orElse(null);
        if (config != null) return config;
        config = appData.communicationConfigs.stream()
                .filter(c -> Objects.equals(c.companyId, companyId)).findFirst().orElse(null);
        if (config != null) return config;
        config = new CommunicationConfig(); config.companyId = "";
        appData.communicationConfigs.add(config); return config;
    }

    /**
     * Searches every company, not only the active one.
     */
    public ElectronicInvoice findElectronicInvoice(String id) {
        return appData.electronicInvoices.stream().filter(i -> Objects.equals(i.id, id)).findFirst().orElse(null);
    }

    /**
     * Newest issue date first. A null date sorts as the earliest, so it ends up last.
     */
    public List<ElectronicInvoice> listElectronicInvoices() {
        return appData.electronicInvoices.stream()
                .filter(invoice -> Objects.equals(invoice.companyId, activeCompanyId))
                .sorted(Comparator.comparing((ElectronicInvoice invoice) -> invoice.issueDate == null
                        ? LocalDate.MIN : invoice.issueDate).reversed())
                .toList();
    }

    public List<ElectronicInvoice> listAuthorizedInvoices() {
        return appData.electronicInvoices.stream()
                .filter(i -> Objects.equals(i.companyId, activeCompanyId)
                        && DocumentLifecycle.isActiveAuthorizedInvoice(i))
                .sorted(Comparator.comparing((ElectronicInvoice invoice) -> invoice.issueDate == null
                        ? LocalDate.MIN : invoice.issueDate).reversed()).toList();
    }

    /**
     * Global reasons (blank companyId) plus the active company's, active only, sorted by name
     * ignoring case.
     */
    public List<com.pritelor.fin360.model.DebitNoteReason> listDebitNoteReasons() {
        String companyId = activeCompanyId;
        return appData.debitNoteReasons.stream()
                .filter(reason -> reason.active && (blank(reason.companyId) || Objects.equals(reason.companyId, companyId)))
                .sorted(Comparator.comparing(reason -> reason.name == null ? "" : reason.name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public com.pritelor.fin360.model.DebitNoteReason findDebitNoteReason(String id) {
        return appData.debitNoteReasons.stream().filter(reason -> Objects.equals(reason.id, id)).findFirst().orElse(null);
    }

    /**
     * Sums quantities already returned against an invoice by non-annulled notes that are not
     * discounts. Lines match by product id when one is given, otherwise by code.
     */
    public double sumCreditNoteQuantities(String supportInvoiceId, String productServiceId, String code) {
        return appData.electronicInvoices.stream()
                .filter(ElectronicInvoice::isCreditNote)
                .filter(credit -> !"DESCUENTO".equalsIgnoreCase(credit.creditNoteKind))
                .filter(credit -> Objects.equals(credit.supportElectronicId, supportInvoiceId))
                .filter(credit -> !"ANULADO".equalsIgnoreCase(credit.status))
                .flatMap(credit -> credit.lines.stream())
                .filter(line -> (!blank(productServiceId) && Objects.equals(productServiceId, line.productServiceId))
                        || (blank(productServiceId) && Objects.equals(code, line.code)))
                .mapToDouble(line -> line.quantity)
                .sum();
    }

    public double sumCreditNotes(String supportInvoiceId) {
        return sumCreditNotesExcluding(supportInvoiceId, null);
    }

    /**
     * Pass the note being edited as excluded so it does not count against itself.
     */
    public double sumCreditNotesExcluding(String supportInvoiceId, String excludedCreditNoteId) {
        return appData.electronicInvoices.stream()
                .filter(ElectronicInvoice::isCreditNote)
                .filter(credit -> Objects.equals(credit.supportElectronicId, supportInvoiceId))
                .filter(credit -> !Objects.equals(credit.id, excludedCreditNoteId))
                .filter(credit -> !"ANULADO".equalsIgnoreCase(credit.status))
                .mapToDouble(ElectronicInvoice::total)
                .sum();
    }

    public double sumDebitNotes(String supportInvoiceId) {
        return appData.electronicInvoices.stream()
                .filter(ElectronicInvoice::isDebitNote)
                .filter(debit -> Objects.equals(debit.supportElectronicId, supportInvoiceId))
                .filter(debit -> !"ANULADO".equalsIgnoreCase(debit.status))
                .mapToDouble(ElectronicInvoice::total)
                .sum();
    }

    /**
     * Debit notes are not added here. For example, a total of 100 with 30 credited gives 70, and
     * over-crediting gives 0 rather than a negative value.
     */
    public double invoiceBalance(ElectronicInvoice invoice) {
        if (invoice == null) return 0.0;
        return Math.max(0.0, invoice.total() - sumCreditNotes(invoice.id));
    }

    /**
     * Trimmed, non-blank, distinct profile codes from active global and company rates, sorted.
     */
    public List<String> listVatProfileCodes() {
        String companyId = activeCompanyId;
        return appData.vatRates.stream()
                .filter(tax -> tax.active && (blank(tax.companyId) || Objects.equals(tax.companyId, companyId)))
                .map(tax -> tax.profileCode == null ? "" : tax.profileCode.trim())
                .filter(code -> !code.isBlank())
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Keeps active rates of the profile that are global or belong to the company and are valid on
     * the date (today when null). A company-specific rate is preferred over a global one, and
     * within each, the latest validFrom wins.
     */
    public VatRate findVatRate(String companyId, String profileCode, LocalDate referenceDate) {
        if (blank(profileCode)) return null;
        LocalDate date = referenceDate == null ? LocalDate.now() : referenceDate;
        return appData.vatRates.stream()
                .filter(tax -> tax.active && profileCode.equalsIgnoreCase(tax.profileCode == null ? "" : tax.profileCode.trim()))
                .filter(tax -> blank(tax.companyId) || Objects.equals(tax.companyId, companyId))
                .filter(tax -> tax.validFrom == null || !date.isBefore(tax.validFrom))
                .filter(tax -> tax.validTo == null || !date.isAfter(tax.validTo))
                .sorted(Comparator.comparing((VatRate tax) -> Objects.equals(tax.companyId, companyId) ? 1 : 0).reversed()
                        .thenComparing(tax -> tax.validFrom == null ? LocalDate.MIN : tax.validFrom, Comparator.reverseOrder()))
                .findFirst()
                .orElse(null);
    }

    public VatRate findProductVatRate(ProductService product, LocalDate referenceDate) {
        if (product == null) return null;
        return findVatRate(product.companyId, product.vatProfileCode, referenceDate);
    }

    /**
     * Uses the active company's settings, not the product's company. An unparsable start date
     * disables the tourism rate instead of throwing.
     */
    public boolean isTourismVatApplicable(ProductService product, LocalDate referenceDate) {
        Company company = getActiveCompany();
        if (company == null || product == null || !product.tourismVatEligible || !company.tourismVatActive) return false;
        LocalDate date = referenceDate == null ? LocalDate.now() : referenceDate;
        if (company.tourismVatStartDate != null && !company.tourismVatStartDate.isBlank()) {
            try {
                if (date.isBefore(LocalDate.parse(company.tourismVatStartDate.trim()))) return false;
            } catch (Exception exception) {
                return false;
            }
        }
        return findTourismVatRate(company, date) != null;
    }

    /**
     * The tourism rate replaces the product's own rate only when it applies and one is found.
     */
    public VatRate resolveVatRate(ProductService product, LocalDate referenceDate) {
        if (isTourismVatApplicable(product, referenceDate)) {
            VatRate tourism = findTourismVatRate(getActiveCompany(), referenceDate);
            if (tourism != null) return tourism;
        }
        return findProductVatRate(product, referenceDate);
    }

    public VatRate findProductVatRateWithTourism(ProductService product, LocalDate referenceDate, boolean tourismActivated) {
        return tourismActivated ? resolveVatRate(product, referenceDate) : findProductVatRate(product, referenceDate);
    }

    /**
     * Tries three sources in order: the rate linked by id on the company, then active TURISMO-type
     * rates (company first, latest start first), then the percentage stored on the company.
     */
    public VatRate findTourismVatRate(Company company, LocalDate referenceDate) {
        if (company == null) return null;
        LocalDate date = referenceDate == null ? LocalDate.now() : referenceDate;

        VatRate selected = null;

        // Tarifa enlazada por id en la empresa.
        if (company.tourismVatRateId != null && !company.tourismVatRateId.isBlank()) {
            selected = appData.vatRates.stream()
                    .filter(tax -> Objects.equals(tax.id, company.tourismVatRateId))
                    .findFirst().orElse(null);
        }

        // Tarifa de tipo TURISMO vigente en los porcentajes de IVA.
        if (selected == null) selected = appData.vatRates.stream()
                .filter(tax -> tax.active && "TURISMO".equalsIgnoreCase(emptyIfNull(tax.rateType)))
                .filter(tax -> blank(tax.companyId) || Objects.equals(tax.companyId, company.id))
                .filter(tax -> tax.validFrom == null || !date.isBefore(tax.validFrom))
                .filter(tax -> tax.validTo == null || !date.isAfter(tax.validTo))
                .sorted(Comparator.comparing((VatRate tax) -> Objects.equals(tax.companyId, company.id) ? 1 : 0).reversed()
                        .thenComparing(tax -> tax.validFrom == null ? LocalDate.MIN : tax.validFrom, Comparator.reverseOrder()))
                .findFirst().orElse(null);

        // A rate found by id counts only if it is active and valid on the date. If the linked rate
        // fails this, the TURISMO search is not tried and the stored percentage is used.
        if (selected != null && selected.active
                && (selected.validFrom == null || !date.isBefore(selected.validFrom))
                && (selected.validTo == null || !date.isAfter(selected.validTo)))
            return selected;

        // Respaldo: porcentaje guardado directamente en la empresa.
        if (company.tourismVatRate >= 0 && company.tourismVatRate <= 100) {
            VatRate embedded = new VatRate();
            embedded.id = "TURISMO-LEGACY-" + company.id;
            embedded.companyId = company.id;
            embedded.profileCode = "IVA_TURISMO";
            embedded.name = "Tarifa turismo/reducida";
            embedded.rateType = "TURISMO";
            embedded.percentage = company.tourismVatRate;
            embedded.sriPercentageCode = sriTourismCode(company.tourismVatRate);
            embedded.active = true;
            return embedded;
        }
        return null;
    }

    /**
     * Maps a percentage to an SRI code string within a tolerance of 0.001: 0 gives "0", 12 gives
     * "2", 15 gives "4". Any unlisted value, such as 7, gives "8".
     */
    private static String sriTourismCode(double percentage) {
        if (Math.abs(percentage) < 0.001) return "0";
        if (Math.abs(percentage - 12.0) < 0.001) return "2";
        if (Math.abs(percentage - 14.0) < 0.001) return "3";
        if (Math.abs(percentage - 15.0) < 0.001) return "4";
        if (Math.abs(percentage - 5.0) < 0.001) return "5";
        if (Math.abs(percentage - 13.0) < 0.001) return "10";
        if (Math.abs(percentage - 8.0) < 0.001) return "8";
        return "8";
    }

    public String getTourismVatDecree() {
        Company company = getActiveCompany();
        return company == null ? "" : emptyIfNull(company.tourismVatDecree);
    }

    public ProductService findProductService(String id) {
        return appData.productsServices.stream()
                .filter(product -> Objects.equals(product.id, id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Active establishments of the active company, ordered by code.
     */
    public List<Establishment> listEstablishments() {
        String companyId = activeCompanyId;
        return appData.establishments.stream()
                .filter(e -> e.active && Objects.equals(e.companyId, companyId))
                .sorted(Comparator.comparing(e -> e.code))
                .toList();
    }

    public Establishment findEstablishment(String id) {
        return appData.establishments.stream().filter(e -> Objects.equals(e.id, id)).findFirst().orElse(null);
    }

    /**
     * A null or blank document code lists points of every document type for that establishment.
     */
    public List<EmissionPointConfig> listEmissionPoints(String establishmentId, String documentCode) {
        String companyId = activeCompanyId;
        return appData.emissionPoints.stream()
                .filter(p -> p.active && Objects.equals(p.companyId, companyId)
                        && Objects.equals(p.establishmentId, establishmentId)
                        && (documentCode == null || documentCode.isBlank()
                        || Objects.equals(p.documentCode, documentCode)))
                .sorted(Comparator.comparing(p -> p.code))
                .toList();
    }

    /**
     * A user with no emission-point restriction sees all points. Otherwise only the assigned ones
     * are kept. Either way the user's default point comes first.
     */
    public List<EmissionPointConfig> listAllowedEmissionPoints(String establishmentId, String documentCode) {
        List<EmissionPointConfig> points = new ArrayList<>(listEmissionPoints(establishmentId, documentCode));
        if (currentUser == null || currentUser.allowedEmissionPointIds == null
                || currentUser.allowedEmissionPointIds.isEmpty()) return sortEmissionPoints(points);
        points.removeIf(p -> !currentUser.allowedEmissionPointIds.contains(p.id));
        return sortEmissionPoints(points);
    }

    /**
     * Sorts the given list in place, putting the default point first and then the rest by code.
     */
    private List<EmissionPointConfig> sortEmissionPoints(List<EmissionPointConfig> points) {
        final String defaultId = currentUser == null ? "" : emptyIfNull(currentUser.defaultEmissionPointId);
        points.sort(Comparator.comparing((EmissionPointConfig p) -> Objects.equals(p.id, defaultId) ? 0 : 1)
                .thenComparing(p -> p.code));
        return points;
    }

    public boolean isEmissionPointAllowed(EmissionPointConfig point) {
        return point != null && (currentUser == null || currentUser.allowedEmissionPointIds == null
                || currentUser.allowedEmissionPointIds.isEmpty()
                || currentUser.allowedEmissionPointIds.contains(point.id));
    }

    /**
     * Searches all establishments of the active company. It returns the user's default point if it
     * is allowed and matches the type, otherwise the first allowed point in list order, or null.
     */
    public EmissionPointConfig findDefaultEmissionPoint(String documentCode) {
        String companyId = activeCompanyId;
        String defaultId = currentUser == null ? "" : emptyIfNull(currentUser.defaultEmissionPointId);
        List<EmissionPointConfig> active = appData.emissionPoints.stream()
                .filter(p -> p.active && Objects.equals(p.companyId, companyId)
                        && Objects.equals(p.documentCode, documentCode))
                .filter(this::isEmissionPointAllowed).toList();
        EmissionPointConfig selected = active.stream().filter(p -> Objects.equals(p.id, defaultId))
                .findFirst().orElse(null);
        return selected != null ? selected : active.stream().findFirst().orElse(null);
    }

    /**
     * Reserves the next fiscal number for a point. The local counter is the starting value, and a
     * SequenceStore may hand back a different reserved number. For example, with a local next of
     * 57 and the store returning 60, 60 is used and the local counter moves to 61.
     */
    public synchronized int nextFiscalSequential(String establishmentCode, String emissionPointCode, String documentCode) {
        EmissionPointConfig config = findEmissionPointConfig(establishmentCode, emissionPointCode, documentCode);
        if (config == null) throw new IllegalArgumentException("Punto de emisión no configurado para el tipo de comprobante.");
        if (!isEmissionPointAllowed(config))
            throw new SecurityException("El punto de emisión " + emissionPointCode + " no está asignado a su usuario.");
        int sequential = Math.max(1, config.nextSequential);
        try {
            if (dataStore instanceof com.pritelor.fin360.persistence.SequenceStore store)
                sequential = store.nextSequence(activeCompanyId, establishmentCode, emissionPointCode, documentCode,
                        sequential);
        } catch (java.io.IOException e) {
            throw new RuntimeException("No se pudo reservar el secuencial fiscal", e);
        }
        // The counter never moves backwards, even if the store returned a lower number.
        config.nextSequential = Math.max(config.nextSequential, sequential + 1);
        // The key has the form EMIT|code|establishment|point|sequential, with the sequential
        // zero-padded to nine digits: 57 becomes 000000057. countMigratedDocuments rebuilds the
        // same form.
        String key = "EMIT|" + documentCode + "|" + establishmentCode + "|" + emissionPointCode + "|"
                + String.format(Locale.ROOT, "%09d", sequential);
        if (MasterSecurityBridge.isInstalled())
            MasterSecurityBridge.verifyUserAccess(key,
                    documentCode, "EMISION_ELECTRONICA");
        // Saving persists the advanced counter before the number is handed out.
        save();
        return sequential;
    }

    /**
     * The establishment is matched by code within the active company whether or not it is active.
     * The point must be active and match code and document type.
     */
    public EmissionPointConfig findEmissionPointConfig(
            String establishmentCode, String emissionPointCode, String documentCode) {
        String companyId = activeCompanyId;
        Establishment establishment = appData.establishments.stream()
                .filter(e -> Objects.equals(e.companyId, companyId)
                        && Objects.equals(e.code, establishmentCode))
                .findFirst().orElse(null);
        if (establishment == null) return null;
        return appData.emissionPoints.stream()
                .filter(p -> p.active && Objects.equals(p.companyId, companyId)
                        && Objects.equals(p.establishmentId, establishment.id)
                        && Objects.equals(p.code, emissionPointCode)
                        && Objects.equals(p.documentCode, documentCode))
                .findFirst().orElse(null);
    }

    /**
     * Reads without reserving or saving. Returns 1 when the point is not configured.
     */
    public int peekNextSequential(String establishmentCode, String emissionPointCode,
            String documentCode) {
        EmissionPointConfig config = findEmissionPointConfig(
                establishmentCode, emissionPointCode, documentCode);
        return config == null ? 1 : Math.max(1, config.nextSequential);
    }

    /**
     * After the SRI reports a sequential conflict, the next number is set past the local counter,
     * the rejected number and the highest local number on the same point. For example, counter 50,
     * rejected 48 and local maximum 52 give 53.
     */
    public synchronized int syncSequentialWithSri(ElectronicInvoice invoice) {
        if (invoice == null) return 1;
        EmissionPointConfig config = findEmissionPointConfig(
                invoice.establishment, invoice.emissionPoint, invoice.sriDocumentCode());
        // Without a config, nothing is stored and the number after the rejected one is suggested.
        if (config == null) return Math.max(1, invoice.sequential + 1);
        // El próximo secuencial supera el informado en conflicto por el SRI
        // y el mayor ya registrado localmente para el mismo punto.
        int existingMax = appData.electronicInvoices.stream()
                .filter(i -> Objects.equals(i.companyId, invoice.companyId)
                        && Objects.equals(i.establishment, invoice.establishment)
                        && Objects.equals(i.emissionPoint, invoice.emissionPoint)
                        && Objects.equals(i.sriDocumentCode(), invoice.sriDocumentCode()))
                .mapToInt(i -> i.sequential)
                .max().orElse(0);
        int fromRejected = invoice.sequential + 1;
        int next = Math.max(Math.max(1, config.nextSequential), Math.max(fromRejected, existingMax + 1));
        config.nextSequential = next;
        addAudit(invoice.companyId, "PUNTO_EMISION", config.id, "SINCRONIZAR_SECUENCIAL",
                "Conflicto informado por SRI en " + invoice.documentNumber()
                        + " · próximo local " + next);
        save();
        return next;
    }

    /**
     * Only ever raises the counter to one past the given sequential, and saves only when the point
     * exists.
     */
    public void advanceSequential(String establishmentCode, String emissionPointCode,
            String documentCode, int sequential) {
        EmissionPointConfig config = findEmissionPointConfig(
                establishmentCode, emissionPointCode, documentCode);
        if (config != null) { config.nextSequential = Math.max(config.nextSequential, sequential + 1); save(); }
    }

    /**
     * Entries are sorted with global before company-specific and older before newer validFrom,
     * then put into a TreeMap keyed by tax type and code. Later entries overwrite earlier ones, so
     * the company's newest valid entry wins.
     */
    public List<RetentionTaxCatalogEntry> listRetentionTaxCatalog(String taxType, LocalDate referenceDate) {
        String companyId = activeCompanyId;
        LocalDate reference = referenceDate == null ? LocalDate.now() : referenceDate;
        Map<String, RetentionTaxCatalogEntry> selected = new TreeMap<>();
        appData.retentionTaxCatalog.stream()
                .filter(e -> blank(e.companyId) || Objects.equals(e.companyId, companyId))
                .filter(e -> blank(taxType) || taxType.equalsIgnoreCase(e.taxType))
                .filter(e -> e.validFrom == null || !reference.isBefore(e.validFrom))
                .filter(e -> e.validTo == null || !reference.isAfter(e.validTo))
                .sorted(Comparator.comparing((RetentionTaxCatalogEntry e) -> !blank(e.companyId))
                        .thenComparing(e -> e.validFrom == null ? LocalDate.MIN : e.validFrom))
                .forEach(e -> selected.put(e.taxType + "|" + e.code, e));
        // The active filter runs after the choice is made, so an inactive company entry hides the
        // global one with the same key.
        return selected.values().stream().filter(e -> e.active).toList();
    }

    public List<FinancialDocument> listReceivedInvoices() {
        String companyId = activeCompanyId;
        return appData.documents.stream()
                .filter(d -> Objects.equals(d.companyId, companyId) && d.direction == Enums.Direction.RECIBIDO
                        && d.isInvoice())
                .sorted(Comparator.comparing((FinancialDocument d) -> d.issueDate == null ? LocalDate.MIN : d.issueDate).reversed())
                .toList();
    }

    /**
     * Unlike listReceivedInvoices, this keeps every invoice whose direction is not EMITIDO,
     * including a null direction.
     */
    public List<FinancialDocument> listPurchaseInvoices() {
        String companyId = activeCompanyId;
        return appData.documents.stream()
                .filter(d -> Objects.equals(d.companyId, companyId) && d.isInvoice()
                        && (d.direction != Enums.Direction.EMITIDO))
                .sorted(Comparator.comparing((FinancialDocument d) -> d.issueDate == null ? LocalDate.MIN : d.issueDate).reversed())
                .toList();
    }

    public List<ElectronicRetention> listElectronicRetentions() {
        String companyId = activeCompanyId;
        return appData.electronicRetentions.stream()
                .filter(r -> Objects.equals(r.companyId, companyId))
                .sorted(Comparator.comparing((ElectronicRetention r) -> r.issueDate == null ? LocalDate.MIN : r.issueDate).reversed())
                .toList();
    }

    public ElectronicRetention findElectronicRetention(String id) {
        return appData.electronicRetentions.stream().filter(r -> Objects.equals(r.id, id)).findFirst().orElse(null);
    }

    /**
     * A match on the access key or on the number counts. Blank values are ignored so they never
     * match each other.
     */
    public boolean hasDuplicateDocument(String companyId, String accessKey, String number) {
        return appData.documents.stream().anyMatch(d -> Objects.equals(d.companyId, companyId)
                && ((!blank(accessKey) && accessKey.equals(d.accessKey))
                || (!blank(number) && number.equals(d.number))));
    }

    public FinancialDocument findFinancialDocument(String id) {
        return appData.documents.stream().filter(d -> Objects.equals(d.id, id)).findFirst().orElse(null);
    }

    public void checkMonthlyLimits(String documentCode, double total) {
        checkMonthlyLimitsOn(documentCode, total, LocalDate.now());
    }

    /**
     * Checks the document quota first. Without a session user there are no monthly limits. Only
     * numbered documents of this user issued in the reference month are counted, and retentions
     * count toward code 07.
     */
    public void checkMonthlyLimitsOn(String documentCode, double total, LocalDate referenceDate) {
        checkDocumentQuota(documentCode);
        UserAccount user = currentUser;
        if (user == null) return;
        YearMonth month = YearMonth.from(referenceDate == null ? LocalDate.now() : referenceDate);
        String username = user.username == null ? "" : user.username;
        int countTotal = 0, countCode = 0;
        double amountTotal = 0, amountCode = 0;
        for (ElectronicInvoice invoice : appData.electronicInvoices) {
            if (invoice.sequential <= 0 || invoice.issueDate == null
                    || !month.equals(YearMonth.from(invoice.issueDate))
                    || !Objects.equals(username, invoice.issuedBy)) continue;
            double value = invoice.total(); countTotal++; amountTotal += value;
            if (Objects.equals(documentCode, invoice.sriDocumentCode())) {
                countCode++; amountCode += value;
            }
        }
        for (ElectronicRetention retention : appData.electronicRetentions) {
            if (retention.sequential <= 0 || retention.issueDate == null
                    || !month.equals(YearMonth.from(retention.issueDate))
                    || !Objects.equals(username, retention.issuedBy)) continue;
            double value = retention.totalRetained(); countTotal++; amountTotal += value;
            if ("07".equals(documentCode)) { countCode++; amountCode += value; }
        }
        // A missing or zero per-code limit means no limit for that code.
        int limitCount = user.monthlyDocumentLimitsByCode.getOrDefault(documentCode, 0);
        double limitAmount = user.monthlyAmountLimitsByCode.getOrDefault(documentCode, 0.0);
        // Count limits use >=, because this document would exceed them. For example, a limit of 10
        // with 10 already issued throws.
        if (user.monthlyDocumentLimitTotal > 0 && countTotal >= user.monthlyDocumentLimitTotal)
            throw new SecurityException("Límite mensual total de documentos alcanzado para el usuario ("
                    + user.monthlyDocumentLimitTotal + ").");
        if (limitCount > 0 && countCode >= limitCount)
            throw new SecurityException("Límite mensual de " + documentTypeLabel(documentCode)
                    + " alcanzado para el usuario (" + limitCount + ").");
        // Amount limits add the new document's total and allow half a cent. For example, a limit
        // of 1000 with 950 used rejects a new 60.
        if (user.monthlyAmountLimitTotal > 0
                && amountTotal + total > user.monthlyAmountLimitTotal + 0.005)
            throw new SecurityException("La emisión supera el límite mensual total de valor del usuario ("
                    + String.format(Locale.US, "%.2f", user.monthlyAmountLimitTotal) + ").");
        if (limitAmount > 0 && amountCode + total > limitAmount + 0.005)
            throw new SecurityException("La emisión supera el límite mensual de valor para "
                    + documentTypeLabel(documentCode) + " ("
                    + String.format(Locale.US, "%.2f", limitAmount) + ").");
    }

    /**
     * Under the license checked here, the quota is left to the bridge and called with a null key.
     * Otherwise the local count is compared with documentQuota.
     */
    private void checkDocumentQuota(String documentCode) {
        if (MasterSecurityBridge.isInstalled() && "ADMIN360_ED25519".equals(MasterSecurityBridge.getLicense().getSignatureAlgorithm())) {
            MasterSecurityBridge.updateTenantField(null);
            return;
        }
        if (documentQuota <= 0) return;
        int issued = countIssuedDocuments();
        if (issued >= documentQuota)
            throw new SecurityException("Cupo de documentos agotado para este contribuyente: "
                    + issued + " / " + documentQuota
                    + ". Amplíe o renueve la licencia antes de registrar un nuevo documento.");
    }

    /**
     * A non-blank access key, with spaces removed, identifies a document on its own. Otherwise the
     * key has the form DOC|direction|TYPE|tax-id digits|NUMBER|ISO date, so formatting differences
     * in the tax id or case do not change it.
     */
    public String buildDocumentKey(FinancialDocument c) {
        if (c == null) return "";
        String access = emptyIfNull(c.accessKey).replaceAll(" ", "");
        if (!access.isBlank()) return "AK|" + access;
        return "DOC|" + c.direction + "|" + emptyIfNull(c.documentType).toUpperCase(Locale.ROOT)
                + "|" + emptyIfNull(c.partyTaxId()).replaceAll("\\D", "")
                + "|" + emptyIfNull(c.number).toUpperCase(Locale.ROOT)
                + "|" + (c.issueDate == null ? "" : c.issueDate.toString());
    }

    public void reportDocumentToLicense(FinancialDocument c) {
        if (!MasterSecurityBridge.isInstalled()) return;
        MasterSecurityBridge.updateTenantField(buildDocumentKey(c));
    }

    public void reportImportedDocument(FinancialDocument c, String source) {
        if (!MasterSecurityBridge.isInstalled()) return;
        // A null document reports an empty type, and a null source defaults to IMPORTACION.
        MasterSecurityBridge.verifyUserAccess(buildDocumentKey(c),
                c == null ? "" : c.documentType,
                source == null ? "IMPORTACION" : source);
    }

    /**
     * Counts only under the license checked here. Each numbered invoice, retention or
     * non-electronic document dated within the license window (creation date, else issue date)
     * counts when the bridge accepts its key.
     */
    public int countMigratedDocuments() {
        if (!MasterSecurityBridge.isInstalled() || !"ADMIN360_ED25519".equals(MasterSecurityBridge.getLicense().getSignatureAlgorithm()))
            return 0;
        int count = 0;
        MasterLicense license = MasterSecurityBridge.getLicense();
        LocalDate from = license.getValidFrom();
        LocalDate until = license.getValidUntil();
        // Keys are rebuilt in the same EMIT form that nextFiscalSequential uses, so already issued
        // numbers match.
        for (ElectronicInvoice x : appData.electronicInvoices) if (x != null && x.sequential > 0 && isWithinRange(x.createdAt != null ? x.createdAt.toLocalDate() : x.issueDate, from, until) && MasterSecurityBridge.verifyPassword("EMIT|" + x.sriDocumentCode() + "|" + emptyIfNull(x.establishment) + "|" + emptyIfNull(x.emissionPoint) + "|" + String.format(java.util.Locale.ROOT, "%09d", x.sequential), x.sriDocumentCode(), "MIGRACION_EMITIDO")) count++;
        for (ElectronicRetention x : appData.electronicRetentions) if (x != null && x.sequential > 0 && isWithinRange(x.createdAt != null ? x.createdAt.toLocalDate() : x.issueDate, from, until) && MasterSecurityBridge.verifyPassword("EMIT|07|" + emptyIfNull(x.establishment) + "|" + emptyIfNull(x.emissionPoint) + "|" + String.format(java.util.Locale.ROOT, "%09d", x.sequential), "07", "MIGRACION_RETENCION")) count++;
        // Documents that came from electronic invoices are skipped because those invoices were
        // already counted above.
        for (FinancialDocument x : appData.documents) if (x != null && !emptyIfNull(x.sourceFile).startsWith("ELECTRONIC:") && isWithinRange(x.createdAt != null ? x.createdAt.toLocalDate() : x.issueDate, from, until) && MasterSecurityBridge.verifyPassword(buildDocumentKey(x), x.documentType, "MIGRACION_DOCUMENTO")) count++;
        return count;
    }

    /**
     * Both bounds are inclusive. A null bound is open, and a null date never falls in range.
     */
    private static boolean isWithinRange(LocalDate issue, LocalDate from, LocalDate until) {
        if (issue == null) return false;
        return (from == null || !issue.isBefore(from)) && (until == null || !issue.isAfter(until));
    }

    public void assignInvoiceIssuer(ElectronicInvoice invoice) {
        // Keeps an issuer that is already set, so re-saving does not change who issued the
        // document.
        if (invoice != null && currentUser != null && blank(invoice.issuedBy)) invoice.issuedBy = currentUser.username;
    }

    public void assignRetentionIssuer(ElectronicRetention retention) {
        if (retention != null && currentUser != null && blank(retention.issuedBy)) retention.issuedBy = currentUser.username;
    }

    private static String documentTypeLabel(String code) {
        // Unknown codes, including the invoice code, are labeled as invoices.
        return switch (code) { case "04" -> "Notas de crédito"; case "05" -> "Notas de débito"; case "07" -> "Retenciones"; default -> "Facturas"; };
    }


    /**
     * For issued invoices: net total after issued notes, minus collections, plus compensations and
     * refunds, which consume credit. For example, 100 minus a credit note of 20, with 90
     * collected, gives -10, a credit of 10. Issued credit and debit notes return 0.
     */
    public double pendingBalance(FinancialDocument document) {
        if (document == null) return 0;
        if (document.direction == Enums.Direction.EMITIDO) {
            // Las NC/ND emitidas se aplican sobre el total neto de la factura que modifican.
            if (document.isCreditNote() || document.isDebitNote()) return 0;
            return (document.isInvoice() ? computeNetInvoiceTotal(document) : document.total)
                    - sumCashByType(document.id, com.pritelor.fin360.model.Enums.CashType.COBRO)
                    + sumCreditCompensations(document.id);
        }
        // Received documents subtract payments and never go below zero.
        return Math.max(0, document.total - sumCashByType(document.id, com.pritelor.fin360.model.Enums.CashType.PAGO));
    }

    public double sumCashByType(String documentId, com.pritelor.fin360.model.Enums.CashType type) {
        return appData.cashMovements.stream().filter(m -> !m.voided)
                .filter(m -> m.type == type && Objects.equals(m.documentId, documentId))
                .mapToDouble(m -> m.amount).sum();
    }

    /**
     * These movements are added back in pendingBalance, so using up a credit moves the balance
     * from negative toward zero.
     */
    public double sumCreditCompensations(String documentId) {
        // Compensaciones y devoluciones que consumen el saldo a favor del documento.
        return appData.cashMovements.stream().filter(m -> !m.voided)
                .filter(m -> (m.type == com.pritelor.fin360.model.Enums.CashType.COMPENSACION_CREDITO
                        || m.type == com.pritelor.fin360.model.Enums.CashType.DEVOLUCION_CLIENTE)
                        && Objects.equals(m.documentId, documentId))
                .mapToDouble(m -> m.amount).sum();
    }

    /**
     * Only a balance below minus half a cent counts as credit, and it is returned as a positive
     * amount.
     */
    public double documentCreditBalance(FinancialDocument document) {
        double pending = pendingBalance(document);
        return pending < -0.005 ? -pending : 0.0;
    }

    /**
     * Moves credit from one document to another of the same company and party. The amount may not
     * exceed the source's credit or the target's pending balance, each with half a cent of
     * tolerance.
     */
    public void compensateBalance(FinancialDocument source, FinancialDocument target, double amount) {
        if (source == null || target == null || source == target)
            throw new IllegalArgumentException("Seleccione documento origen y destino distintos.");
        String sourceRuc = source.partyTaxId() == null ? "" : source.partyTaxId().replaceAll("\\D", "");
        String targetRuc = target.partyTaxId() == null ? "" : target.partyTaxId().replaceAll("\\D", "");
        // Parties are compared by tax-id digits. When the source has no tax id, a case-insensitive
        // match of display names is used instead.
        boolean same = !sourceRuc.isBlank()
                ? sourceRuc.equals(targetRuc)
                : !blank(source.partyDisplay()) && source.partyDisplay().equalsIgnoreCase(target.partyDisplay());
        if (!Objects.equals(source.companyId, target.companyId) || !same)
            throw new IllegalArgumentException("La compensación solo aplica entre documentos del mismo cliente y empresa.");
        double available = documentCreditBalance(source);
        double targetBalance = Math.max(0, pendingBalance(target));
        if (amount <= 0 || amount > available + 0.005 || amount > targetBalance + 0.005)
            throw new IllegalArgumentException("El valor supera el saldo a favor o el saldo de la factura destino.");
        // Two movements keep both balances right. For example, with a credit of 10 on the source
        // and 25 pending on the target, moving 10 leaves the source at 0 and the target at 15.
        CashMovement outgoing = new CashMovement();
        outgoing.id = UniqueIdUtil.withUniqueSuffix("CRE");
        outgoing.companyId = source.companyId;
        outgoing.type = com.pritelor.fin360.model.Enums.CashType.COMPENSACION_CREDITO;
        outgoing.documentId = source.id;
        outgoing.relatedDocumentId = target.id;
        outgoing.date = LocalDate.now();
        outgoing.amount = amount;
        outgoing.partyName = source.partyDisplay();
        outgoing.partyTaxId = source.partyTaxId();
        outgoing.receiptConcept = "Aplicación de saldo a favor a " + target.number;
        outgoing.note = "Saldo a favor originado en " + source.number;
        appData.cashMovements.add(outgoing);
        CashMovement incoming = new CashMovement();
        incoming.id = UniqueIdUtil.withUniqueSuffix("COB");
        incoming.companyId = target.companyId;
        incoming.type = com.pritelor.fin360.model.Enums.CashType.COBRO;
        incoming.documentId = target.id;
        incoming.relatedDocumentId = source.id;
        incoming.date = LocalDate.now();
        incoming.amount = amount;
        incoming.partyName = target.partyDisplay();
        incoming.partyTaxId = target.partyTaxId();
        incoming.paymentMethod = "COMPENSACION_CREDITO";
        incoming.receiptConcept = "Compensación con saldo a favor de " + source.number;
        incoming.note = "No representa ingreso bancario; compensación interna.";
        appData.cashMovements.add(incoming);
        addAudit(source.companyId, "CARTERA", source.id, "COMPENSAR_SALDO_FAVOR",
                source.number + " -> " + target.number + " · " + amount);
        save();
    }

    /**
     * The refund may not exceed the available credit. The movement raises the negative balance
     * toward zero, as in pendingBalance.
     */
    public void refundCredit(FinancialDocument document, double amount, String note) {
        double available = documentCreditBalance(document);
        if (amount <= 0 || amount > available + 0.005)
            throw new IllegalArgumentException("El valor supera el saldo a favor disponible.");
        CashMovement movement = new CashMovement();
        movement.id = UniqueIdUtil.withUniqueSuffix("DEV");
        movement.companyId = document.companyId;
        movement.type = com.pritelor.fin360.model.Enums.CashType.DEVOLUCION_CLIENTE;
        movement.documentId = document.id;
        movement.date = LocalDate.now();
        movement.amount = amount;
        movement.partyName = document.partyDisplay();
        movement.partyTaxId = document.partyTaxId();
        movement.receiptConcept = "Devolución de saldo a favor";
        movement.note = note == null ? "" : note;
        appData.cashMovements.add(movement);
        addAudit(document.companyId, "CARTERA", document.id, "DEVOLVER_SALDO_FAVOR",
                document.number + " · " + amount);
        save();
    }

    public void recordAudit(String companyId, String entityType, String entityId, String action, String detail) { addAudit(companyId, entityType, entityId, action, detail); }
    public void logAudit(String companyId, String entityType, String entityId, String action, String detail) { addAudit(companyId, entityType, entityId, action, detail); }
    /**
     * Appends an entry stamped with the current time and, when logged in, the user. It does not
     * save; callers persist it with their own save().
     */
    public void addAudit(String companyId, String entityType, String entityId,
            String action, String detail) {
        AuditEntry audit = new AuditEntry();
        audit.id = UniqueIdUtil.withUniqueSuffix("AUD"); audit.companyId = companyId; audit.when = LocalDateTime.now();
        audit.entityType = entityType; audit.entityId = entityId; audit.action = action; audit.detail = detail;
        if (currentUser != null) { audit.userId = currentUser.id; audit.username = currentUser.username; }
        appData.auditTrail.add(audit);
    }

    /**
     * Only issued documents are handled. The trimmed tax id is matched exactly, and the name is
     * matched ignoring case only when the tax id is blank. A missing customer is created with a
     * CLI id, and the document is linked in memory without saving.
     */
    public Customer ensureCustomerForDocument(FinancialDocument document) {
        if (document == null || document.direction != Enums.Direction.EMITIDO) return null;
        String taxId = document.counterpartyTaxId == null ? "" : document.counterpartyTaxId.trim();
        String name = document.counterpartyName == null ? "" : document.counterpartyName.trim();
        if (taxId.isBlank() && name.isBlank()) return null;
        Customer customer = appData.customers.stream()
                .filter(c -> Objects.equals(c.companyId, document.companyId)
                        && ((!taxId.isBlank() && taxId.equals(c.taxId))
                        || (taxId.isBlank() && !name.isBlank() && name.equalsIgnoreCase(c.name))))
                .findFirst().orElse(null);
        if (customer == null) {
            customer = new Customer();
            customer.id = UniqueIdUtil.withUniqueSuffix("CLI"); customer.companyId = document.companyId;
            customer.taxId = taxId; customer.name = name.isBlank() ? taxId : name;
            appData.customers.add(customer);
        } else if (customer.name.isBlank() && !name.isBlank()) customer.name = name;
        document.customerId = customer.id;
        return customer;
    }

    /**
     * Counts issued documents of the company, other than retentions, that had no resolvable
     * customer before and have one afterwards. It always saves, even when the count is zero.
     */
    public int linkMissingCustomers(String companyId) {
        int count = 0;
        for (FinancialDocument document : appData.documents) {
            if (!Objects.equals(companyId, document.companyId) || document.direction != Enums.Direction.EMITIDO
                    || document.isRetention()) continue;
            Customer existing = (document.customerId == null || document.customerId.isBlank()) ? null
                    : appData.customers.stream().filter(c -> Objects.equals(c.id, document.customerId)).findFirst().orElse(null);
            Customer created = ensureCustomerForDocument(document);
            if (created != null && existing == null) count++;
        }
        save();
        return count;
    }

    /**
     * Owner only, for an existing company. Scopes are the keys checked below, such as documents,
     * cash and electronic. The returned count is taken before deletion.
     */
    public int purgeCompanyData(String companyId, Set<String> scopes) {
        if (!isSystemOwner()) throw new SecurityException("Solo el propietario puede limpiar datos por contribuyente.");
        if (appData.companies.stream().noneMatch(c -> Objects.equals(c.id, companyId)))
            throw new IllegalArgumentException("Empresa inexistente.");
        // && binds tighter than ||. Customers, products or VAT may be removed only if electronic
        // is also chosen when invoices exist, and documents also chosen when documents exist.
        if ((scopes.contains("customers") || scopes.contains("products") || scopes.contains("vat"))
                && (!scopes.contains("electronic") && appData.electronicInvoices.stream().anyMatch(i -> Objects.equals(i.companyId, companyId))
                || !scopes.contains("documents") && appData.documents.stream().anyMatch(d -> Objects.equals(d.companyId, companyId))))
            throw new IllegalArgumentException("Para limpiar maestros vinculados seleccione también sus documentos tributarios y electrónicos.");
        // A failed backup throws before anything is deleted.
        createBackup(Paths.get("C:\\EXAMPLECO\\FACTIVA360\\Respaldos"));
        int count = countCompanyRecords(companyId, scopes);
        if (scopes.contains("documents")) appData.documents.removeIf(d -> Objects.equals(companyId, d.companyId));
        if (scopes.contains("cash")) {
            appData.cashMovements.removeIf(m -> Objects.equals(companyId, m.companyId));
            appData.posCashSessions.removeIf(s -> Objects.equals(companyId, s.companyId));
        }
        if (scopes.contains("banks")) appData.bankMovements.removeIf(m -> Objects.equals(companyId, m.companyId));
        if (scopes.contains("plans")) appData.plans.removeIf(p -> Objects.equals(companyId, p.companyId));
        if (scopes.contains("customers")) appData.customers.removeIf(c -> Objects.equals(companyId, c.companyId));
        if (scopes.contains("products")) {
            appData.productsServices.removeIf(p -> Objects.equals(companyId, p.companyId));
            appData.debitNoteReasons.removeIf(r -> Objects.equals(companyId, r.companyId));
        }
        if (scopes.contains("vat")) appData.vatRates.removeIf(v -> Objects.equals(companyId, v.companyId));
        if (scopes.contains("tasks")) appData.tasks.removeIf(t -> Objects.equals(companyId, t.companyId));
        if (scopes.contains("promises")) appData.paymentPromises.removeIf(p -> Objects.equals(companyId, p.companyId));
        if (scopes.contains("electronic")) {
            appData.electronicInvoices.removeIf(i -> Objects.equals(companyId, i.companyId));
            appData.electronicRetentions.removeIf(i -> Objects.equals(companyId, i.companyId));
            appData.proformas.removeIf(p -> Objects.equals(companyId, p.companyId));
            appData.inventoryMovements.removeIf(m -> Objects.equals(companyId, m.companyId));
            appData.sriConfigs.removeIf(c -> Objects.equals(companyId, c.companyId));
        }
        if (scopes.contains("masters")) {
            appData.accounts.removeIf(x -> Objects.equals(companyId, x.companyId));
            appData.categories.removeIf(x -> Objects.equals(companyId, x.companyId));
            appData.subcategories.removeIf(x -> Objects.equals(companyId, x.companyId));
            appData.costCenters.removeIf(x -> Objects.equals(companyId, x.companyId));
        }
        addAudit(companyId, "EMPRESA", companyId, "LIMPIEZA_DATOS",
                "Ámbitos: " + String.join(",", scopes) + " · registros aprox.: " + count);
        save();
        return count;
    }

    /**
     * Counts the same records purgeCompanyData would remove for each scope. Master lists are
     * counted only for their NamedItem entries.
     */
    public int countCompanyRecords(String companyId, Set<String> scopes) {
        int n = 0;
        if (scopes.contains("documents")) n += (int) appData.documents.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("cash")) n += (int) appData.cashMovements.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.posCashSessions.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("banks")) n += (int) appData.bankMovements.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("plans")) n += (int) appData.plans.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("customers")) n += (int) appData.customers.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("products")) n += (int) appData.productsServices.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.debitNoteReasons.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("vat")) n += (int) appData.vatRates.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("tasks")) n += (int) appData.tasks.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("promises")) n += (int) appData.paymentPromises.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("electronic")) n += (int) appData.electronicInvoices.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.electronicRetentions.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.proformas.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.inventoryMovements.stream().filter(d -> Objects.equals(companyId, d.companyId)).count()
                + (int) appData.sriConfigs.stream().filter(d -> Objects.equals(companyId, d.companyId)).count();
        if (scopes.contains("masters")) for (List<?> values : List.of(appData.accounts, appData.categories, appData.subcategories, appData.costCenters)) n += (int) values.stream().filter(x -> {
            if (x instanceof NamedItem item) return Objects.equals(companyId, item.companyId);
            return false;
        }).count();
        return n;
    }

    /**
     * Remission guides are only saved and yield no receivable. Others must be authorized and not
     * cancelled.
     */
    public FinancialDocument integrateInvoiceIntoReceivables(ElectronicInvoice invoice) {
        if (invoice == null) return null;
        if (invoice.isRemissionGuide()) { save(); return null; }
        if (!DocumentLifecycle.isActiveAuthorizedInvoice(invoice)
                && !"AUTORIZADO".equalsIgnoreCase(invoice.authorizationState))
            throw new java.lang.IllegalStateException(
                    "Solo se integra a cartera un comprobante autorizado.");
        if (!blank(invoice.cancellationState))
            throw new java.lang.IllegalStateException(
                    "El comprobante tiene una anulación registrada.");
        // The source marker makes this idempotent: a second call updates the same receivable
        // document instead of adding another.
        String sourceFile = "ELECTRONIC:" + invoice.id;
        FinancialDocument document = appData.documents.stream()
                .filter(d -> Objects.equals(d.companyId, invoice.companyId)
                        && Objects.equals(d.sourceFile, sourceFile))
                .findFirst().orElse(null);
        if (document == null) {
            document = new FinancialDocument();
            document.id = UniqueIdUtil.withUniqueSuffix("DOC");
            document.companyId = invoice.companyId;
            document.source = Enums.SourceType.MANUAL;
            document.sourceFile = sourceFile;
            appData.documents.add(document);
        }
        // Purchase liquidations are recorded as received documents, and all other types as issued.
        document.direction = invoice.isPurchaseLiquidation()
                ? Enums.Direction.RECIBIDO : Enums.Direction.EMITIDO;
        document.documentType = invoice.isCreditNote()
                ? "NOTA DE CRÉDITO"
                : invoice.isDebitNote()
                ? "NOTA DE DÉBITO"
                : invoice.isPurchaseLiquidation()
                ? "LIQUIDACIÓN DE COMPRA" : "FACTURA";
        document.number = invoice.documentNumber();
        document.issueDate = invoice.issueDate;
        document.counterpartyName = invoice.customerName;
        document.counterpartyTaxId = invoice.customerTaxId;
        document.accessKey = invoice.accessKey;
        document.subtotalTaxable = invoice.subtotal();
        document.iva = invoice.iva();
        document.total = invoice.total();
        document.paymentMethod = invoice.paymentMethod;
        // The due date is the issue date plus the term in days, with negative terms treated as
        // zero.
        document.dueDate = invoice.issueDate == null ? null
                : invoice.issueDate.plusDays(Math.max(0, invoice.paymentTermDays));
        document.description = invoice.reason != null && !invoice.reason.isBlank()
                ? invoice.reason : invoice.note;
        document.modifiedDocument = invoice.supportDocumentNumber == null
                ? "" : invoice.supportDocumentNumber;
        document.validationStatus = "PRODUCCION".equalsIgnoreCase(invoice.environment)
                ? "SRI_PRODUCCION_AUTORIZADO" : "SRI_PRUEBAS_AUTORIZADO";
        document.taxEligible = true;
        ensureCustomerForDocument(document);
        // Stock is applied once per invoice, guarded by the flag. It applies to invoices, purchase
        // liquidations and return credit notes, but not to discount notes or debit notes.
        if (!invoice.inventoryApplied && (invoice.isInvoice()
                || invoice.isPurchaseLiquidation()
                || invoice.isCreditNote() && !"DESCUENTO".equalsIgnoreCase(invoice.creditNoteKind))) {
            for (ElectronicInvoiceLine line : invoice.lines) {
                ProductService product = findProductService(line.productServiceId);
                // Only linked products of kind PRODUCTO that track inventory move stock.
                if (product == null || !"PRODUCTO".equalsIgnoreCase(product.kind)
                        || !product.trackInventory) continue;
                // Sales subtract and returns or purchases add. For example, selling 3 units
                // records -3, and a return of 3 records +3.
                double delta = invoice.isCreditNote() || invoice.isPurchaseLiquidation()
                        ? line.quantity : -line.quantity;
                product.stock += delta;
                InventoryMovement movement = new InventoryMovement();
                movement.id = UniqueIdUtil.withUniqueSuffix("INV");
                movement.companyId = invoice.companyId; movement.productServiceId = product.id;
                movement.type = invoice.isPurchaseLiquidation()
                        ? "ENTRADA_LIQUIDACION_COMPRA"
                        : invoice.isCreditNote()
                        ? "ENTRADA_NC_DEVOLUCION" : "SALIDA_FACTURA";
                movement.quantity = delta; movement.resultingStock = product.stock;
                movement.documentId = invoice.id; movement.documentNumber = invoice.documentNumber();
                movement.warehouse = blank(product.defaultWarehouse)
                        ? "PRINCIPAL" : product.defaultWarehouse;
                movement.user = currentUser == null ? "" : currentUser.username;
                movement.note = invoice.displayType();
                appData.inventoryMovements.add(movement);
            }
            invoice.inventoryApplied = true;
            addAudit(invoice.companyId, "INVENTARIO", invoice.id, "APLICAR_MOVIMIENTO", invoice.displayType() + " " + invoice.documentNumber());
        }
        // Cash collected at the point of sale before integration carries only the electronic id.
        // It is linked to the receivable document here.
        for (CashMovement cash : appData.cashMovements)
            if (Objects.equals(cash.electronicDocumentId, invoice.id)
                    && blank(cash.documentId)) cash.documentId = document.id;
        save();
        return document;
    }

    /**
     * A non-invoice returns its own total, negative for credit notes. For an invoice, issued notes
     * of the same company whose modified-document field equals its number adjust the total: 100
     * minus a note of 30 plus a debit of 5 gives 75. The result never goes below zero.
     */
    public double computeNetInvoiceTotal(FinancialDocument invoice) {
        if (invoice == null) return 0.0;
        if (!invoice.isInvoice()) return invoice.isCreditNote() ? -invoice.total : invoice.total;
        // Las NC emitidas restan y las ND suman al total de la factura que modifican.
        double total = invoice.total;
        for (FinancialDocument other : appData.documents)
            if (Objects.equals(other.companyId, invoice.companyId)
                    && other.direction == Enums.Direction.EMITIDO
                    && Objects.equals(other.modifiedDocument, invoice.number)) {
                if (other.isCreditNote()) total -= other.total;
                else if (other.isDebitNote()) total += other.total;
            }
        return Math.max(0.0, total);
    }

    /**
     * Runs on every load. It replaces null collections, fills defaults that later code relies on,
     * links subcategories to parents and seeds catalogs.
     */
    private void ensureCollections() {
        if (appData == null) appData = new AppData();
        if (appData.companies == null) appData.companies = new ArrayList<>();
        if (appData.documents == null) appData.documents = new ArrayList<>();
        if (appData.cashMovements == null) appData.cashMovements = new ArrayList<>();
        if (appData.posCashSessions == null) appData.posCashSessions = new ArrayList<>();
        if (appData.bankMovements == null) appData.bankMovements = new ArrayList<>();
        if (appData.plans == null) appData.plans = new ArrayList<>();
        if (appData.categories == null) appData.categories = new ArrayList<>();
        if (appData.subcategories == null) appData.subcategories = new ArrayList<>();
        if (appData.costCenters == null) appData.costCenters = new ArrayList<>();
        if (appData.accounts == null) appData.accounts = new ArrayList<>();
        if (appData.generalCatalogs == null) appData.generalCatalogs = new ArrayList<>();
        if (appData.generalCatalogItems == null) appData.generalCatalogItems = new ArrayList<>();
        if (appData.customers == null) appData.customers = new ArrayList<>();
        if (appData.productsServices == null) appData.productsServices = new ArrayList<>();
        if (appData.inventoryMovements == null) appData.inventoryMovements = new ArrayList<>();
        if (appData.vatRates == null) appData.vatRates = new ArrayList<>();
        if (appData.debitNoteReasons == null) appData.debitNoteReasons = new ArrayList<>();
        if (appData.tasks == null) appData.tasks = new ArrayList<>();
        if (appData.paymentPromises == null) appData.paymentPromises = new ArrayList<>();
        if (appData.auditTrail == null) appData.auditTrail = new ArrayList<>();
        if (appData.electronicInvoices == null) appData.electronicInvoices = new ArrayList<>();
        if (appData.electronicRetentions == null) appData.electronicRetentions = new ArrayList<>();
        if (appData.sriConfigs == null) appData.sriConfigs = new ArrayList<>();
        if (appData.establishments == null) appData.establishments = new ArrayList<>();
        if (appData.emissionPoints == null) appData.emissionPoints = new ArrayList<>();
        if (appData.retentionTaxCatalog == null) appData.retentionTaxCatalog = new ArrayList<>();
        if (appData.communicationConfigs == null) appData.communicationConfigs = new ArrayList<>();
        if (appData.users == null) appData.users = new ArrayList<>();
        if (appData.roles == null) appData.roles = new ArrayList<>();
        if (appData.rideTemplates == null) appData.rideTemplates = new ArrayList<>();
        if (appData.rideUsageRecords == null) appData.rideUsageRecords = new ArrayList<>();
        if (appData.proformas == null) appData.proformas = new ArrayList<>();
        if (appData.printFormats == null) appData.printFormats = new ArrayList<>();
        if (appData.ownerSystemConfig == null) appData.ownerSystemConfig = new OwnerSystemConfig();
        // When the provider company list is missing, the provider field is set to apply to all
        // companies.
        if (appData.ownerSystemConfig.providerCompanyIds == null) {
            appData.ownerSystemConfig.providerCompanyIds = new ArrayList<>();
            appData.ownerSystemConfig.providerAllCompanies = true;
        }
        if (appData.ownerSystemConfig.sriEnvironmentByUserId == null)
            appData.ownerSystemConfig.sriEnvironmentByUserId = new LinkedHashMap<>();
        // Stored environments are normalized to one of two values on each load.
        appData.ownerSystemConfig.defaultSriEnvironment = normalizeEnvironment(appData.ownerSystemConfig.defaultSriEnvironment);
        appData.ownerSystemConfig.maxCompanies = Math.max(0, appData.ownerSystemConfig.maxCompanies);
        for (RideTemplate t : appData.rideTemplates) {
            if (t.paperType == null || t.paperType.isBlank()) t.paperType = "HOJA_A4";
            if (t.layout == null || t.layout.isBlank()) t.layout = "CLASICO_SRI";
            if (t.orientation == null || t.orientation.isBlank()) t.orientation = "VERTICAL";
            // The publish state defaults from the active flag.
            if (t.publishState == null || t.publishState.isBlank()) t.publishState = t.active ? "PUBLICADO" : "INACTIVO";
            if (t.fixedHeaderText == null) t.fixedHeaderText = "";
            if (t.fixedBodyText == null) t.fixedBodyText = "";
            if (t.fixedFooterText == null) t.fixedFooterText = "";
            if (t.blockOrder == null || t.blockOrder.isBlank()) t.blockOrder = "LOGO,EMISOR,COMPROBANTE,CLIENTE,DETALLE,TOTALES,PAGO,ADICIONAL,BARRAS,PIE";
        }
        for (ElectronicInvoice invoice : appData.electronicInvoices)
            if (invoice.additionalFields == null) invoice.additionalFields = new ArrayList<>();
        for (ElectronicRetention retention : appData.electronicRetentions)
            if (retention.additionalFields == null) retention.additionalFields = new ArrayList<>();
        for (Customer customer : appData.customers) {
            if (customer.role == null || customer.role.isBlank()) customer.role = "CLIENTE";
            if (customer.sriStatus == null) customer.sriStatus = "";
            if (customer.sriMainActivity == null) customer.sriMainActivity = "";
            if (customer.sriRegime == null) customer.sriRegime = "";
            if (customer.sriCategory == null) customer.sriCategory = "";
            if (customer.sriTaxpayerClass == null) customer.sriTaxpayerClass = "";
            if (customer.sriActivityStartDate == null) customer.sriActivityStartDate = "";
            if (customer.sriUpdateDate == null) customer.sriUpdateDate = "";
            if (customer.sriCessationDate == null) customer.sriCessationDate = "";
            if (customer.contactPerson == null) customer.contactPerson = "";
            if (customer.province == null) customer.province = "";
            if (customer.city == null) customer.city = "";
            if (customer.addressReference == null) customer.addressReference = "";
            if (customer.priceList == null || customer.priceList.isBlank()) customer.priceList = "1";
        }
        for (UserAccount user : appData.users) {
            if (user.allowedEmissionPointIds == null) user.allowedEmissionPointIds = new LinkedHashSet<>();
            if (user.defaultEmissionPointId == null) user.defaultEmissionPointId = "";
            if (user.monthlyDocumentLimitsByCode == null) user.monthlyDocumentLimitsByCode = new LinkedHashMap<>();
            if (user.monthlyAmountLimitsByCode == null) user.monthlyAmountLimitsByCode = new LinkedHashMap<>();
        }
        // Guarantees one owner: the first ROLE_ADMIN user, or else the first user, is promoted
        // when no owner exists.
        if (!appData.users.isEmpty() && appData.users.stream().noneMatch(u -> u.systemOwner))
            appData.users.stream().filter(u -> u.roleIds != null && u.roleIds.contains("ROLE_ADMIN"))
                    .findFirst().orElse(appData.users.get(0)).systemOwner = true;
        for (Company company : appData.companies) {
            if (company.sriStatus == null) company.sriStatus = "";
            if (company.sriMainActivity == null) company.sriMainActivity = "";
            if (company.sriRegime == null) company.sriRegime = "";
            if (company.sriCategory == null) company.sriCategory = "";
            if (company.sriTaxpayerClass == null) company.sriTaxpayerClass = "";
            if (company.sriActivityStartDate == null) company.sriActivityStartDate = "";
            if (company.sriUpdateDate == null) company.sriUpdateDate = "";
            if (company.sriCessationDate == null) company.sriCessationDate = "";
            if (company.thirdPartyRoles == null) company.thirdPartyRoles = "";
        }
        linkSubcategoryParents();
        seedGeneralCatalogs();
        // The schema version is raised to at least 22 and never lowered.
        appData.schemaVersion = Math.max(appData.schemaVersion, 22);
    }

    public List<RideTemplate> listRideTemplates(String companyId) {
        return appData.rideTemplates.stream()
                .filter(t -> Objects.equals(t.companyId, companyId))
                .sorted(Comparator.comparing((RideTemplate t) -> t.documentCode)
                        .thenComparing(t -> t.name == null ? "" : t.name))
                .toList();
    }

    public RideTemplate findRideTemplate(String id) {
        return appData.rideTemplates.stream().filter(t -> Objects.equals(t.id, id)).findFirst().orElse(null);
    }

    /**
     * Owner only. Clears the default flag on templates with the same company, document code and
     * establishment, then marks this one.
     */
    public void markDefaultRideTemplate(RideTemplate template) {
        if (!isSystemOwner()) throw new SecurityException("Solo el propietario puede administrar diseños RIDE.");
        if (template == null) return;
        appData.rideTemplates.stream()
                .filter(t -> Objects.equals(t.companyId, template.companyId)
                        && Objects.equals(t.documentCode, template.documentCode)
                        && Objects.equals(t.establishmentId, template.establishmentId))
                .forEach(t -> t.defaultTemplate = false);
        template.defaultTemplate = true;
        addAudit(template.companyId, "RIDE_FORMATO", template.id, "PREDETERMINADO",
                template.name + " v" + template.version);
        save();
    }

    /**
     * Negative amounts are stored as a charge of zero.
     */
    public RideUsageRecord recordRideCharge(RideTemplate template, String type,
            String documentId, String number, double amount) {
        if (template == null) return null;
        RideUsageRecord record = new RideUsageRecord();
        record.id = UniqueIdUtil.withUniqueSuffix("RIDECARGO");
        record.templateId = template.id;
        record.companyId = template.companyId;
        record.electronicDocumentId = documentId == null ? "" : documentId;
        record.documentNumber = number == null ? "" : number;
        record.chargeType = type; record.charge = Math.max(0, amount);
        appData.rideUsageRecords.add(record);
        addAudit(template.companyId, "RIDE_COMERCIAL", template.id, type,
                "Formato " + template.name + " v" + template.version + " · cargo " + record.charge);
        save(); return record;
    }

    public RideTemplate defaultRideTemplateFor(ElectronicInvoice invoice) {
        return selectRideTemplate(invoice, false);
    }

    /**
     * The fixed template on the emission point wins if it exists and is active. Otherwise
     * candidates are active templates of the company and document code, filtered by paper type
     * (thermal when it starts with TERMICA).
     */
    public RideTemplate selectRideTemplate(ElectronicInvoice invoice, boolean thermal) {
        if (invoice == null) return null;
        String companyId = invoice.companyId, documentCode = invoice.sriDocumentCode();
        // Primero manda el formato fijo del punto de emisión.
        EmissionPointConfig point = findEmissionPointConfig(
                invoice.establishment, invoice.emissionPoint, documentCode);
        if (point != null) {
            String fixedId = thermal ? point.rideTemplateThermalId : point.rideTemplateFullId;
            if (!blank(fixedId)) {
                RideTemplate fixed = findRideTemplate(fixedId);
                if (fixed != null && fixed.active) return fixed;
            }
        }
        Establishment establishment = appData.establishments.stream()
                .filter(e -> Objects.equals(e.companyId, companyId)
                        && Objects.equals(e.code, invoice.establishment))
                .findFirst().orElse(null);
        String establishmentId = establishment == null ? "" : establishment.id;
        List<RideTemplate> candidates = appData.rideTemplates.stream()
                .filter(t -> t.active && Objects.equals(t.companyId, companyId)
                        && Objects.equals(t.documentCode, documentCode))
                .filter(t -> thermal
                        ? t.paperType != null && t.paperType.startsWith("TERMICA")
                        : t.paperType == null || !t.paperType.startsWith("TERMICA"))
                .toList();
        // The order of preference is the establishment's default, then a company-wide default,
        // then any company-wide template, then any candidate at all.
        RideTemplate found = candidates.stream()
                .filter(t -> !blank(t.establishmentId)
                        && Objects.equals(t.establishmentId, establishmentId)
                        && t.defaultTemplate).findFirst().orElse(null);
        if (found != null) return found;
        found = candidates.stream().filter(t -> blank(t.establishmentId)
                && t.defaultTemplate).findFirst().orElse(null);
        if (found != null) return found;
        return candidates.stream().filter(t -> blank(t.establishmentId)).findFirst()
                .orElse(candidates.stream().findFirst().orElse(null));
    }

    /**
     * The config is created lazily, and only in memory.
     */
    public OwnerSystemConfig getOwnerSystemConfig() {
        if (appData.ownerSystemConfig == null) appData.ownerSystemConfig = new OwnerSystemConfig();
        return appData.ownerSystemConfig;
    }

    /**
     * Searches within the active company only. The id is excluded so the retention being edited
     * does not match itself, and annulled retentions are ignored.
     */
    public boolean hasDuplicateRetention(String supplierRuc, String number, String excludedId) {
        return appData.electronicRetentions.stream()
                .anyMatch(r -> Objects.equals(r.companyId, activeCompanyId)
                        && !Objects.equals(r.id, excludedId)
                        && Objects.equals(emptyIfNull(r.supplierTaxId), emptyIfNull(supplierRuc))
                        && Objects.equals(emptyIfNull(r.supportDocumentNumber), emptyIfNull(number))
                        && !"ANULADO".equalsIgnoreCase(r.status));
    }

    /**
     * Copies customer, emission point, payment and note fields, plus fresh copies of additional
     * fields and lines, so editing the copy leaves the source untouched. Sequential 0 keeps it a
     * draft until a number is reserved, and the issue date is today.
     */
    public ElectronicInvoice duplicateInvoice(ElectronicInvoice source) {
        if (source == null || !source.isInvoice())
            throw new IllegalArgumentException("Seleccione una factura.");
        ElectronicInvoice copy = new ElectronicInvoice();
        copy.id = UniqueIdUtil.withUniqueSuffix("FE");
        copy.companyId = source.companyId;
        copy.documentType = "FACTURA";
        copy.environment = getSriEnvironment();
        copy.issueDate = LocalDate.now();
        copy.customerId = source.customerId;
        copy.customerName = source.customerName;
        copy.customerTaxId = source.customerTaxId;
        copy.customerIdType = source.customerIdType;
        copy.customerAddress = source.customerAddress;
        copy.customerEmail = source.customerEmail;
        copy.customerPhone = source.customerPhone;
        copy.establishment = source.establishment;
        copy.emissionPoint = source.emissionPoint;
        copy.sequential = 0;
        copy.paymentMethod = source.paymentMethod;
        copy.paymentTermDays = source.paymentTermDays;
        copy.paymentTermUnit = source.paymentTermUnit;
        copy.currency = source.currency;
        copy.note = source.note;
        if (source.additionalFields != null)
            for (AdditionalFieldValue f : source.additionalFields) {
                AdditionalFieldValue n = new AdditionalFieldValue();
                n.name = f.name; n.value = f.value; n.sendToSri = f.sendToSri;
                n.showOnRide = f.showOnRide; n.internalOnly = f.internalOnly;
                copy.additionalFields.add(n);
            }
        for (ElectronicInvoiceLine line : source.lines) {
            ElectronicInvoiceLine n = new ElectronicInvoiceLine();
            n.productServiceId = line.productServiceId; n.sourceReasonId = line.sourceReasonId;
            n.code = line.code; n.description = line.description; n.quantity = line.quantity;
            n.unitPrice = line.unitPrice; n.discount = line.discount;
            n.vatProfileCode = line.vatProfileCode; n.vatRateId = line.vatRateId;
            n.ivaSriCode = line.ivaSriCode; n.ivaRate = line.ivaRate;
            copy.lines.add(n);
        }
        appData.electronicInvoices.add(copy);
        addAudit(copy.companyId, "COMPROBANTE_ELECTRONICO", copy.id, "DUPLICAR",
                source.documentNumber() + " -> BORRADOR CON SECUENCIAL PENDIENTE");
        save();
        return copy;
    }

    private static String emptyIfNull(String value) { return value == null ? "" : value; }

    /**
     * A per-user environment overrides the default unless it is blank or HEREDAR.
     */
    public String getSriEnvironment() {
        OwnerSystemConfig owner = getOwnerSystemConfig();
        String own = "";
        if (currentUser != null && owner.sriEnvironmentByUserId != null)
            own = owner.sriEnvironmentByUserId.getOrDefault(currentUser.id, "");
        if (blank(own) || "HEREDAR".equalsIgnoreCase(own)) own = owner.defaultSriEnvironment;
        return normalizeEnvironment(own);
    }

    /**
     * Any value containing PROD, in any case, becomes PRODUCCION; everything else, including null,
     * becomes PRUEBAS.
     */
    public static String normalizeEnvironment(String value) {
        return value != null && value.toUpperCase(Locale.ROOT).contains("PROD")
                ? "PRODUCCION" : "PRUEBAS";
    }

    public int getMaxCompanies() { return Math.max(0, getOwnerSystemConfig().maxCompanies); }

    /**
     * In local single-tenant mode, set by a boolean system property, a base that already has a
     * company refuses another. A maximum of zero means unlimited, and inactive companies count
     * toward the maximum.
     */
    public void checkCompanyLimit() {
        if (Boolean.getBoolean("pritelor.local.tenant.mode") && !appData.companies.isEmpty())
            throw new IllegalStateException("Esta base local pertenece a un solo contribuyente."
                    + " Use Archivo > Cambiar contribuyente para trabajar con otra base.");
        int max = getMaxCompanies();
        if (max > 0 && appData.companies.size() >= max)
            throw new IllegalStateException("Límite comercial alcanzado: esta instalación permite " + max
                    + " empresa(s)/contribuyente(s). Amplíe el cupo desde Administración del propietario antes de registrar otra empresa.");
    }

    /**
     * Domicilio matriz comercial del contribuyente. La dirección de un
     * establecimiento activo queda como respaldo.
     */
    public String getMatrixAddress(Company company) {
        if (company == null) return "";
        if (!blank(company.matrixAddress)) return company.matrixAddress.trim();
        // The fallback prefers an active MATRIZ establishment with an address, then any active
        // establishment with an address.
        Establishment matrix = appData.establishments.stream()
                .filter(e -> e.active && Objects.equals(e.companyId, company.id)
                        && "MATRIZ".equalsIgnoreCase(e.type) && !blank(e.address))
                .findFirst()
                .orElseGet(() -> appData.establishments.stream()
                        .filter(e -> e.active && Objects.equals(e.companyId, company.id)
                                && !blank(e.address)).findFirst().orElse(null));
        return matrix == null ? "" : matrix.address.trim();
    }

    /** Establecimiento activo de tipo MATRIZ de la empresa. */
    public Establishment findMatrizEstablishment(String companyId) {
        return appData.establishments.stream()
                .filter(e -> e.active && Objects.equals(e.companyId, companyId)
                        && "MATRIZ".equalsIgnoreCase(e.type))
                .findFirst()
                .orElse(null);
    }

    /**
     * The parent is resolved by id within the same company, falling back to a case-insensitive
     * name match. On success both id and name are rewritten, so a renamed category's name reaches
     * its subcategories.
     */
    private void linkSubcategoryParents() {
        if (appData.categories == null || appData.subcategories == null) return;
        for (NamedItem subcategory : appData.subcategories) {
            NamedItem parent = null;
            if (!blank(subcategory.parentId))
                parent = appData.categories.stream()
                        .filter(category -> Objects.equals(category.companyId, subcategory.companyId)
                                && Objects.equals(category.id, subcategory.parentId))
                        .findFirst().orElse(null);
            if (parent == null && !blank(subcategory.parentName))
                parent = appData.categories.stream()
                        .filter(category -> Objects.equals(category.companyId, subcategory.companyId)
                                && category.name != null
                                && category.name.equalsIgnoreCase(subcategory.parentName))
                        .findFirst().orElse(null);
            if (parent != null) {
                subcategory.parentId = parent.id;
                subcategory.parentName = parent.name;
            }
        }
    }

    public List<NamedItem> listActiveCategories() {
        return appData.categories.stream()
                .filter(item -> Objects.equals(item.companyId, activeCompanyId) && item.active)
                .sorted(Comparator.comparing(item -> emptyIfNull(item.name), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Active subcategories of the active company under the given parent id, sorted by name.
     */
    public List<NamedItem> listSubcategories(String parentId) {
        return appData.subcategories.stream()
                .filter(item -> Objects.equals(item.companyId, activeCompanyId) && item.active
                        && Objects.equals(item.parentId, parentId))
                .sorted(Comparator.comparing(item -> emptyIfNull(item.name), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The opening amount is validated even when an open session already exists for this point and
     * user. The existing session is then returned unchanged, so the new amount is ignored.
     */
    public PosCashSession openPosSession(EmissionPointConfig point, double opening) {
        if (point == null) throw new IllegalArgumentException("Punto de emisión requerido.");
        if (opening < 0 || !Double.isFinite(opening)) throw new IllegalArgumentException("Fondo de apertura inválido.");
        PosCashSession existing = findOpenPosSession(point.id);
        if (existing != null) return existing;
        PosCashSession session = new PosCashSession();
        session.id = UniqueIdUtil.withUniqueSuffix("CAJA");
        session.companyId = activeCompanyId;
        session.emissionPointId = point.id;
        session.username = currentUser == null ? "" : currentUser.username;
        session.openingCash = opening;
        appData.posCashSessions.add(session);
        addAudit(activeCompanyId, "CAJA_POS", session.id, "APERTURA", point.code + " · fondo " + opening);
        save();
        return session;
    }

    /**
     * Sessions with a blank username are visible to any user. The most recently opened match is
     * returned.
     */
    public PosCashSession findOpenPosSession(String pointId) {
        return appData.posCashSessions.stream()
                .filter(s -> s.open() && Objects.equals(s.companyId, activeCompanyId)
                        && Objects.equals(s.emissionPointId, pointId)
                        && (currentUser == null || blank(s.username)
                        || s.username.equalsIgnoreCase(currentUser.username)))
                .max(Comparator.comparing(s -> s.openedAt)).orElse(null);
    }

    public List<PosCashSession> listPosSessions() {
        return appData.posCashSessions.stream()
                .filter(s -> Objects.equals(s.companyId, activeCompanyId))
                .sorted(Comparator.comparing((PosCashSession s) -> s.openedAt).reversed())
                .toList();
    }

    /**
     * A payment counts as cash when its trimmed code starts with 01.
     */
    private static boolean isCashPayment(String code) {
        return code != null && code.trim().startsWith("01");
    }

    /**
     * Opening cash plus cash collections minus cash refunds of the session, ignoring voided
     * movements, rounded to cents. For example, 50 + 30.25 − 5 = 75.25.
     */
    public double expectedCashInSession(PosCashSession session) {
        if (session == null) return 0.0;
        double value = session.openingCash;
        for (CashMovement m : appData.cashMovements) {
            if (!Objects.equals(m.companyId, session.companyId)
                    || !Objects.equals(m.cashSessionId, session.id) || m.voided) continue;
            if (m.type == com.pritelor.fin360.model.Enums.CashType.COBRO && isCashPayment(m.paymentMethod))
                value += m.amount;
            else if (m.type == com.pritelor.fin360.model.Enums.CashType.DEVOLUCION_CLIENTE
                    && isCashPayment(m.paymentMethod))
                value -= m.amount;
        }
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * The difference is counted minus expected, rounded to cents. With 75.25 expected and 74
     * counted it is -1.25.
     */
    public PosCashSession closePosSession(PosCashSession session, double countedCash,
            String note) {
        if (session == null || !session.open())
            throw new IllegalArgumentException("No existe una caja abierta.");
        if (countedCash < 0 || !Double.isFinite(countedCash))
            throw new IllegalArgumentException("Efectivo contado inválido.");
        session.expectedCash = expectedCashInSession(session);
        session.countedCash = countedCash;
        session.difference = Math.round((countedCash - session.expectedCash) * 100.0) / 100.0;
        session.note = emptyIfNull(note);
        session.status = "CERRADA";
        session.closedAt = java.time.LocalDateTime.now();
        addAudit(session.companyId, "CAJA_POS", session.id, "CIERRE",
                "Esperado " + session.expectedCash + " · contado " + countedCash
                        + " · diferencia " + session.difference);
        save();
        return session;
    }

    /**
     * Records the full invoice total as one collection. It links the receivable document if one
     * already exists; otherwise integrateInvoiceIntoReceivables links it later.
     */
    public CashMovement registerPosCollection(ElectronicInvoice invoice,
            EmissionPointConfig point, PosCashSession session, double tendered, double change,
            String reference) {
        if (invoice == null || point == null)
            throw new IllegalArgumentException("Factura/punto requerido.");
        CashMovement movement = new CashMovement();
        movement.id = UniqueIdUtil.withUniqueSuffix("COB");
        movement.companyId = invoice.companyId;
        movement.type = com.pritelor.fin360.model.Enums.CashType.COBRO;
        movement.date = LocalDate.now();
        movement.amount = invoice.total();
        movement.electronicDocumentId = invoice.id;
        movement.emissionPointId = point.id;
        movement.cashSessionId = session == null ? "" : session.id;
        movement.cashTendered = Math.max(0, tendered);
        movement.changeGiven = Math.max(0, change);
        movement.paymentMethod = invoice.paymentMethod;
        movement.partyName = invoice.customerName;
        movement.partyTaxId = invoice.customerTaxId;
        movement.bankReference = emptyIfNull(reference);
        movement.receiptConcept = "Cobro POS · " + invoice.documentNumber();
        movement.note = isCashPayment(invoice.paymentMethod)
                ? "Recibido " + movement.cashTendered + " · vuelto " + movement.changeGiven
                : "Cobro POS";
        FinancialDocument related = appData.documents.stream()
                .filter(d -> Objects.equals(d.companyId, invoice.companyId)
                        && Objects.equals(d.sourceFile, "ELECTRONIC:" + invoice.id))
                .findFirst().orElse(null);
        if (related != null) movement.documentId = related.id;
        appData.cashMovements.add(movement);
        // Numbered after being added to the list. Its blank number does not affect the
        // highest-number scan.
        assignReceiptNumber(movement);
        addAudit(invoice.companyId, "PUNTO_VENTA", invoice.id, "REGISTRAR_COBRO",
                movement.paymentMethod + " · " + movement.amount + " · caja " + movement.cashSessionId);
        save();
        return movement;
    }

    /**
     * Aplica un valor recibido exclusivamente sobre las facturas indicadas.
     * No usa selección implícita ni procesa documentos ajenos.
     */
    public List<CashMovement> registerGroupedCollection(Map<FinancialDocument, Double> allocations,
            String paymentMethod, String bankReference, String note) {
        // All allocations are validated in a first pass, so a bad entry throws before any movement
        // is created. Null documents and non-positive values are skipped.
        if (allocations == null || allocations.isEmpty())
            throw new IllegalArgumentException("Seleccione al menos una factura.");
        String customerName = "";
        String taxId = "";
        double total = 0;
        for (Map.Entry<FinancialDocument, Double> e : allocations.entrySet()) {
            FinancialDocument document = e.getKey();
            double value = e.getValue() == null ? 0 : e.getValue();
            if (document == null || value <= 0) continue;
            if (!Objects.equals(document.companyId, activeCompanyId)
                    || document.direction != Enums.Direction.EMITIDO || !document.isInvoice())
                throw new IllegalArgumentException(
                        "Solo puede aplicar cobros a facturas emitidas de la empresa activa.");
            double pending = Math.max(0, pendingBalance(document));
            if (value > pending + 0.005)
                throw new IllegalArgumentException(
                        "El valor aplicado supera el saldo de " + document.number);
            // The first valid document sets the customer name and tax id written on every
            // movement. The same-customer check compares tax-id digits and is skipped when the
            // first tax id is blank.
            if (customerName.isBlank()) {
                customerName = document.partyDisplay();
                taxId = document.partyTaxId();
            } else {
                String currentTaxId = emptyIfNull(document.partyTaxId()).replaceAll("\\D", "");
                String previousTaxId = emptyIfNull(taxId).replaceAll("\\D", "");
                if (!previousTaxId.isBlank() && !currentTaxId.equals(previousTaxId))
                    throw new IllegalArgumentException(
                            "Todas las facturas deben pertenecer al mismo cliente.");
            }
            total += value;
        }
        if (total <= 0)
            throw new IllegalArgumentException("Ingrese valores de cobro mayores a cero.");
        // Every movement of this batch shares one receipt number built from the current second.
        String receipt = "RC-GRP-" + java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        List<CashMovement> created = new ArrayList<>();
        for (Map.Entry<FinancialDocument, Double> e : allocations.entrySet()) {
            FinancialDocument document = e.getKey();
            double value = e.getValue() == null ? 0 : e.getValue();
            if (document == null || value <= 0) continue;
            CashMovement movement = new CashMovement();
            movement.id = UniqueIdUtil.withUniqueSuffix("COB");
            movement.companyId = activeCompanyId;
            movement.type = com.pritelor.fin360.model.Enums.CashType.COBRO;
            movement.documentId = document.id;
            movement.date = java.time.LocalDate.now();
            movement.amount = value;
            movement.partyName = customerName;
            movement.partyTaxId = taxId;
            movement.paymentMethod = emptyIfNull(paymentMethod);
            movement.bankReference = emptyIfNull(bankReference);
            movement.receiptNumber = receipt;
            movement.receiptConcept = "Cobro agrupado · " + document.number;
            movement.note = emptyIfNull(note);
            appData.cashMovements.add(movement);
            created.add(movement);
        }
        addAudit(activeCompanyId, "CARTERA", receipt, "COBRO_MULTIPLE",
                created.size() + " factura(s) · " + total + " · ref "
                        + emptyIfNull(bankReference));
        save();
        return created;
    }

    /**
     * Totals non-voided collections of the session by payment method. A blank method is grouped as
     * SIN_MEDIO, and insertion order is kept.
     */
    public Map<String, Double> sumPaymentsByMethod(PosCashSession session) {
        Map<String, Double> result = new LinkedHashMap<>();
        if (session == null) return result;
        for (CashMovement m : appData.cashMovements)
            if (Objects.equals(m.cashSessionId, session.id) && !m.voided
                    && m.type == com.pritelor.fin360.model.Enums.CashType.COBRO)
                result.merge(nvl(m.paymentMethod, "SIN_MEDIO"), m.amount, Double::sum);
        return result;
    }

    /**
     * Counts distinct electronic documents with a movement in the session, voided movements
     * included.
     */
    public long countSessionInvoices(PosCashSession session) {
        if (session == null) return 0;
        Set<String> ids = new HashSet<>();
        for (CashMovement m : appData.cashMovements)
            if (Objects.equals(m.cashSessionId, session.id) && !blank(m.electronicDocumentId))
                ids.add(m.electronicDocumentId);
        return ids.size();
    }

    /**
     * Only customized templates are tracked, with one usage record per template and invoice. The
     * charge is the template's issue fee when it charges per issue, otherwise zero.
     */
    public void recordRideIssue(ElectronicInvoice invoice, RideTemplate template) {
        if (invoice == null || template == null || !template.customized) return;
        boolean duplicated = appData.rideUsageRecords.stream()
                .anyMatch(r -> Objects.equals(r.templateId, template.id)
                        && Objects.equals(r.electronicDocumentId, invoice.id));
        if (duplicated) return;
        RideUsageRecord usage = new RideUsageRecord();
        usage.id = UniqueIdUtil.withUniqueSuffix("RIDEUSE");
        usage.templateId = template.id; usage.companyId = invoice.companyId;
        usage.electronicDocumentId = invoice.id;
        usage.documentNumber = invoice.documentNumber();
        usage.chargeType = "EMISION";
        usage.charge = template.chargePerIssue ? template.issueFee : 0.0;
        appData.rideUsageRecords.add(usage);
        addAudit(invoice.companyId, "RIDE", invoice.id, "GENERAR_RIDE",
                "Formato " + template.name + " v" + template.version
                        + " · cargo emisión " + usage.charge);
        save();
    }

    /**
     * Adds or updates the provider field only when the feature is on, shown in the XML or the
     * RIDE, has a RUC and covers this company. Types other than invoice and credit note use the
     * debit-note flag. The field is matched by label ignoring case and is not saved here.
     */
    public void applyProviderFieldToInvoice(ElectronicInvoice invoice) {
        OwnerSystemConfig owner = getOwnerSystemConfig();
        if (invoice == null || !owner.providerFieldEnabled
                || (!owner.providerOnXml && !owner.providerOnRide)
                || blank(owner.softwareProviderRuc)) return;
        if (!owner.providerAllCompanies && (owner.providerCompanyIds == null
                || !owner.providerCompanyIds.contains(invoice.companyId))) return;
        boolean enabled = invoice.isInvoice() ? owner.providerOnInvoice
                : invoice.isCreditNote() ? owner.providerOnCreditNote : owner.providerOnDebitNote;
        if (!enabled) return;
        if (invoice.additionalFields == null) invoice.additionalFields = new ArrayList<>();
        String name = blank(owner.providerFieldLabel) ? "RUC Proveedor" : owner.providerFieldLabel;
        AdditionalFieldValue field = invoice.additionalFields.stream()
                .filter(f -> f != null && name.equalsIgnoreCase(f.name)).findFirst().orElse(null);
        if (field == null) {
            field = new AdditionalFieldValue();
            field.name = name;
            invoice.additionalFields.add(field);
        }
        field.value = owner.softwareProviderRuc;
        field.sendToSri = owner.providerOnXml;
        field.showOnRide = owner.providerOnRide;
        field.internalOnly = false;
    }

    /**
     * Same rules as applyProviderFieldToInvoice, gated by the retention flag.
     */
    public void applyProviderFieldToRetention(ElectronicRetention retention) {
        OwnerSystemConfig owner = getOwnerSystemConfig();
        if (retention == null || !owner.providerFieldEnabled
                || (!owner.providerOnXml && !owner.providerOnRide)
                || !owner.providerOnRetention
                || blank(owner.softwareProviderRuc)) return;
        if (!owner.providerAllCompanies && (owner.providerCompanyIds == null
                || !owner.providerCompanyIds.contains(retention.companyId))) return;
        if (retention.additionalFields == null) retention.additionalFields = new ArrayList<>();
        String name = blank(owner.providerFieldLabel) ? "RUC Proveedor" : owner.providerFieldLabel;
        AdditionalFieldValue field = retention.additionalFields.stream()
                .filter(f -> f != null && name.equalsIgnoreCase(f.name)).findFirst().orElse(null);
        if (field == null) {
            field = new AdditionalFieldValue();
            field.name = name;
            retention.additionalFields.add(field);
        }
        field.value = owner.softwareProviderRuc;
        field.sendToSri = owner.providerOnXml;
        field.showOnRide = owner.providerOnRide;
        field.internalOnly = false;
    }

    /**
     * A positive quantity adds stock and a negative one removes it. Unless negative stock is
     * allowed, results below -0.0001 are rejected: a stock of 2 adjusted by -3 throws.
     */
    public InventoryMovement adjustStock(ProductService product, double quantity, String note) {
        if (product == null || !"PRODUCTO".equalsIgnoreCase(product.kind) || !product.trackInventory)
            throw new IllegalArgumentException("El producto no controla existencia.");
        double resulting = product.stock + quantity;
        if (!product.allowNegativeStock && resulting < -0.0001)
            throw new IllegalArgumentException("El ajuste dejaría existencia negativa.");
        product.stock = resulting;
        InventoryMovement movement = new InventoryMovement();
        movement.id = UniqueIdUtil.withUniqueSuffix("INV");
        movement.companyId = product.companyId;
        movement.productServiceId = product.id;
        movement.type = "AJUSTE_MANUAL";
        movement.quantity = quantity; movement.resultingStock = resulting;
        movement.warehouse = blank(product.defaultWarehouse)
                ? "PRINCIPAL" : product.defaultWarehouse;
        movement.user = currentUser == null ? "" : currentUser.username;
        movement.note = note == null ? "" : note;
        appData.inventoryMovements.add(movement);
        addAudit(product.companyId, "INVENTARIO", product.id, "AJUSTE_MANUAL",
                "Cantidad " + quantity + " · Stock " + resulting + " · " + movement.note);
        save();
        return movement;
    }

    /**
     * Newest movement first.
     */
    public List<InventoryMovement> listProductMovements(String productId) {
        return appData.inventoryMovements.stream()
                .filter(m -> Objects.equals(m.companyId, activeCompanyId)
                        && Objects.equals(m.productServiceId, productId))
                .sorted(Comparator.comparing((InventoryMovement m) -> m.when).reversed())
                .toList();
    }

    /**
     * Newest issue date first; within a date, the higher number first.
     */
    public List<Proforma> listProformas() {
        return appData.proformas.stream()
                .filter(p -> Objects.equals(p.companyId, activeCompanyId))
                .sorted(Comparator.comparing(
                                (Proforma p) -> p.issueDate == null ? LocalDate.MIN : p.issueDate)
                        .reversed()
                        .thenComparing(p -> p.number, Comparator.reverseOrder()))
                .toList();
    }

    public Proforma findProforma(String id) {
        return appData.proformas.stream()
                .filter(p -> Objects.equals(p.id, id)).findFirst().orElse(null);
    }

    /**
     * One more than the active company's highest proforma number. Nothing is reserved, so two
     * calls before a proforma is stored return the same number.
     */
    public synchronized int nextProformaNumber() {
        return appData.proformas.stream()
                .filter(p -> Objects.equals(p.companyId, activeCompanyId))
                .mapToInt(p -> p.number)
                .max()
                .orElse(0) + 1;
    }

    /**
     * A proforma already converted returns its existing invoice when that invoice is still
     * present. Otherwise a new draft invoice is created and the proforma is marked converted.
     */
    public ElectronicInvoice convertProformaToInvoice(Proforma proforma) {
        if (proforma == null)
            throw new IllegalArgumentException("Seleccione una proforma.");
        if ("CONVERTIDA".equalsIgnoreCase(proforma.status)
                && !blank(proforma.convertedInvoiceId)) {
            ElectronicInvoice existing = findElectronicInvoice(proforma.convertedInvoiceId);
            if (existing != null) return existing;
        }
        ElectronicInvoice invoice = new ElectronicInvoice();
        invoice.id = UniqueIdUtil.withUniqueSuffix("FE");
        invoice.companyId = proforma.companyId;
        invoice.documentType = "FACTURA";
        invoice.environment = getSriEnvironment();
        invoice.status = "BORRADOR";
        invoice.issueDate = LocalDate.now();
        invoice.customerId = proforma.customerId;
        invoice.customerName = proforma.customerName;
        invoice.customerTaxId = proforma.customerTaxId;
        // A tax id of exactly 13 digits, after dropping non-digits, gives type 04; anything else
        // gives 05.
        invoice.customerIdType = proforma.customerTaxId != null
                && proforma.customerTaxId.replaceAll("\\D", "").length() == 13 ? "04" : "05";
        invoice.customerAddress = proforma.customerAddress;
        invoice.customerEmail = proforma.customerEmail;
        invoice.customerPhone = proforma.customerPhone;
        invoice.establishment = proforma.establishment;
        invoice.emissionPoint = proforma.emissionPoint;
        invoice.sequential = 0;
        invoice.paymentTermDays = 0;
        invoice.paymentTermUnit = "dias";
        invoice.note = "Originada desde " + proforma.displayNumber()
                + ". " + nvl(proforma.observation, "");
        for (ElectronicInvoiceLine source : proforma.lines) {
            ElectronicInvoiceLine target = new ElectronicInvoiceLine();
            target.productServiceId = source.productServiceId;
            target.sourceReasonId = source.sourceReasonId;
            target.code = source.code;
            target.description = source.description;
            target.quantity = source.quantity;
            target.unitPrice = source.unitPrice;
            target.discount = source.discount;
            target.vatProfileCode = source.vatProfileCode;
            target.vatRateId = source.vatRateId;
            target.ivaSriCode = source.ivaSriCode;
            target.ivaRate = source.ivaRate;
            invoice.lines.add(target);
        }
        if (proforma.additionalFields != null)
            for (AdditionalFieldValue source : proforma.additionalFields) {
                AdditionalFieldValue target = new AdditionalFieldValue();
                target.name = source.name;
                target.value = source.value;
                target.sendToSri = source.sendToSri;
                target.showOnRide = source.showOnRide;
                target.internalOnly = source.internalOnly;
                invoice.additionalFields.add(target);
            }
        appData.electronicInvoices.add(invoice);
        proforma.status = "CONVERTIDA";
        proforma.convertedInvoiceId = invoice.id;
        proforma.updatedAt = LocalDateTime.now();
        addAudit(proforma.companyId, "PROFORMA", proforma.id,
                "CONVERTIR_FACTURA", proforma.displayNumber() + " -> borrador factura");
        save();
        return invoice;
    }

    private static String nvl(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    public List<PrintFormatDefinition> listPrintFormats() {
        return appData.printFormats.stream()
                .filter(p -> Objects.equals(p.companyId, activeCompanyId))
                .sorted(Comparator
                        .comparing((PrintFormatDefinition p) -> p.documentType)
                        .thenComparing(p -> p.name == null ? "" : p.name))
                .toList();
    }

    public PrintFormatDefinition findPrintFormat(String id) {
        return appData.printFormats.stream()
                .filter(p -> Objects.equals(p.id, id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps an existing number. RC is used for collections and RP for anything else, and the next
     * number is one above the highest numeric suffix of that prefix in the company. For example,
     * RC-000000041 leads to RC-000000042. Not saved here.
     */
    public synchronized String assignReceiptNumber(CashMovement movement) {
        if (movement == null) throw new IllegalArgumentException("Movimiento requerido.");
        if (movement.receiptNumber != null && !movement.receiptNumber.isBlank())
            return movement.receiptNumber;
        String prefix = movement.type == com.pritelor.fin360.model.Enums.CashType.COBRO
                ? "RC" : "RP";
        int highest = appData.cashMovements.stream()
                .filter(m -> Objects.equals(m.companyId, movement.companyId)
                        && m.receiptNumber != null
                        && m.receiptNumber.startsWith(prefix + "-"))
                .mapToInt(m -> {
                    // substring(3) skips the prefix and dash. A suffix that is not numeric counts
                    // as 0, so numbers like the grouped RC-GRP-… never raise the maximum.
                    try { return Integer.parseInt(m.receiptNumber.substring(3)); }
                    catch (Exception ignored) { return 0; }
                })
                .max()
                .orElse(0);
        movement.receiptNumber = prefix + "-" + String.format("%09d", highest + 1);
        return movement.receiptNumber;
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }
}
