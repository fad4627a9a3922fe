/*
 * Runs a Swing wizard that copies selected configuration blocks from one registered taxpayer
 * database to another. It lists active tenants from the master store and shows a dialog with
 * source and target combos and eleven checkboxes. After validation and a second confirmation, it
 * opens both HSQL stores, backs up the target, reads both AppData graphs and changes only the
 * target graph, block by block, before writing it once. Most blocks replace the target company's
 * rows with deep copies of the source company's rows, giving each copy a new id and the target
 * company id. References between copies are remapped through old-to-new id maps, and the RIDE map
 * is reused by the establishments block, so block order matters. Any exception, including a
 * validation failure, ends in an error dialog showing its root cause, and every store still open
 * is shut down.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.DebitNoteReason;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.PrintFormatDefinition;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Herramienta independiente para copiar bloques de configuración entre contribuyentes.
 *
 * <p>Copia únicamente catálogos, parámetros, diseños, formatos de impresión y estructuras
 * maestras permitidas entre contribuyentes diferentes.
 *
 * <p>Nunca copia: RUC, razón social, documentos, terceros, saldos, usuarios, contraseñas,
 * certificados SRI ni secuenciales usados.
 */
public final class ConfigCopyTool {

    /**
     * The private constructor keeps the class from being instantiated; all behaviour lives in
     * static methods.
     */
    private ConfigCopyTool() {
        // Herramienta utilitaria.
    }

    /**
     * Entry point of the standalone tool; arguments are ignored.
     */
    public static void main(String[] args) {
        // Building and showing Swing components must happen on the event dispatch thread, so the
        // wizard is queued there instead of running on the main thread.
        SwingUtilities.invokeLater(ConfigCopyTool::runCopyWizard);
    }

    /**
     * Does the whole flow in one method on the event thread: pick tenants and blocks, confirm,
     * back up, copy, write, report. The three stores are declared outside the try so the finally
     * block can shut down whichever ones were opened, on any exit path.
     */
    private static void runCopyWizard() {
        // Stops with an error dialog when the install directory is missing, before any store is
        // opened.
        Path base = InstallLocations.baseInstallDir();
        if (!Files.isDirectory(base)) {
            JOptionPane.showMessageDialog(null,
                    "No se encontró FACTIVA 360 en:\n" + base,
                    "Nexora · Copiar configuración", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Each store stays null until it is opened. A non-null value in finally means it still
        // needs a shutdown.
        MasterLocalStore master = null;
        HsqlDataStore source = null;
        HsqlDataStore target = null;
        try {
            // The master store under the install directory holds the tenant registry, and each
            // tenant points to its own database path.
            master = new MasterLocalStore(base.resolve("master").resolve("pritelor-master"));
            List<TenantProfile> tenants = master.listActiveTenants();
            // A copy needs a distinct source and target, so fewer than two active tenants ends the
            // wizard with a message. The finally block still shuts the master store.
            if (tenants.size() < 2) {
                JOptionPane.showMessageDialog(null,
                        "Se requieren al menos dos contribuyentes registrados.");
                return;
            }

            // Both combos get their own array copy of the same tenant list, so either one can
            // select any tenant, including the same one as the other.
            JComboBox<TenantProfile> sourceCombo = new JComboBox<>(tenants.toArray(new TenantProfile[0]));
            JComboBox<TenantProfile> targetCombo = new JComboBox<>(tenants.toArray(new TenantProfile[0]));
            // Preselecting the second tenant as target makes the default pair differ. The size
            // check above already guarantees at least two items.
            if (targetCombo.getItemCount() > 1) {
                targetCombo.setSelectedIndex(1);
            }
            // One shared renderer formats tenants in both combos. Other values fall back to the
            // default text from super.
            DefaultListCellRenderer tenantRenderer = new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof TenantProfile tenant) {
                        // Shows the tax id followed by the trade name, or by the company name when
                        // the trade name is null or blank.
                        setText(tenant.taxId + " · " + ((tenant.tradeName == null || tenant.tradeName.isBlank())
                                ? tenant.companyName : tenant.tradeName));
                    }
                    return this;
                }
            };
            sourceCombo.setRenderer(tenantRenderer);
            targetCombo.setRenderer(tenantRenderer);

            // The initial checked states match the "Recomendado" preset below: parameters,
            // tariffs, debit reasons, RIDE, general catalogs, communication and SRI versions are
            // on; establishments, work catalogs, retention catalog and products are off.
            JCheckBox generalParams = new JCheckBox("Parámetros generales", true);
            JCheckBox tariffs = new JCheckBox("Tarifas / perfiles IVA propios", true);
            JCheckBox debitReasons = new JCheckBox("Motivos de Nota de Débito", true);
            JCheckBox ride = new JCheckBox("Formatos RIDE e impresión", true);
            JCheckBox establishments = new JCheckBox("Establecimientos y puntos de emisión", false);
            JCheckBox catalogs = new JCheckBox("Categorías, subcategorías, centros de costo y cuentas", false);
            JCheckBox generalCatalogs = new JCheckBox("Catálogos generales y sus ítems", true);
            JCheckBox retentionCatalog = new JCheckBox("Catálogo propio de retenciones", false);
            JCheckBox communication = new JCheckBox("Plantillas de correo / WhatsApp", true);
            JCheckBox sriVersions = new JCheckBox("Versiones de comprobantes SRI (sin firma ni secuenciales)", true);
            JCheckBox products = new JCheckBox("Productos / servicios (sin stock ni imágenes)", false);

            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(new EmptyBorder(10, 12, 10, 12));
            JPanel tenantPanel = new JPanel(new GridLayout(2, 2, 8, 6));
            tenantPanel.setBorder(BorderFactory.createTitledBorder("1. Seleccione origen y destino"));
            tenantPanel.add(new JLabel("Copiar DESDE:"));
            tenantPanel.add(sourceCombo);
            tenantPanel.add(new JLabel("Copiar HACIA:"));
            tenantPanel.add(targetCombo);
            panel.add(tenantPanel, BorderLayout.NORTH);

            JPanel optionPanel = new JPanel();
            optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
            optionPanel.setBorder(BorderFactory.createTitledBorder("2. ¿Qué desea copiar?"));
            // Each block gets a row with its checkbox on top and a grey, indented explanation
            // below, built by addOptionRow.
            addOptionRow(optionPanel, generalParams,
                    "Montos y parámetros operativos generales, incluido IVA turismo.");
            addOptionRow(optionPanel, tariffs,
                    "Tarifas y perfiles IVA creados específicamente para el contribuyente.");
            addOptionRow(optionPanel, debitReasons,
                    "Motivos personalizados utilizados en notas de débito.");
            addOptionRow(optionPanel, ride,
                    "Diseños RIDE y formatos de impresión configurados.");
            addOptionRow(optionPanel, establishments,
                    "Establecimientos y puntos de emisión. Los secuenciales comienzan desde 1.");
            addOptionRow(optionPanel, catalogs,
                    "Categorías, subcategorías, centros de costo y cuentas de trabajo del contribuyente.");
            addOptionRow(optionPanel, generalCatalogs,
                    "Catálogos configurables y sus valores, incluidos códigos auxiliares y motivos configurables.");
            addOptionRow(optionPanel, retentionCatalog,
                    "Códigos y porcentajes de retención creados específicamente para el contribuyente.");
            addOptionRow(optionPanel, communication,
                    "Plantillas y preferencias de salida. No copia usuario SMTP ni contraseña protegida.");
            addOptionRow(optionPanel, sriVersions,
                    "Versiones XML de factura/NC/ND/retención. No copia RUC, certificado, clave ni secuenciales.");
            addOptionRow(optionPanel, products,
                    "Maestro de productos/servicios como plantilla. Stock se reinicia en 0 y no copia imágenes.");

            // The option list is taller than a normal dialog, so it scrolls at a fixed preferred
            // size. A unit increment of 16 makes the mouse wheel move at a usable speed.
            JScrollPane optionsScroll = new JScrollPane(optionPanel);
            optionsScroll.setBorder(null);
            optionsScroll.getVerticalScrollBar().setUnitIncrement(16);
            optionsScroll.setPreferredSize(new Dimension(650, 360));

            JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
            JButton suggested = new JButton("Recomendado");
            JButton selectAll = new JButton("Seleccionar todo");
            JButton selectNone = new JButton("Limpiar selección");
            // Restores exactly the initial defaults set when the checkboxes were created. The two
            // lists must be kept in step when a block is added.
            suggested.addActionListener(event -> {
                generalParams.setSelected(true);
                tariffs.setSelected(true);
                debitReasons.setSelected(true);
                ride.setSelected(true);
                establishments.setSelected(false);
                catalogs.setSelected(false);
                generalCatalogs.setSelected(true);
                retentionCatalog.setSelected(false);
                communication.setSelected(true);
                sriVersions.setSelected(true);
                products.setSelected(false);
            });
            // Checks every block. Each new checkbox must be added here and in the other two
            // presets.
            selectAll.addActionListener(event -> {
                generalParams.setSelected(true);
                tariffs.setSelected(true);
                debitReasons.setSelected(true);
                ride.setSelected(true);
                establishments.setSelected(true);
                catalogs.setSelected(true);
                generalCatalogs.setSelected(true);
                retentionCatalog.setSelected(true);
                communication.setSelected(true);
                sriVersions.setSelected(true);
                products.setSelected(true);
            });
            // Clears every block. Pressing OK with nothing checked then fails the at-least-one
            // check further down.
            selectNone.addActionListener(event -> {
                generalParams.setSelected(false);
                tariffs.setSelected(false);
                debitReasons.setSelected(false);
                ride.setSelected(false);
                establishments.setSelected(false);
                catalogs.setSelected(false);
                generalCatalogs.setSelected(false);
                retentionCatalog.setSelected(false);
                communication.setSelected(false);
                sriVersions.setSelected(false);
                products.setSelected(false);
            });
            actionPanel.add(suggested);
            actionPanel.add(selectAll);
            actionPanel.add(selectNone);
            // The preset buttons are appended inside the scrolling option panel, after all the
            // rows, so they scroll with the list.
            optionPanel.add(Box.createVerticalStrut(5));
            optionPanel.add(actionPanel);

            panel.add(optionsScroll, BorderLayout.CENTER);

            JPanel warning = new JPanel(new BorderLayout(6, 6));
            JLabel warningText = new JLabel("<html><b>No se copiarán:</b> RUC, razón social, documentos, "
                    + "terceros, saldos, usuarios, contraseñas, certificados SRI ni secuenciales usados. "
                    + "Productos solo se copian si usted los marca.</html>");
            warningText.setForeground(new Color(120, 50, 30));
            warning.add(warningText, BorderLayout.NORTH);
            JLabel backupNotice = new JLabel("Se generará un respaldo automático de la base DESTINO antes de aplicar cambios.");
            backupNotice.setForeground(new Color(70, 70, 70));
            warning.add(backupNotice, BorderLayout.SOUTH);
            panel.add(warning, BorderLayout.SOUTH);

            // The whole form is the message of a modal OK/Cancel dialog. Any answer other than OK,
            // including closing the window, ends the wizard without touching any database.
            int ok = JOptionPane.showConfirmDialog(null, panel,
                    "Nexora FACTIVA 360 · Copiar configuración",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) {
                return;
            }

            // Selections are read only after the dialog closes. The casts hold because both combos
            // contain only TenantProfile items.
            TenantProfile sourceTenant = (TenantProfile) sourceCombo.getSelectedItem();
            TenantProfile targetTenant = (TenantProfile) targetCombo.getSelectedItem();
            // Tenants are compared by id, not by identity, because each combo holds its own array.
            // The exception is caught below and shown as an error dialog.
            if (sourceTenant == null || targetTenant == null || Objects.equals(sourceTenant.id, targetTenant.id)) {
                throw new IllegalArgumentException("Origen y destino deben ser contribuyentes diferentes.");
            }
            // Refuses an empty selection before any database is opened or backed up.
            if (!generalParams.isSelected() && !tariffs.isSelected() && !debitReasons.isSelected()
                    && !ride.isSelected() && !establishments.isSelected() && !catalogs.isSelected()
                    && !generalCatalogs.isSelected() && !retentionCatalog.isSelected()
                    && !communication.isSelected() && !sriVersions.isSelected() && !products.isSelected()) {
                throw new IllegalArgumentException("Seleccione al menos un bloque de configuración para copiar.");
            }

            // The same bullet text is shown in the confirmation and again in the final success
            // message.
            String selected = describeSelectedBlocks(generalParams, tariffs, debitReasons, ride,
                    establishments, catalogs, generalCatalogs, retentionCatalog,
                    communication, sriVersions, products);
            // A second Yes/No confirmation lists the source, target and blocks. Only an explicit
            // Yes reaches the point where databases are opened.
            int confirm = JOptionPane.showConfirmDialog(null,
                    "ORIGEN:\n" + sourceTenant.taxId + " · " + sourceTenant.companyName
                            + "\n\nDESTINO:\n" + targetTenant.taxId + " · " + targetTenant.companyName
                            + "\n\nSE COPIARÁ:\n" + selected
                            + "\n\nAntes se respaldará la base destino. ¿Continuar?",
                    "Confirmar copia de configuración",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }

            // Both stores open only after both confirmations, so cancelling never opens a tenant
            // database.
            source = new HsqlDataStore(Paths.get(sourceTenant.databasePath));
            target = new HsqlDataStore(Paths.get(targetTenant.databasePath));
            // The timestamp runs from year down to second, separated by an underscore, so backup
            // names sort by time and stay distinct for each second.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path backup = InstallLocations.maintenanceDir().resolve("Antes_Copiar_Config_"
                    + safe(targetTenant.taxId) + "_" + stamp);
            // The target is backed up before it is read or changed. If anything later fails, this
            // backup holds the state from before the copy.
            target.createBackup(backup);

            // The source graph is only read and never written back. All changes go into
            // targetData, which is persisted once at the end.
            AppData sourceData = source.read();
            AppData targetData = target.read();
            // Each database is expected to hold its own company record, and copied rows are moved
            // from the source company's id to the target company's id.
            Company sourceCompany = findInternalCompany(sourceData);
            Company targetCompany = findInternalCompany(targetData);
            // Without either company no block can be mapped. The backup already exists, but the
            // target is left unchanged.
            if (sourceCompany == null || targetCompany == null) {
                throw new IllegalStateException("No se encontró la empresa interna en origen o destino.");
            }

            // Overwrites five scalar fields on the target company: the final-consumer limit and
            // the tourism VAT settings. Nothing is removed or re-identified here.
            if (generalParams.isSelected()) {
                targetCompany.finalConsumerMaxAmount = sourceCompany.finalConsumerMaxAmount;
                targetCompany.tourismVatActive = sourceCompany.tourismVatActive;
                targetCompany.tourismVatRate = sourceCompany.tourismVatRate;
                targetCompany.tourismVatStartDate = sourceCompany.tourismVatStartDate;
                targetCompany.tourismVatDecree = sourceCompany.tourismVatDecree;
            }

            // The same pattern is used by most blocks: drop every target row owned by the target
            // company, then append a copy of each source-company row. Rows of other companies in
            // the target are kept.
            if (tariffs.isSelected()) {
                // Removal comes before insertion, so the later add loop never sees its own copies
                // as deletable, and running the copy twice does not duplicate rows.
                targetData.vatRates.removeIf(vat -> Objects.equals(vat.companyId, targetCompany.id));
                for (VatRate original : sourceData.vatRates) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        // deepCopy serializes and deserializes the row, so changing the copy never
                        // changes the source graph, including nested objects.
                        VatRate copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("VAT");
                        copy.companyId = targetCompany.id;
                        targetData.vatRates.add(copy);
                    }
                }
                // The target's old VAT rows were just deleted and the copies have new ids, so any
                // stored tourism VAT rate id would point at a missing row. It is cleared instead
                // of remapped.
                targetCompany.tourismVatRateId = "";
            }

            // Debit note reasons are replaced the same way. Their product reference is cleared
            // because product ids are not shared between databases.
            if (debitReasons.isSelected()) {
                targetData.debitNoteReasons.removeIf(reason -> Objects.equals(reason.companyId, targetCompany.id));
                for (DebitNoteReason original : sourceData.debitNoteReasons) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        DebitNoteReason copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("NDR");
                        copy.companyId = targetCompany.id;
                        // A product id from the source database has no meaning in the target, even
                        // when the products block is copied too, because that block assigns new
                        // ids.
                        copy.productServiceId = "";
                        targetData.debitNoteReasons.add(copy);
                    }
                }
            }

            // This map is declared outside the RIDE block so the establishments block can reuse
            // it. It stays empty when RIDE is not selected, and then emission point template
            // references become blank.
            Map<String, String> rideIds = new HashMap<>();
            if (ride.isSelected()) {
                targetData.rideTemplates.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                targetData.printFormats.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                // Templates are copied before print formats so that rideIds is complete when
                // formats look up their template.
                for (RideTemplate original : sourceData.rideTemplates) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        RideTemplate copy = deepCopy(original);
                        String oldId = original.id;
                        copy.id = UniqueIdUtil.withUniqueSuffix("RIDE");
                        copy.companyId = targetCompany.id;
                        copy.establishmentId = "";
                        rideIds.put(oldId, copy.id);
                        targetData.rideTemplates.add(copy);
                    }
                }
                for (PrintFormatDefinition original : sourceData.printFormats) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        PrintFormatDefinition copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("PF");
                        copy.companyId = targetCompany.id;
                        copy.establishmentId = "";
                        // Remaps the template reference to the new id. A format whose template was
                        // not among the copied source-company templates gets a blank reference.
                        copy.rideTemplateId = rideIds.getOrDefault(original.rideTemplateId, "");
                        targetData.printFormats.add(copy);
                    }
                }
            }

            // Replaces establishments and their emission points as one unit, since emission points
            // refer to establishments by id.
            if (establishments.isSelected()) {
                // Emission points are removed first, so no emission point of the target company is
                // left pointing at a deleted establishment.
                targetData.emissionPoints.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                targetData.establishments.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                Map<String, String> establishmentIds = new HashMap<>();
                for (Establishment original : sourceData.establishments) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        Establishment copy = deepCopy(original);
                        String oldId = original.id;
                        copy.id = UniqueIdUtil.withUniqueSuffix("EST");
                        copy.companyId = targetCompany.id;
                        // Logo paths refer to files of the source installation, so copies start
                        // without a logo.
                        copy.logoPath = "";
                        establishmentIds.put(oldId, copy.id);
                        targetData.establishments.add(copy);
                    }
                }
                // Runs after all establishments are copied, so establishmentIds already holds
                // every old-to-new mapping it needs.
                for (EmissionPointConfig original : sourceData.emissionPoints) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        EmissionPointConfig copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("PE");
                        copy.companyId = targetCompany.id;
                        // An emission point whose establishment did not belong to the source
                        // company gets a blank establishment id.
                        copy.establishmentId = establishmentIds.getOrDefault(original.establishmentId, "");
                        // Sequentials restart at 1 in the target. Used numbers from the source are
                        // never carried over.
                        copy.nextSequential = 1;
                        // Looks in the map filled by the RIDE block. Without that block the map is
                        // empty and both template references become blank.
                        copy.rideTemplateFullId = rideIds.getOrDefault(original.rideTemplateFullId, "");
                        copy.rideTemplateThermalId = rideIds.getOrDefault(original.rideTemplateThermalId, "");
                        targetData.emissionPoints.add(copy);
                    }
                }
            }

            // Replaces four lists owned by the target company: categories, subcategories, cost
            // centers and accounts. Only subcategories hold references that must be remapped.
            if (catalogs.isSelected()) {
                targetData.categories.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                targetData.subcategories.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                targetData.costCenters.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                targetData.accounts.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                Map<String, String> categoryIds = new HashMap<>();
                for (NamedItem original : sourceData.categories) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        NamedItem copy = deepCopy(original);
                        String oldId = original.id;
                        copy.id = UniqueIdUtil.withUniqueSuffix("CAT");
                        copy.companyId = targetCompany.id;
                        // Categories are copied flat with no parent. The parent link is used only
                        // by subcategories, through categoryIds.
                        copy.parentId = "";
                        categoryIds.put(oldId, copy.id);
                        targetData.categories.add(copy);
                    }
                }
                for (NamedItem original : sourceData.subcategories) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        NamedItem copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("SUB");
                        copy.companyId = targetCompany.id;
                        // Points the subcategory at the copied category. A parent outside the
                        // source company's categories yields a blank parent id.
                        copy.parentId = categoryIds.getOrDefault(original.parentId, "");
                        targetData.subcategories.add(copy);
                    }
                }
                for (NamedItem original : sourceData.costCenters) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        NamedItem copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("CC");
                        copy.companyId = targetCompany.id;
                        targetData.costCenters.add(copy);
                    }
                }
                for (NamedItem original : sourceData.accounts) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        NamedItem copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("ACC");
                        copy.companyId = targetCompany.id;
                        targetData.accounts.add(copy);
                    }
                }
            }

            // General catalog items are owned through their catalog's id rather than a company id,
            // so ownership is resolved through the catalog sets built here.
            if (generalCatalogs.isSelected()) {
                // Ids of the source company's catalogs decide which source items are copied.
                Set<String> sourceCatalogIds = new HashSet<>();
                for (GeneralCatalog catalog : sourceData.generalCatalogs) {
                    if (Objects.equals(catalog.companyId, sourceCompany.id)) {
                        sourceCatalogIds.add(catalog.id);
                    }
                }
                // Collected before the target catalogs are removed. Once they are gone, their
                // items could no longer be matched to the target company.
                Set<String> targetCatalogIds = new HashSet<>();
                for (GeneralCatalog catalog : targetData.generalCatalogs) {
                    if (Objects.equals(catalog.companyId, targetCompany.id)) {
                        targetCatalogIds.add(catalog.id);
                    }
                }
                // Items go first, then their catalogs, so no item is left pointing at a removed
                // catalog.
                targetData.generalCatalogItems.removeIf(item -> targetCatalogIds.contains(item.catalogId));
                targetData.generalCatalogs.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                Map<String, String> generalCatalogIds = new HashMap<>();
                for (GeneralCatalog original : sourceData.generalCatalogs) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        GeneralCatalog copy = deepCopy(original);
                        String oldId = original.id;
                        copy.id = UniqueIdUtil.withUniqueSuffix("GC");
                        copy.companyId = targetCompany.id;
                        generalCatalogIds.put(oldId, copy.id);
                        targetData.generalCatalogs.add(copy);
                    }
                }
                // Items are chosen by source catalog membership. Every catalog id in
                // sourceCatalogIds was given a new id in the loop above.
                for (GeneralCatalogItem original : sourceData.generalCatalogItems) {
                    if (sourceCatalogIds.contains(original.catalogId)) {
                        GeneralCatalogItem copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("GCI");
                        copy.catalogId = generalCatalogIds.getOrDefault(original.catalogId, "");
                        // Items whose catalog received no new id are skipped instead of being
                        // stored with a blank catalog reference.
                        if (!copy.catalogId.isBlank()) {
                            targetData.generalCatalogItems.add(copy);
                        }
                    }
                }
            }

            // Retention codes and percentages owned by the target company are replaced by copies
            // of the source company's entries, with no references to remap.
            if (retentionCatalog.isSelected()) {
                targetData.retentionTaxCatalog.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                for (RetentionTaxCatalogEntry original : sourceData.retentionTaxCatalog) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        RetentionTaxCatalogEntry copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("RET");
                        copy.companyId = targetCompany.id;
                        targetData.retentionTaxCatalog.add(copy);
                    }
                }
            }

            // Handles both the target company's own config and the global config, which has a null
            // or blank company id. Each copy keeps the target's mail server and credentials where
            // the target had them.
            if (communication.isSelected()) {
                // The global config (blank companyId) is the one the program uses (AppService.getCommunicationConfig).
                List<CommunicationConfig> previousConfigs = new ArrayList<>(targetData.communicationConfigs);
                // The snapshot was taken before this removal, so the target's old SMTP settings
                // can still be found after their configs are deleted.
                targetData.communicationConfigs.removeIf(item -> Objects.equals(item.companyId, targetCompany.id) || item.companyId == null || item.companyId.isBlank());
                for (CommunicationConfig original : sourceData.communicationConfigs) {
                    // A null or blank company id counts as global, so the source's global config
                    // is copied along with its company-specific one.
                    if (Objects.equals(original.companyId, sourceCompany.id) || original.companyId == null || original.companyId.isBlank()) {
                        CommunicationConfig copy = deepCopy(original);
                        // Global copies stay global as an empty string, not null. Company copies
                        // move to the target company id.
                        copy.companyId = original.companyId == null || original.companyId.isBlank() ? "" : targetCompany.id;
                        // Finds the target's earlier config with the same key, treating a null
                        // company id as "". For example, a source global config matches the
                        // target's old global config.
                        CommunicationConfig previous = previousConfigs.stream()
                                .filter(item -> Objects.equals(item.companyId == null ? "" : item.companyId, copy.companyId))
                                .findFirst().orElse(null);
                        // The target keeps its own mail server and account.
                        if (previous != null) {
                            // Host, port and TLS come from the target's earlier config when there
                            // is one. With no earlier config they keep the source's values.
                            copy.smtpHost = previous.smtpHost;
                            copy.smtpPort = previous.smtpPort;
                            copy.smtpTls = previous.smtpTls;
                        }
                        // Unlike the host, the user and protected password never come from the
                        // source. Without an earlier target config they are blank.
                        copy.smtpUser = previous == null ? "" : previous.smtpUser;
                        copy.smtpPasswordProtected = previous == null ? "" : previous.smtpPasswordProtected;
                        targetData.communicationConfigs.add(copy);
                    }
                }
            }

            // Copies only the four XML version fields of the source company's SRI config. All
            // other fields of the target config are left alone.
            if (sriVersions.isSelected()) {
                SriCompanyConfig sourceSri = sourceData.sriConfigs.stream()
                        .filter(item -> Objects.equals(item.companyId, sourceCompany.id))
                        .findFirst().orElse(null);
                // If the source company has no SRI config, this block changes nothing.
                if (sourceSri != null) {
                    SriCompanyConfig targetSri = targetData.sriConfigs.stream()
                            .filter(item -> Objects.equals(item.companyId, targetCompany.id))
                            .findFirst().orElse(null);
                    // A missing target config is created with only the company id set, so the
                    // version fields below have a place to go.
                    if (targetSri == null) {
                        targetSri = new SriCompanyConfig();
                        targetSri.companyId = targetCompany.id;
                        targetData.sriConfigs.add(targetSri);
                    }
                    // The versions are assigned in place on the target's existing object. The
                    // config is not replaced, so its other settings survive.
                    targetSri.invoiceVersion = sourceSri.invoiceVersion;
                    targetSri.creditNoteVersion = sourceSri.creditNoteVersion;
                    targetSri.debitNoteVersion = sourceSri.debitNoteVersion;
                    targetSri.retentionVersion = sourceSri.retentionVersion;
                }
            }

            // Products are copied as a template: the target company's products are replaced, with
            // new ids, stock reset to zero and no image.
            if (products.isSelected()) {
                targetData.productsServices.removeIf(item -> Objects.equals(item.companyId, targetCompany.id));
                for (ProductService original : sourceData.productsServices) {
                    if (Objects.equals(original.companyId, sourceCompany.id)) {
                        ProductService copy = deepCopy(original);
                        copy.id = UniqueIdUtil.withUniqueSuffix("PROD");
                        copy.companyId = targetCompany.id;
                        // Stock is reset because quantities belong to the source's inventory.
                        // Debit note reasons copied above never point at these products, since
                        // their product id is cleared.
                        copy.stock = 0.0;
                        copy.imagePath = "";
                        targetData.productsServices.add(copy);
                    }
                }
            }

            // The single write holds every selected block. An exception before this line leaves
            // the target database as it was.
            target.write(targetData);
            // Each store is shut down and its variable set to null on success, so the finally
            // block does not shut it down a second time.
            source.shutdown();
            source = null;
            target.shutdown();
            target = null;

            // Reports both tax ids, the copied blocks and the backup path, so the user can restore
            // from the backup if needed.
            JOptionPane.showMessageDialog(null,
                    "Configuración copiada correctamente.\n\nOrigen: " + sourceTenant.taxId
                            + "\nDestino: " + targetTenant.taxId + "\n\nBloques copiados:\n" + selected
                            + "\n\nRespaldo previo: " + backup,
                    "Nexora · Copiar configuración", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Validation failures, missing companies, serialization errors and store errors all
            // end here. The user sees only the root cause's class and message.
            JOptionPane.showMessageDialog(null,
                    "No se pudo copiar la configuración.\n\n" + rootCauseSummary(ex),
                    "Nexora · Copiar configuración", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Reached on every exit. Only stores that were opened and not already shut down on the
            // success path are closed here.
            if (source != null) {
                source.shutdown();
            }
            if (target != null) {
                target.shutdown();
            }
            if (master != null) {
                master.shutdown();
            }
        }
    }

    /**
     * Builds one option row and appends it to the vertical box panel. Rows show in the order this
     * method is called.
     */
    private static void addOptionRow(JPanel parent, JCheckBox checkBox, String description) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setBorder(new EmptyBorder(3, 4, 3, 4));
        row.add(checkBox, BorderLayout.NORTH);
        // The description goes into HTML that is not escaped. Leading non-breaking spaces indent
        // it under the checkbox, and the span turns it grey.
        JLabel info = new JLabel("<html><span style='color:#666666'>&nbsp;&nbsp;&nbsp;&nbsp;"
                + description + "</span></html>");
        row.add(info, BorderLayout.CENTER);
        parent.add(row);
    }

    /**
     * Builds the bullet list of checked blocks for the confirmation and success dialogs, in the
     * same order as the form.
     */
    private static String describeSelectedBlocks(
            JCheckBox generalParams, JCheckBox tariffs, JCheckBox debitReasons,
            JCheckBox ride, JCheckBox establishments, JCheckBox catalogs,
            JCheckBox generalCatalogs, JCheckBox retention,
            JCheckBox communication, JCheckBox sriVersions, JCheckBox products) {
        List<String> selected = new ArrayList<>();
        if (generalParams.isSelected()) selected.add("• Parámetros generales");
        if (tariffs.isSelected()) selected.add("• Tarifas / perfiles IVA");
        if (debitReasons.isSelected()) selected.add("• Motivos de Nota de Débito");
        if (ride.isSelected()) selected.add("• Formatos RIDE e impresión");
        if (establishments.isSelected()) selected.add("• Establecimientos y puntos de emisión (secuenciales desde 1)");
        if (catalogs.isSelected()) selected.add("• Categorías / subcategorías / centros de costo / cuentas");
        if (generalCatalogs.isSelected()) selected.add("• Catálogos generales e ítems");
        if (retention.isSelected()) selected.add("• Catálogo propio de retenciones");
        if (communication.isSelected()) selected.add("• Plantillas correo / WhatsApp (sin credenciales SMTP)");
        if (sriVersions.isSelected()) selected.add("• Versiones XML SRI (sin firma ni secuenciales)");
        if (products.isSelected()) selected.add("• Productos / servicios (stock 0, sin imágenes)");
        // Joins the bullets with newlines. The caller has already made sure at least one block is
        // checked, so the list is never empty at this point.
        return String.join("\n", selected);
    }

    /**
     * Returns the first company marked active. If none is active it returns the first company in
     * the list, and null when the list is empty.
     */
    private static Company findInternalCompany(AppData data) {
        return data.companies.stream()
                .filter(item -> item.active)
                .findFirst()
                .orElse(data.companies.stream().findFirst().orElse(null));
    }

    /**
     * Clones a value by writing it to an in-memory Java serialization stream and reading it back,
     * so nested objects are copied as well. Every object it reaches must be Serializable.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T deepCopy(T value) {
        try {
            // The output stream is closed by try-with-resources before the bytes are read. Closing
            // flushes the serialized data into the byte array.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray()))) {
                // The unchecked cast matches the input type, because the object read back has the
                // same class as the object written.
                return (T) in.readObject();
            }
        } catch (Exception ex) {
            // Any serialization failure, such as a non-serializable field, is wrapped here.
            // rootCauseSummary later reports the underlying cause, not this wrapper.
            throw new IllegalStateException("No se pudo clonar configuración", ex);
        }
    }

    /**
     * Makes a value usable in a backup folder name. Each run of characters other than letters,
     * digits, dot, underscore and hyphen becomes one underscore, for example "AB 12/3" gives
     * "AB_12_3". Null gives "".
     */
    private static String safe(String value) {
        return (value == null ? "" : value).replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /**
     * Walks the cause chain to its deepest exception and formats it as simple class name plus
     * message.
     */
    private static String rootCauseSummary(Throwable error) {
        Throwable root = error;
        // Stops when the cause is null or points back to the same exception, so a self-referencing
        // cause cannot cause an endless loop.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Uses toString when the message is null, so the text after the colon is never the word
        // "null".
        return root.getClass().getSimpleName() + ": "
                + (root.getMessage() == null ? root.toString() : root.getMessage());
    }
}
