/*
 * Keeps the whole AppData object graph in one Java-serialized file and brings whatever is loaded
 * from it up to the current shape. read deserializes the file and passes the result through
 * normalizeData, which replaces missing collections and fields with defaults, seeds VAT rates,
 * debit-note reasons, retention codes, roles, establishments and emission points, and then stamps
 * schema version 22. A missing or unreadable file yields freshly seeded defaults instead. write
 * copies the existing file into a timestamped backup, trims the backups to the 20 newest,
 * serializes into a .tmp sibling and moves that over the data file. Both I/O methods synchronize
 * on the store instance, so one store never interleaves its own reads and writes.
 */
package com.pritelor.fin360.persistence;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.DebitNoteReason;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.OwnerSystemConfig;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.RoleProfile;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.RetentionCatalogService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

public class FileDataStore implements DataStore {
    /**
     * Path of the single serialized file. Its parent directory also holds the backups folder, and
     * the .tmp file is created beside it.
     */
    private final Path dataFile;

    /**
     * write resolves dataFile.getParent(), so a path used for saving needs a parent directory. The
     * static legacy helpers pass bare file names, but they only call the in-memory routines, so
     * they never save.
     */
    public FileDataStore(Path dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public synchronized AppData read() {
        // A first run with no file gets seeded defaults rather than an error.
        if (!Files.exists(dataFile)) {
            return createDefaultData();
        }
        // The file holds exactly one object. Anything other than an AppData falls through to the
        // defaults below.
        try (ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(dataFile)))) {
            Object value = input.readObject();
            if (value instanceof AppData data) {
                return normalizeData(data);
            }
        } catch (Exception e) {
            // Any failure is printed and answered with defaults. That includes I/O errors, class
            // mismatches during deserialization, and the IllegalStateException normalizeData can
            // raise from the retention CSV import. The bad file is left on disk, and the next
            // write copies it into the backups before replacing it.
            e.printStackTrace();
        }
        // This fallback runs outside the try, so an exception from createDefaultData (for instance
        // from the CSV import) reaches the caller.
        return createDefaultData();
    }

    @Override
    public synchronized void write(AppData data) throws IOException {
        // Creates the parent folder on the first save.
        Files.createDirectories(dataFile.getParent());
        // A backup is taken only when a previous file exists, and before anything new is written,
        // so the backup holds the last saved state.
        if (Files.exists(dataFile)) {
            Path backupDir = dataFile.getParent().resolve("backups");
            Files.createDirectories(backupDir);
            // The timestamp has one-second resolution. Two saves within the same second get the
            // same name, and REPLACE_EXISTING keeps only the later copy.
            Path backup = backupDir.resolve("control-financiero-360_"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".bin");
            Files.copy(dataFile, backup, StandardCopyOption.REPLACE_EXISTING);
            // Pruning considers every regular file in the backups folder, not only files written
            // here. Anything placed there counts toward the twenty.
            pruneBackups(backupDir, 20);
        }
        // Serializing into a sibling file first means a failure mid-write leaves the previous data
        // file untouched. The IOException then reaches the caller, and the next save truncates the
        // leftover .tmp.
        Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        // Closing the stream at the end of this try flushes the buffer. The move must come after
        // the close, or the moved file could be incomplete.
        try (ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
            output.writeObject(data);
        }
        try {
            // On file systems that support it, the replace is atomic, so a reader sees either the
            // old file or the new one.
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // For file systems without atomic moves, this falls back to a plain replacing move.
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String getStoreType() {
        // Fixed tag that identifies this backend to DataStore callers.
        return "LOCAL_FILE";
    }

    @Override
    public String description() {
        // The Spanish label names the local machine's store and shows the absolute path of the
        // data file.
        return "Base local del equipo · " + dataFile.toAbsolutePath();
    }

    public Path getDataFile() {
        return dataFile;
    }

    /** Conserva solo las copias más recientes (por fecha de modificación). */
    private void pruneBackups(Path backupDir, int keep) {
        // The listing stream is closed by the try. Any failure in listing, sorting or deleting
        // ends pruning silently, and the save that triggered it still goes ahead.
        try (Stream<Path> files = Files.list(backupDir)) {
            // Comparing b to a sorts newest first. A file whose time cannot be read compares
            // equal, so it stays wherever the sort leaves it.
            List<Path> ordered = files.filter(Files::isRegularFile)
                    .sorted((a, b) -> {
                        try {
                            return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
                        } catch (IOException e) {
                            return 0;
                        }
                    }).toList();
            // Everything from index keep onward is deleted. For example, with 25 files and keep
            // 20, indexes 20 to 24 (the five oldest) are removed.
            for (int i = keep; i < ordered.size(); i++) {
                Files.deleteIfExists(ordered.get(i));
            }
        } catch (Exception ignored) {
        }
    }

    public static AppData normalizeLegacy(AppData data) {
        // This builds a throwaway store only to reach the instance normalizer. The named file is
        // never opened, because normalizeData and createDefaultData never use dataFile.
        return new FileDataStore(Paths.get("legacy-normalize.bin")).normalizeData(data);
    }

    public static AppData createLegacyDefaults() {
        // Same pattern as normalizeLegacy: the path is only needed to build the instance, and the
        // returned defaults come from createDefaultData.
        return new FileDataStore(Paths.get("legacy-defaults.bin")).createDefaultData();
    }

    private AppData normalizeData(AppData data) {
        // The old version is captured before it is overwritten at the end, so the one-time product
        // migration below can recognize data saved under schema 6 or earlier.
        int oldSchema = data.schemaVersion;
        // Null fields from older serialized forms are replaced with empty values so later code can
        // iterate and compare without null checks. Collections that already exist are kept as they
        // are.
        if (data.lastCompanyId == null) data.lastCompanyId = "";
        if (data.companies == null) data.companies = new ArrayList<>();
        if (data.documents == null) data.documents = new ArrayList<>();
        if (data.cashMovements == null) data.cashMovements = new ArrayList<>();
        if (data.bankMovements == null) data.bankMovements = new ArrayList<>();
        if (data.plans == null) data.plans = new ArrayList<>();
        if (data.categories == null) data.categories = new ArrayList<>();
        if (data.costCenters == null) data.costCenters = new ArrayList<>();
        if (data.accounts == null) data.accounts = new ArrayList<>();
        if (data.generalCatalogs == null) data.generalCatalogs = new ArrayList<>();
        if (data.generalCatalogItems == null) data.generalCatalogItems = new ArrayList<>();
        if (data.subcategories == null) data.subcategories = new ArrayList<>();
        if (data.customers == null) data.customers = new ArrayList<>();
        if (data.productsServices == null) data.productsServices = new ArrayList<>();
        if (data.inventoryMovements == null) data.inventoryMovements = new ArrayList<>();
        if (data.vatRates == null) data.vatRates = new ArrayList<>();
        if (data.debitNoteReasons == null) data.debitNoteReasons = new ArrayList<>();
        if (data.tasks == null) data.tasks = new ArrayList<>();
        if (data.paymentPromises == null) data.paymentPromises = new ArrayList<>();
        if (data.auditTrail == null) data.auditTrail = new ArrayList<>();
        if (data.electronicInvoices == null) data.electronicInvoices = new ArrayList<>();
        if (data.electronicRetentions == null) data.electronicRetentions = new ArrayList<>();
        if (data.sriConfigs == null) data.sriConfigs = new ArrayList<>();
        if (data.establishments == null) data.establishments = new ArrayList<>();
        if (data.emissionPoints == null) data.emissionPoints = new ArrayList<>();
        if (data.retentionTaxCatalog == null) data.retentionTaxCatalog = new ArrayList<>();
        if (data.communicationConfigs == null) data.communicationConfigs = new ArrayList<>();
        if (data.users == null) data.users = new ArrayList<>();
        if (data.roles == null) data.roles = new ArrayList<>();
        if (data.rideTemplates == null) data.rideTemplates = new ArrayList<>();
        if (data.rideUsageRecords == null) data.rideUsageRecords = new ArrayList<>();
        if (data.proformas == null) data.proformas = new ArrayList<>();
        if (data.printFormats == null) data.printFormats = new ArrayList<>();
        if (data.ownerSystemConfig == null) data.ownerSystemConfig = new OwnerSystemConfig();
        // A null provider list is read as older data and treated as covering all companies. An
        // existing empty list leaves providerAllCompanies untouched.
        if (data.ownerSystemConfig.providerCompanyIds == null) {
            data.ownerSystemConfig.providerCompanyIds = new ArrayList<>();
            data.ownerSystemConfig.providerAllCompanies = true;
        }
        for (RideTemplate template : data.rideTemplates) {
            // Fields that must hold a real value are checked for blank as well as null. Free-text
            // fields only replace null, because an empty text is valid there.
            if (template.paperType == null || template.paperType.isBlank()) {
                template.paperType = "HOJA_A4";
            }
            if (template.layout == null || template.layout.isBlank()) template.layout = "CLASICO_SRI";
            if (template.orientation == null || template.orientation.isBlank()) template.orientation = "VERTICAL";
            if (template.publishState == null || template.publishState.isBlank()) {
                // The publish state derives from the active flag: an active template becomes
                // PUBLICADO, an inactive one INACTIVO.
                template.publishState = template.active ? "PUBLICADO" : "INACTIVO";
            }
            if (template.primaryColor == null || template.primaryColor.isBlank()) template.primaryColor = "#0B3B78";
            // The accent falls back to the primary color after the primary was defaulted. A
            // template with neither color therefore gets #0B3B78 for both.
            if (template.accentColor == null || template.accentColor.isBlank()) template.accentColor = template.primaryColor;
            if (template.fixedHeaderText == null) template.fixedHeaderText = "";
            if (template.fixedBodyText == null) template.fixedBodyText = "";
            if (template.fixedFooterText == null) template.fixedFooterText = "";
            if (template.blockOrder == null || template.blockOrder.isBlank()) {
                template.blockOrder = "LOGO,EMISOR,COMPROBANTE,CLIENTE,DETALLE,TOTALES,PAGO,ADICIONAL,BARRAS,PIE";
            }
        }
        for (ElectronicInvoice invoice : data.electronicInvoices) {
            // Invoices without a document type are treated as FACTURA. Lists and XML fields become
            // empty, so later code can iterate and concatenate them.
            if (invoice.documentType == null || invoice.documentType.isBlank()) invoice.documentType = "FACTURA";
            if (invoice.customerEmail == null) invoice.customerEmail = "";
            if (invoice.customerPhone == null) invoice.customerPhone = "";
            if (invoice.paymentTermUnit == null || invoice.paymentTermUnit.isBlank()) invoice.paymentTermUnit = "dias";
            if (invoice.receiptXml == null) invoice.receiptXml = "";
            if (invoice.authorizationXml == null) invoice.authorizationXml = "";
            if (invoice.additionalFields == null) invoice.additionalFields = new ArrayList<>();
            if (invoice.rideTemplateId == null) invoice.rideTemplateId = "";
        }
        for (ElectronicInvoice invoice : data.electronicInvoices) {
            // Cancellation fields become empty strings so they compare as empty instead of null.
            if (invoice.cancellationState == null) invoice.cancellationState = "";
            if (invoice.cancellationReason == null) invoice.cancellationReason = "";
            if (invoice.cancellationUser == null) invoice.cancellationUser = "";
            if (invoice.cancellationReference == null) invoice.cancellationReference = "";
        }
        for (ElectronicRetention retention : data.electronicRetentions) {
            if (retention.cancellationState == null) retention.cancellationState = "";
            if (retention.cancellationReason == null) retention.cancellationReason = "";
            if (retention.cancellationUser == null) retention.cancellationUser = "";
            if (retention.cancellationReference == null) retention.cancellationReference = "";
            if (retention.additionalFields == null) retention.additionalFields = new ArrayList<>();
        }
        for (Company company : data.companies) {
            if (company.matrixAddress == null) company.matrixAddress = "";
            if (company.email == null) company.email = "";
            if (company.phone == null) company.phone = "";
            if (company.logoPath == null) company.logoPath = "";
            // Blank or missing values fall back to NO for accounting obligation and GENERAL for
            // the regime type.
            if (company.accountingObliged == null || company.accountingObliged.isBlank()) company.accountingObliged = "NO";
            if (company.specialContributor == null) company.specialContributor = "";
            if (company.rimpeType == null || company.rimpeType.isBlank()) company.rimpeType = "GENERAL";
            if (company.retentionAgentResolution == null) company.retentionAgentResolution = "";
            if (company.additionalInfo == null) company.additionalInfo = "";
            // A non-positive final-consumer limit becomes 50. That includes the zero Java
            // serialization leaves in a primitive field absent from older data. Any positive value
            // is kept.
            if (company.finalConsumerMaxAmount <= 0) company.finalConsumerMaxAmount = 50;
        }
        for (Customer customer : data.customers) {
            if (customer.usualIncomeRetention == null) customer.usualIncomeRetention = "";
            if (customer.usualVatRetention == null) customer.usualVatRetention = "";
            if (customer.rimpe == null) customer.rimpe = "";
            if (customer.representative == null) customer.representative = "";
            if (customer.seller == null) customer.seller = "";
            if (customer.vehiclePlates == null) customer.vehiclePlates = "";
            if (customer.driver == null) customer.driver = "";

            if (customer.idType == null) customer.idType = "";
            if (customer.tradeName == null) customer.tradeName = "";
            // A customer without a role is treated as CLIENTE. Price list and payment method get
            // "1" and "01" only when blank, so existing choices survive.
            if (customer.role == null || customer.role.isBlank()) customer.role = "CLIENTE";
            if (customer.contactPerson == null) customer.contactPerson = "";
            if (customer.province == null) customer.province = "";
            if (customer.city == null) customer.city = "";
            if (customer.address == null) customer.address = "";
            if (customer.addressReference == null) customer.addressReference = "";
            if (customer.priceList == null || customer.priceList.isBlank()) customer.priceList = "1";
            if (customer.defaultPaymentMethod == null || customer.defaultPaymentMethod.isBlank()) {
                customer.defaultPaymentMethod = "01";
            }
            if (customer.email == null) customer.email = "";
            if (customer.phone == null) customer.phone = "";
            if (customer.note == null) customer.note = "";

            // Privacy fields default to a contractual basis and data collected directly from the
            // holder. The note just becomes empty.
            if (customer.privacyLegalBasis == null || customer.privacyLegalBasis.isBlank()) customer.privacyLegalBasis = "CONTRACTUAL";
            if (customer.dataSource == null || customer.dataSource.isBlank()) customer.dataSource = "DIRECTO_DEL_TITULAR";
            if (customer.privacyNote == null) customer.privacyNote = "";

        }
        // Each SRI config normalizes its own fields. This runs before seedCompanyEstablishments,
        // which reads establishment and sequential values from these configs.
        for (SriCompanyConfig config : data.sriConfigs) config.normalize();
        // One-time migration: data from a schema below 7 gets every product allowed on invoices
        // and credit notes. From 7 on, the stored flags are left alone. After the normalized data
        // is saved with version 22, this does not run again.
        if (oldSchema < 7) {
            for (ProductService service : data.productsServices) {
                service.allowInvoice = true;
                service.allowCreditNote = true;
            }
        }
        for (ProductService service : data.productsServices) {
            // A blank unit becomes UNIDAD, and a blank warehouse becomes PRINCIPAL, on every load.
            if (service.unit == null || service.unit.isBlank()) service.unit = "UNIDAD";
            if (service.defaultWarehouse == null || service.defaultWarehouse.isBlank()) {
                service.defaultWarehouse = "PRINCIPAL";
            }
        }
        // Catalogs and roles are seeded before establishments. Establishment and emission-point
        // seeding needs the collections filled in above.
        seedDefaultCatalogs(data);
        seedRoles(data);
        seedCompanyEstablishments(data);
        for (UserAccount user : data.users) {
            // Users get an empty insertion-ordered set of allowed points and an empty default
            // point rather than nulls.
            if (user.allowedEmissionPointIds == null) user.allowedEmissionPointIds = new LinkedHashSet<>();
            if (user.defaultEmissionPointId == null) user.defaultEmissionPointId = "";
        }
        // Stamps the current schema. Anything that passed through here is treated as fully
        // migrated.
        data.schemaVersion = 22;
        return data;
    }

    private AppData createDefaultData() {
        // There is no normalization pass and no establishment seeding here. Seeding works on
        // whatever collections a new AppData starts with.
        AppData data = new AppData();
        seedDefaultCatalogs(data);
        seedRoles(data);
        return data;
    }

    private void seedRoles(AppData data) {
        // Each system role is added only when no role with its id exists. An edited ROLE_ADMIN
        // keeps its edits, and repeated loads add nothing.
        if (data.roles.stream().noneMatch(role -> "ROLE_ADMIN".equals(role.id))) {
            RoleProfile role = new RoleProfile();
            role.id = "ROLE_ADMIN";
            role.name = "Administrador";
            role.description = "Acceso total al sistema";
            role.permissions.add("ADMIN_ALL");
            role.active = true;
            role.systemRole = true;
            data.roles.add(role);
        }
        if (data.roles.stream().noneMatch(role -> "ROLE_CONSULTA".equals(role.id))) {
            RoleProfile role = new RoleProfile();
            role.id = "ROLE_CONSULTA";
            role.name = "Consulta";
            role.description = "Consulta sin operaciones sensibles";
            // The consultation role receives view-only permissions. ADMIN_ALL is granted only to
            // the administrator role.
            role.permissions.addAll(Set.of(
                    "DASHBOARD_VIEW", "COMPANY_VIEW", "CUSTOMER_VIEW", "PRODUCT_VIEW",
                    "TAXDOC_VIEW", "EINVOICE_VIEW", "FINANCE_RECEIVABLES", "BANK_VIEW",
                    "TASKS_VIEW", "MANAGEMENT_VIEW", "HISTORY_VIEW"
            ));
            role.active = true;
            role.systemRole = true;
            data.roles.add(role);
        }
    }

    private void seedCompanyEstablishments(AppData data) {
        for (ElectronicInvoice invoice : data.electronicInvoices) {
            if (invoice.cancellationState == null) invoice.cancellationState = "";
            if (invoice.cancellationReason == null) invoice.cancellationReason = "";
            if (invoice.cancellationUser == null) invoice.cancellationUser = "";
            if (invoice.cancellationReference == null) invoice.cancellationReference = "";
        }
        for (ElectronicRetention retention : data.electronicRetentions) {
            if (retention.cancellationState == null) retention.cancellationState = "";
            if (retention.cancellationReason == null) retention.cancellationReason = "";
            if (retention.cancellationUser == null) retention.cancellationUser = "";
            if (retention.cancellationReference == null) retention.cancellationReference = "";
            if (retention.additionalFields == null) retention.additionalFields = new ArrayList<>();
        }
        // For each company, a default establishment and emission points are created only when none
        // exist for it, so user-made ones are never replaced.
        for (Company company : data.companies) {
            // This takes the first SRI config with a matching company id, or null. With null,
            // every derived value falls back to code "001" and sequential 1.
            SriCompanyConfig config = data.sriConfigs.stream()
                    .filter(candidate -> Objects.equals(candidate.companyId, company.id))
                    .findFirst().orElse(null);
            if (data.establishments.stream().noneMatch(e -> Objects.equals(e.companyId, company.id))) {
                Establishment establishment = new Establishment();
                // The id uses the raw config text, while the code is padded. For example,
                // config.establishment "2" gives id EST-<company>-2 but code 002.
                establishment.id = "EST-" + company.id + "-" + (config == null
                        ? "001" : config.establishment);
                establishment.companyId = company.id;
                establishment.code = padCode(config == null
                        ? "001" : config.establishment);
                establishment.commercialName = company.tradeName == null ? "" : company.tradeName;
                // The address comes from the SRI config when present and not blank, otherwise from
                // the company's matrix address.
                establishment.address = config == null || blank(config.establishmentAddress)
                        ? company.matrixAddress : config.establishmentAddress;
                establishment.type = "MATRIZ";
                establishment.logoPath = company.logoPath;
                data.establishments.add(establishment);
            }
            // This uses the first active establishment for the company. If the company has
            // establishments but none is active, emission-point seeding is skipped for it.
            Establishment establishment = data.establishments.stream()
                    .filter(e -> Objects.equals(e.companyId, company.id) && e.active)
                    .findFirst().orElse(null);
            if (establishment == null) continue;
            // Seeding happens only when the company has no emission points at all. Four points are
            // created, one per document code, all sharing the code padded from
            // config.emissionPoint.
            if (data.emissionPoints.stream().noneMatch(p -> Objects.equals(p.companyId, company.id))) {
                String code = padCode(config == null
                        ? "001" : config.emissionPoint);
                // Each document code takes its matching counter from the config: 01 the invoice
                // sequential, 04 credit note, 05 debit note, 07 retention.
                addEmissionPoint(data, company.id, establishment.id, code, "01",
                        config == null ? 1 : config.nextInvoiceSequential);
                addEmissionPoint(data, company.id, establishment.id, code, "04",
                        config == null ? 1 : config.nextCreditNoteSequential);
                addEmissionPoint(data, company.id, establishment.id, code, "05",
                        config == null ? 1 : config.nextDebitNoteSequential);
                addEmissionPoint(data, company.id, establishment.id, code, "07",
                        config == null ? 1 : config.nextRetentionSequential);
            }
        }
    }

    private void addEmissionPoint(AppData data, String companyId, String establishmentId,
                                  String code, String documentCode, int sequential) {
        EmissionPointConfig point = new EmissionPointConfig();
        // The establishment id already contains the company id. For example, company C1,
        // establishment EST-C1-001, code 001 and document 04 give PE-C1-EST-C1-001-001-04.
        point.id = "PE-" + companyId + "-" + establishmentId + "-" + code + "-" + documentCode;
        point.companyId = companyId;
        point.establishmentId = establishmentId;
        point.code = code;
        point.documentCode = documentCode;
        // The counter is clamped to at least 1, so a config value of 0 or below starts at 1.
        point.nextSequential = Math.max(1, sequential);
        data.emissionPoints.add(point);
    }

    /** Deja solo los dígitos y los completa a tres posiciones; "001" si no es numérico. */
    private static String padCode(String value) {
        // Non-digits are stripped first, so "P-2" becomes "2" and then "002".
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        try {
            // With no digits the code defaults to 1, giving "001". Longer numbers keep all their
            // digits ("1234" stays "1234"). A digit run too large for an int fails parsing and
            // yields "001".
            return "%03d".formatted(Integer.parseInt(digits.isBlank() ? "1" : digits));
        } catch (Exception e) {
            return "001";
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private void seedDefaultCatalogs(AppData data) {
        // Each VAT rate is added only when absent (see addVatRate), so running on every load
        // leaves existing and edited rates in place. The last argument decides whether a newly
        // added rate starts active.
        addVatRate(data, "IVA000", "IVA_0", "IVA 0%", 0, "0", true);
        addVatRate(data, "IVA012", "IVA_12", "IVA 12%", 12, "2", false);
        addVatRate(data, "IVA014", "IVA_14", "IVA 14%", 14, "3", false);
        addVatRate(data, "IVA015", "IVA_GENERAL", "IVA 15%", 15, "4", true);
        addVatRate(data, "IVA005", "IVA_5", "IVA 5%", 5, "5", true);
        addVatRate(data, "IVANOOBJ", "IVA_NO_OBJETO", "No objeto de impuesto", 0, "6", true);
        addVatRate(data, "IVAEXENTO", "IVA_EXENTO", "Exento de IVA", 0, "7", true);
        addVatRate(data, "IVADIF", "IVA_DIFERENCIADO", "IVA diferenciado", 8, "8", false);
        addVatRate(data, "IVA013", "IVA_13", "IVA 13%", 13, "10", false);

        // Reasons are seeded only into an empty list. Once any reason exists, nothing is added
        // back, even if one of these two was deleted.
        if (data.debitNoteReasons.isEmpty()) {
            DebitNoteReason mora = new DebitNoteReason();
            mora.id = "NDM001";
            mora.code = "MORA";
            mora.name = "Interés por mora";
            mora.vatProfileCode = "IVA_GENERAL";
            mora.note = "Plantilla editable; validar tratamiento tributario antes de usar.";
            data.debitNoteReasons.add(mora);

            DebitNoteReason gasto = new DebitNoteReason();
            gasto.id = "NDM002";
            gasto.code = "GASTO";
            gasto.name = "Recuperación de costos o gastos";
            gasto.vatProfileCode = "IVA_GENERAL";
            gasto.note = "Plantilla editable; validar tratamiento tributario antes de usar.";
            data.debitNoteReasons.add(gasto);
        }

        // The same rule applies here: the initial retention codes go only into an empty catalog.
        if (data.retentionTaxCatalog.isEmpty()) {
            addRetentionEntry(data, "RETIVA08", "IVA", "8",
                    "No procede retención IVA", 0);
            addRetentionEntry(data, "RETIVA07", "IVA", "7",
                    "Retención 0 IVA", 0);
            addRetentionEntry(data, "RETIVA10", "IVA", "10",
                    "Retención 20 IVA", 20);
            addRetentionEntry(data, "RETIVA01", "IVA", "1",
                    "Retención 30 IVA", 30);
            addRetentionEntry(data, "RETIVA11", "IVA", "11",
                    "Retención 50 IVA", 50);
            addRetentionEntry(data, "RETIVA02", "IVA", "2",
                    "Retención 70 IVA", 70);
            addRetentionEntry(data, "RETIVA03", "IVA", "3",
                    "Retención 100 IVA", 100);
        }
        for (RetentionTaxCatalogEntry entry : data.retentionTaxCatalog) {
            // An entry with id RETR344 is switched off and annotated on every load, so
            // reactivating it by hand does not survive the next read.
            if ("RETR344".equals(entry.id)) {
                entry.active = false;
                entry.note = "Código inicial obsoleto; reemplazado por catálogo versionado.";
            }
        }
        // The CSV import runs on every normalization and also for fresh defaults. Its failures
        // propagate as IllegalStateException.
        importRetentionCsv(data);
    }

    /** Importa los catálogos de retenciones desde config/sri si los archivos existen. */
    private void importRetentionCsv(AppData data) {
        // This relative path resolves against the process working directory, so whether the import
        // happens depends on where the application was started.
        Path csv = Paths.get("config", "sri", "catalogo_retenciones_referencia_sri.csv");
        if (Files.isRegularFile(csv)) {
            try {
                for (var raw : RetentionCatalogService.parseCsv(
                        Files.readString(csv))) {
                    // Rows with fewer than seven cells are skipped, and so is a header row whose
                    // first cell is taxType.
                    if (raw.size() < 7 || raw.get(0).equals("taxType")) continue;
                    String type = raw.get(0);
                    String code = raw.get(1);
                    // Duplicates are detected by tax type and code only, so a code already in the
                    // catalog, whether seeded or imported earlier, is not added again whatever its
                    // date.
                    if (data.retentionTaxCatalog.stream().anyMatch(e ->
                            type.equals(e.taxType) && code.equals(e.code))) continue;
                    RetentionTaxCatalogEntry entry = new RetentionTaxCatalogEntry();
                    entry.id = "RETREF-" + type + "-" + code;
                    entry.taxType = type;
                    entry.code = code;
                    entry.name = raw.get(2);
                    // A bad percentage or date throws and ends the whole import. Entries already
                    // added in this pass stay in the catalog.
                    entry.percentage = Double.parseDouble(raw.get(3));
                    // A blank date leaves validFrom null. Otherwise the text must be an ISO date
                    // such as yyyy-MM-dd.
                    entry.validFrom = raw.get(4).isBlank() ? null
                            : LocalDate.parse(raw.get(4));
                    // Only the exact text "SI" marks a free percentage. Any other value, including
                    // lowercase, gives false.
                    entry.freePercentage = "SI".equals(raw.get(6));
                    entry.note = "Referencia histórica aportada por el usuario; "
                            + "revisar regímenes especiales.";
                    data.retentionTaxCatalog.add(entry);
                }
            } catch (Exception ex) {
                throw new IllegalStateException("No se pudo cargar el catálogo histórico", ex);
            }
        }

        // Reforma de retenciones 2026: se omiten las entradas generales ya registradas
        // con el mismo tipo, código y vigencia.
        Path reform = Paths.get("config", "sri", "catalogo_retenciones_2026.csv");
        if (Files.isRegularFile(reform)) {
            try {
                List<RetentionTaxCatalogEntry> imported =
                        new ArrayList<>(RetentionCatalogService.importCatalog(reform, ""));
                // This drops imported entries that match an existing entry with a blank companyId
                // on type, code and validity date. Unlike the first import, a code with a
                // different validity date is kept.
                imported.removeIf(entry -> data.retentionTaxCatalog.stream().anyMatch(existing ->
                        existing.taxType.equals(entry.taxType) && existing.code.equals(entry.code)
                                && Objects.equals(existing.validFrom, entry.validFrom)
                                && existing.companyId.isBlank()));
                // A merge happens only when something new remains. The list mergeCatalog returns
                // replaces the catalog field.
                if (!imported.isEmpty()) {
                    data.retentionTaxCatalog =
                            RetentionCatalogService.mergeCatalog(data.retentionTaxCatalog, imported);
                }
            } catch (Exception reformError) {
                throw new IllegalStateException(
                        "No se pudo cargar la reforma de retenciones 2026", reformError);
            }
        }
    }

    private void addVatRate(AppData data, String id, String profileCode, String name,
                            double percentage, String sriCode, boolean active) {
        // && binds tighter than ||, so a rate is skipped when its id exists, or when both the SRI
        // code and a percentage within 0.0001 match. For example, a user rate with code "4" at 15
        // blocks IVA015, while code "4" at 12 does not.
        if (data.vatRates.stream().anyMatch(rate -> id.equals(rate.id) || sriCode.equals(rate.sriPercentageCode)
                && Math.abs(rate.percentage - percentage) < 0.0001)) return;
        VatRate rate = new VatRate();
        rate.id = id;
        rate.profileCode = profileCode;
        rate.name = name;
        rate.percentage = percentage;
        rate.sriPercentageCode = sriCode;
        rate.active = active;
        rate.note = "Catálogo SRI Tabla 17 · ficha 2.34. Active únicamente las tarifas "
                + "aplicables a su operación y vigencia.";
        data.vatRates.add(rate);
    }

    private void addRetentionEntry(AppData data, String id, String type, String code, String name,
                                   double percentage) {
        // This adds the entry unconditionally. Its callers avoid duplicates by seeding only an
        // empty catalog. Fields not set here, such as validFrom, keep the entry's own defaults.
        RetentionTaxCatalogEntry entry = new RetentionTaxCatalogEntry();
        entry.id = id;
        entry.taxType = type;
        entry.code = code;
        entry.name = name;
        entry.percentage = percentage;
        entry.note = "Catálogo inicial editable. Verificar vigencia normativa antes de emitir.";
        data.retentionTaxCatalog.add(entry);
    }
}
