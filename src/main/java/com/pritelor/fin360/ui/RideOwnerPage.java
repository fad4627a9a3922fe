/*
 * Builds the owner-only administration screen as a set of tabs. The tabs cover RIDE formats, the
 * license, communications, storage, the contributor's identity, commercial usage charges, the
 * print format catalog and the provider and environment parameters. Format actions read the
 * selected row through selected(), change RideTemplate objects held in the application's lists,
 * then call app.save() and refresh() to reload both tables for the active company. Templates move
 * from BORRADOR to PUBLICADO and back through INACTIVO. Published ones are never edited in place,
 * so changes go into a duplicate or a new version. The license, contributor and owner-config tabs
 * are built once in the constructor and hold the values read at that moment.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.OwnerSystemConfig;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.RideUsageRecord;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.MasterLicense;
import com.pritelor.fin360.multitenant.MasterSecurityBridge;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Owner page hosting template maintenance and owner settings; its two tables are the only state
 * refresh() rebuilds, while the other tabs keep their own components.
 */
public class RideOwnerPage extends AbstractPage {

    /**
     * Column order matters: refresh() writes the template ID in column 0, and selected() reads
     * that column back to find the template, so the ID column must stay first.
     */
    private final DefaultTableModel formats = UiUtil.createTableModel(new String[] { "ID", "Documento",
            "Establecimiento", "Formato", "Papel", "Versión", "Predet.", "Estado", "Setup", "Activación",
            "Por emisión" });

    /**
     * Every format action works on this table's selected row, converted to a model index before
     * lookup.
     */
    private final JTable table = new JTable(formats);

    /**
     * markBilled() reads columns 0, 3 and 4 back by index, and column 0 holds the raw record.when
     * value rather than formatted text, so the column positions and the value type must stay
     * aligned with refresh().
     */
    private final DefaultTableModel usage = UiUtil.createTableModel(new String[] { "Fecha", "Empresa", "Formato",
            "Documento", "Tipo cargo", "Valor", "Facturado" });

    /**
     * Usage charges are shown only for the active company; markBilled() reads the selection from
     * this table.
     */
    private final JTable usageTable = new JTable(usage);

    /**
     * Builds all buttons and tabs, then fills the tables; the page title and subtitle go to
     * AbstractPage.
     */
    public RideOwnerPage(AppService app) {
        super(app, "Administración del propietario", "Diseños RIDE y parámetros reservados al propietario.");

        JButton create = Theme.primaryButton("+ Nuevo formato");
        JButton edit = Theme.secondaryButton("Editar borrador");
        JButton visual = Theme.primaryButton("Diseño visual");
        JButton importRide = Theme.successButton("Importar desde Diseñador");
        JButton exportRide = Theme.secondaryButton("Exportar al Diseñador");
        JButton openDesigner = Theme.secondaryButton("Abrir Diseñador RIDE");
        JButton duplicate = Theme.secondaryButton("Duplicar / copiar");
        JButton copyCompany = Theme.secondaryButton("Copiar a otra empresa");
        JButton version = Theme.secondaryButton("Nueva versión");
        JButton setDefault = Theme.successButton("Predeterminado");
        JButton activate = Theme.warningButton("Publicar / suspender");
        JButton preview = Theme.secondaryButton("Vista previa");
        JButton markBilled = Theme.secondaryButton("Marcar cargo facturado");

        // Each listener delegates to one private method; the methods that change data end with
        // app.save() and, in most cases, refresh().
        create.addActionListener(e -> create());
        edit.addActionListener(e -> edit());
        visual.addActionListener(e -> visualDesign());
        importRide.addActionListener(e -> importRide());
        exportRide.addActionListener(e -> exportRide());
        openDesigner.addActionListener(e -> launchDesigner());
        duplicate.addActionListener(e -> duplicate());
        copyCompany.addActionListener(e -> copyToCompany());
        version.addActionListener(e -> newVersion());
        setDefault.addActionListener(e -> setDefault());
        activate.addActionListener(e -> toggleActivation());
        preview.addActionListener(e -> preview());
        markBilled.addActionListener(e -> markBilled());

        JTabbedPane tabs = new JTabbedPane();

        JPanel formatsPanel = Theme.createCard(new BorderLayout(8, 8));
        // The mark-billed button is left out of this toolbar because it belongs with the usage
        // table on the commercial control tab.
        formatsPanel.add(UiUtil.wrapPanel(new Component[] { create, edit, visual, importRide, exportRide,
                openDesigner, duplicate, copyCompany, version, setDefault, activate, preview }), BorderLayout.NORTH);
        formatsPanel.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        tabs.addTab("Formatos RIDE", formatsPanel);

        // These panels are built once here, so what they show reflects the license, tenant and
        // owner config at construction time; refresh() does not rebuild them.
        tabs.addTab("Licencia / límites", licensePanel());
        // The embedded pages share this page's AppService instance.
        tabs.addTab("Comunicaciones", new CommunicationsPage(app));
        tabs.addTab("Almacenamiento", new OwnerStoragePanel(app));
        tabs.addTab("Datos del contribuyente", contributorCorrectionPanel());
        JPanel usagePanel = Theme.createCard(new BorderLayout(8, 8));
        usagePanel.add(new JLabel(
                "Cargos por configuración, activación y emisión de formatos personalizados."), BorderLayout.NORTH);
        usagePanel.add(UiUtil.scrollableTable(usageTable), BorderLayout.CENTER);
        usagePanel.add(UiUtil.wrapPanel(new Component[] { markBilled }), BorderLayout.SOUTH);
        tabs.addTab("Control comercial RIDE", usagePanel);
        tabs.addTab("Catálogo de formatos", new PrintFormatsPanel(app));
        tabs.addTab("Proveedor / ambiente", ownerConfigPanel());

        // The closing refresh() fills both tables before the page is shown, and does nothing
        // unless the current user is the system owner.
        add(tabs, BorderLayout.CENTER);
        refresh();
    }

    /**
     * Muestra la licencia instalada, sus cupos autorizados y las operaciones aplicadas.
     */
    private JComponent licensePanel() {
        JPanel root = Theme.createCard(new BorderLayout(10, 10));
        // Without the security bridge installed the tab holds only a message, and no license
        // fields or buttons are created.
        if (!MasterSecurityBridge.isInstalled()) {
            root.add(new JLabel("Licencia no disponible."), BorderLayout.NORTH);
            return root;
        }
        MasterLicense license = MasterSecurityBridge.getLicense();
        // The installation ID comes from the workstation settings and is the value shown, and
        // later copied, as the machine identifier.
        String machineId = app.getWorkstationSettings().getInstallationId();
        JTextField status = readOnlyField(license.getStatus());
        JTextField type = readOnlyField(license.getLicenseType());
        JTextField machine = readOnlyField(machineId);
        JTextField licenseNumber = readOnlyField(license.getLicenseId());
        // A blank display name falls back to the license name.
        JTextField plan = readOnlyField(license.getDisplayName().isBlank() ? license.getName() : license.getDisplayName());
        JTextField issued = readOnlyField(license.getValidFrom() == null ? "Sin fecha" : license.getValidFrom().toString());
        JTextField validUntil = readOnlyField(license.getValidUntil() == null ? "Sin fecha" : license.getValidUntil().toString());
        // An issuer that is null or blank is shown as not managed by period; otherwise the issuer
        // text fills the period field and is reused by the check dialog.
        JTextField period = readOnlyField(license.getIssuer() == null || license.getIssuer().isBlank()
                ? "No gestionado por periodo"
                : license.getIssuer());
        JTextField operation = readOnlyField(license.getIssueMode());
        // A maximum of zero or less means no limit: the field reads "Ilimitados" and the summary
        // labels use ∞, so maxContributors 0 with three tenants shows "3 / ∞".
        JTextField companiesAllowed = readOnlyField(license.getMaxContributors() <= 0
                ? "Ilimitados" : String.valueOf(license.getMaxContributors()));
        JTextField documentsAllowed = readOnlyField(license.getMaxDocumentsPerContributor() <= 0
                ? "Ilimitados" : String.valueOf(license.getMaxDocumentsPerContributor()));
        JTextField machinesAllowed = readOnlyField(String.valueOf(license.getActiveSlots()));
        JTextField grace = readOnlyField(String.valueOf(license.getGraceDays()));
        // Both counts are read once while the panel is built; a quota equal to Integer.MAX_VALUE
        // is treated as unlimited and shown as ∞ in the summary.
        int documentsUsed = MasterSecurityBridge.getIssuedCount();
        int documentsAvailable = MasterSecurityBridge.getQuotaCount();
        JLabel companiesUsed = new JLabel(MasterSecurityBridge.countTenants() + " / "
                + (license.getMaxContributors() <= 0 ? "∞" : license.getMaxContributors()));
        JLabel documentsSummary = new JLabel(documentsUsed + " / "
                + (license.getMaxDocumentsPerContributor() <= 0 ? "∞" : license.getMaxDocumentsPerContributor())
                + " · disponibles "
                + (documentsAvailable == Integer.MAX_VALUE ? "∞" : documentsAvailable));

        JButton activate = Theme.primaryButton("Actualizar licencia…");
        JButton copyId = Theme.secondaryButton("Copiar ID de instalación");
        JButton check = Theme.secondaryButton("Consultar límites");
        // Activation is handed to the bridge with this page as dialog parent; the success message
        // appears only when it returns true, and any exception's message is shown instead, while
        // the fields already on this panel keep their old values.
        activate.addActionListener(e -> {
            try {
                if (MasterSecurityBridge.activateLicense(this)) {
                    UiUtil.showInfo(this, "Licencia actualizada. Los límites firmados por Admin 360 quedaron aplicados.");
                }
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });
        // Places the installation ID on the system clipboard with no clipboard owner, then echoes
        // the copied value.
        copyId.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(machineId), null);
            UiUtil.showInfo(this, "ID copiado: " + machineId);
        });
        // The tenant count is queried again at click time, but the document count is the one
        // captured when the panel was built and the period comes from the field text.
        check.addActionListener(e -> UiUtil.showInfo(this,
                "Contribuyentes: " + MasterSecurityBridge.countTenants() + " / "
                        + (license.getMaxContributors() <= 0 ? "∞" : license.getMaxContributors())
                        + "\nDocumentos del contribuyente activo: " + documentsUsed + " / "
                        + (license.getMaxDocumentsPerContributor() <= 0 ? "∞" : license.getMaxDocumentsPerContributor())
                        + "\nPeriodo: " + period.getText()
                        + "\nFuente: " + license.getSignatureAlgorithm()));

        // formGrid takes alternating label and component arguments, so each pair here becomes one
        // row of the form.
        JPanel form = UiUtil.formGrid(
                "Estado", status,
                "Tipo", type,
                "ID instalación", machine,
                "Número licencia", licenseNumber,
                "Plan / edición", plan,
                "Inicio", issued,
                "Vencimiento", validUntil,
                "Periodo vigente", period,
                "Operación", operation,
                "Contribuyentes usados / autorizados", companiesUsed,
                "Documentos usados / autorizados", documentsSummary,
                "Equipos autorizados", machinesAllowed,
                "Gracia correctiva (días)", grace);

        // Each String[] from the bridge is added unchanged as one row, in the column order
        // Aplicado, Operación, Licencia, Periodo, Detalle.
        DefaultTableModel companies = UiUtil.createTableModel(new String[] {
                "Aplicado", "Operación", "Licencia", "Periodo", "Detalle" });
        for (String[] row : MasterSecurityBridge.getLicenseRows()) {
            companies.addRow(row);
        }
        JScrollPane activeScroll = UiUtil.scrollableTable(new JTable(companies));
        activeScroll.setPreferredSize(new java.awt.Dimension(900, 150));
        // Read-only wrapped note that uses the same background as the read-only fields so it reads
        // as information rather than input.
        JTextArea note = new JTextArea(
                "El licenciamiento oficial es emitido exclusivamente por Acme Admin 360. "
                        + "FACTIVA 360 verifica la firma, instalación, vigencia y cupos autorizados.");
        note.setEditable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setBackground(Theme.workingBackground);

        JPanel center = new JPanel(new BorderLayout(8, 8));
        center.add(UiUtil.constrainedWidth(form, 900), BorderLayout.NORTH);
        center.add(activeScroll, BorderLayout.CENTER);
        root.add(note, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(UiUtil.wrapPanel(new Component[] { activate, copyId, check }), BorderLayout.SOUTH);
        return root;
    }

    /**
     * Makes a non-editable field for display; a null value becomes an empty string so the field
     * never shows "null".
     */
    private static JTextField readOnlyField(String value) {
        JTextField field = new JTextField(value == null ? "" : value);
        field.setEditable(false);
        field.setBackground(Theme.workingBackground);
        return field;
    }

    /**
     * Loads a template file chosen by the user and adds it to the active company as a new inactive
     * draft; the load happens before anything is added, so a failing file leaves the data
     * untouched and only its error message is shown.
     */
    private void importRide() {
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            RideTemplate importedRide = com.pritelor.fin360.service.RideTemplateIO.load(fc.getSelectedFile().toPath());
            // A fresh ID, company, version 1 and draft state are assigned whatever the file held,
            // so an import never replaces an existing or published template.
            importedRide.id = UniqueIdUtil.withUniqueSuffix("RIDE");
            importedRide.companyId = app.getActiveCompanyId();
            importedRide.version = 1;
            // For example a file named "Factura A" becomes "Copia de Factura A - BORRADOR", and a
            // blank or null name becomes "Copia de Formato importado - BORRADOR".
            importedRide.name = "Copia de " + (importedRide.name == null || importedRide.name.isBlank()
                    ? "Formato importado" : importedRide.name) + " - BORRADOR";
            importedRide.publishState = "BORRADOR";
            importedRide.active = false;
            app.getAppData().rideTemplates.add(importedRide);
            app.save();
            refresh();
            UiUtil.showInfo(this, "Formato importado desde el Diseñador como BORRADOR.\n"
                    + "El formato publicado anterior no fue reemplazado.");
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Writes the selected template to a designer file; nothing happens when no row is selected or
     * the save dialog is cancelled.
     */
    private void exportRide() {
        RideTemplate selectedRide = selected();
        if (selectedRide == null) {
            return;
        }
        JFileChooser fc = new JFileChooser();
        // Every character outside letters, digits, underscore and hyphen becomes an underscore in
        // the suggested name, so "Factura A/4" is offered as "Factura_A_4.scgttride".
        fc.setSelectedFile(new File(selectedRide.name.replaceAll("[^A-Za-z0-9_-]", "_")
                + ".scgttride"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            java.nio.file.Path target = fc.getSelectedFile().toPath();
            // The extension check ignores case under Locale.ROOT, so "ride.SCGTTRIDE" is kept as
            // typed while "ride.txt" is saved as "ride.txt.scgttride".
            if (!target.toString().toLowerCase(java.util.Locale.ROOT).endsWith(".scgttride")) {
                target = java.nio.file.Paths.get(target + ".scgttride");
            }
            com.pritelor.fin360.service.RideTemplateIO.save(target, selectedRide);
            UiUtil.showInfo(this, "Formato exportado para el Diseñador RIDE:\n" + target);
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Looks for the designer batch file in the working directory and then in its parent, and
     * launches it through cmd.exe; when neither exists it only tells the user where to run it.
     */
    private void launchDesigner() {
        try {
            java.nio.file.Path bat = java.nio.file.Paths
                    .get("DISENADOR_RIDE.bat").toAbsolutePath();
            if (!java.nio.file.Files.exists(bat)) {
                bat = java.nio.file.Paths.get("..", "DISENADOR_RIDE.bat")
                        .toAbsolutePath().normalize();
            }
            if (java.nio.file.Files.exists(bat)) {
                // The empty argument after start fills its window-title slot, so the batch path
                // that follows is treated as the program to run.
                new ProcessBuilder("cmd.exe", "/c", "start", "",
                        bat.toString()).start();
            } else {
                UiUtil.showInfo(this, "Ejecute DISENADOR_RIDE.bat desde la carpeta principal.");
            }
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }
    
    /**
     * Lets the owner correct the active tenant's company and trade names while the tax ID stays
     * read-only; it needs the bridge installed and an active tenant, and otherwise shows only a
     * message.
     */
    private JComponent contributorCorrectionPanel() {
        JPanel panel = Theme.createCard(new BorderLayout(10, 10));

        if (!MasterSecurityBridge.isInstalled()) {
            panel.add(new JLabel("Registro maestro no disponible."), BorderLayout.NORTH);
            return panel;
        }

        TenantProfile tenant = MasterSecurityBridge.getActiveTenant();

        if (tenant == null) {
            panel.add(new JLabel("No existe un contribuyente activo."), BorderLayout.NORTH);
            return panel;
        }

        // ID and tax ID use read-only fields; only the two name fields are editable, and null
        // names start empty.
        JTextField id = readOnlyField(tenant.id);
        JTextField ruc = readOnlyField(tenant.taxId);

        JTextField companyName = new JTextField(tenant.companyName == null
                ? ""
                : tenant.companyName);

        JTextField tradeName = new JTextField(tenant.tradeName == null
                ? ""
                : tenant.tradeName);

        JTextArea note = new JTextArea(
                "Corrección controlada de datos de identificación. "
                        + "Puede corregir errores ortográficos en razón social / nombres "
                        + "y nombre comercial. El RUC permanece bloqueado porque identifica "
                        + "la base, la licencia y los documentos electrónicos."
        );
        note.setEditable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setBackground(Theme.workingBackground);

        JButton save = Theme.primaryButton("Guardar corrección");

        // Saves only after confirmation, sends the names to the bridge, then mirrors the returned
        // values onto the active company; the dialog shows the trimmed new name, but the raw field
        // text is what reaches openTenant.
        save.addActionListener(e -> {
            try {
                if (!UiUtil.confirm(this,
                        "¿Guardar la corrección del contribuyente?\n\n"
                                + "RUC: " + tenant.taxId + "\n"
                                + "Razón social actual: " + tenant.companyName + "\n"
                                + "Nueva razón social: " + companyName.getText().trim() + "\n\n"
                                + "El RUC no será modificado.")) {
                    return;
                }

                // Captured before openTenant so the audit entry records the old names whatever the
                // bridge does to the tenant object.
                String previous = tenant.companyName + " / " + tenant.tradeName;

                TenantProfile updated = MasterSecurityBridge.openTenant(
                        companyName.getText(),
                        tradeName.getText()
                );

                Company company = app.getActiveCompany();

                // With no active company the bridge update still happens, but no local company is
                // changed, no audit is written and app.save() is skipped.
                if (company != null) {
                    company.name = updated.companyName;
                    company.tradeName = updated.tradeName;

                    // The company fields take the names from the profile the bridge returned, not
                    // the raw field text, so the local copy matches what the bridge stored.
                    app.recordAudit(
                            company.id,
                            "CONTRIBUYENTE",
                            updated.id,
                            "CORREGIR_DATOS",
                            "Antes: " + previous
                                    + " · Después: " + updated.companyName
                                    + " / " + updated.tradeName
                    );

                    app.save();
                }

                UiUtil.showInfo(this,
                        "Datos del contribuyente corregidos. El RUC no fue modificado.\n\n"
                                + "El cambio se mostrará también en el selector general la próxima vez que cambie de contribuyente.");

            } catch (Exception ex) {
                // Any failure from the bridge or the save is reported by its message, and the
                // fields keep the text the user typed.
                UiUtil.showInfo(this, ex.getMessage());
            }
        });

        JPanel form = UiUtil.formGrid(
                "ID interno", id,
                "RUC", ruc,
                "Razón social / nombres *", companyName,
                "Nombre comercial", tradeName
        );

        panel.add(note, BorderLayout.NORTH);
        panel.add(UiUtil.constrainedWidth(form, 850), BorderLayout.CENTER);
        panel.add(UiUtil.wrapPanel(new Component[] { save }), BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Builds the three owner-config subtabs from the current OwnerSystemConfig and writes every
     * field back on save; local tenant mode is true only when the named system property is set to
     * "true", ignoring case.
     */
    private JComponent ownerConfigPanel() {
        OwnerSystemConfig cfg = app.getOwnerSystemConfig();
        boolean localTenantMode = Boolean.getBoolean("pritelor.local.tenant.mode");

        JTextField providerName = new JTextField(cfg.softwareProviderName);
        JTextField tradeName = new JTextField(cfg.softwareProviderTradeName);
        JTextField ruc = new JTextField(cfg.softwareProviderRuc);
        JTextField label = new JTextField(cfg.providerFieldLabel);
        JTextField retentionDays = new JTextField(
                String.valueOf(cfg.retentionAgeWarningDays));
        // A negative stored limit is displayed as 0, which the help text treats as unlimited.
        JTextField maxCompanies = new JTextField(
                String.valueOf(Math.max(0, cfg.maxCompanies)));
        // In local tenant mode the limit is forced to 1 and locked, and the save handler also uses
        // 1 without reading this field.
        if (localTenantMode) {
            maxCompanies.setText("1");
            maxCompanies.setEditable(false);
            maxCompanies.setToolTipText(
                    "En modo local multicontribuyente cada base contiene un solo RUC; "
                            + "el número de contribuyentes lo controla la licencia maestra.");
        }

        JCheckBox enabled = new JCheckBox(
                "Activar identificación del proveedor del sistema", cfg.providerFieldEnabled);
        JCheckBox allCompanies = new JCheckBox(
                "Aplicar a todas las empresas", cfg.providerAllCompanies);

        JCheckBox xml = new JCheckBox("Incluir en XML como campo adicional", cfg.providerOnXml);
        JCheckBox ride = new JCheckBox("Mostrar en RIDE", cfg.providerOnRide);
        JCheckBox factura = new JCheckBox("Factura", cfg.providerOnInvoice);
        JCheckBox nc = new JCheckBox("NC", cfg.providerOnCreditNote);
        JCheckBox nd = new JCheckBox("ND", cfg.providerOnDebitNote);
        JCheckBox ret = new JCheckBox("Retención", cfg.providerOnRetention);

        // Only active companies are listed, so on save any provider company ID belonging to an
        // inactive company is dropped, because the ID list is cleared and rebuilt from this list's
        // selection.
        DefaultListModel<Company> companyModel = new DefaultListModel<>();
        for (Company c : app.getAppData().companies) {
            if (c.active) {
                companyModel.addElement(c);
            }
        }

        JList<Company> companiesList = new JList<>(companyModel);
        companiesList.setVisibleRowCount(4);

        // Preselects the rows whose company ID is already stored; a null ID list leaves nothing
        // selected.
        java.util.List<Integer> selectedIndexes = new java.util.ArrayList<>();
        for (int i = 0; i < companyModel.size(); i++) {
            if (cfg.providerCompanyIds != null
                    && cfg.providerCompanyIds.contains(companyModel.get(i).id)) {
                selectedIndexes.add(i);
            }
        }

        companiesList.setSelectedIndices(
                selectedIndexes.stream().mapToInt(Integer::intValue).toArray()
        );

        // The list is only disabled while "all companies" is checked; its selection is still
        // written back on save in either state.
        companiesList.setEnabled(!cfg.providerAllCompanies);

        allCompanies.addActionListener(e ->
                companiesList.setEnabled(!allCompanies.isSelected())
        );

        JComboBox<String> defaultEnvironment = new JComboBox<>(new String[] {
                "PRUEBAS",
                "PRODUCCION"
        });
        // The stored environment is normalized before selection; a value matching neither item
        // leaves the non-editable combo on its first entry.
        defaultEnvironment.setSelectedItem(AppService.normalizeEnvironment(cfg.defaultSriEnvironment));

        // Only the environment column accepts edits; ID, user name and display name stay fixed.
        DefaultTableModel userEnvironmentModel = new DefaultTableModel(
                new String[] { "ID", "Usuario", "Nombre", "Ambiente SRI" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 3;
            }
        };
        JTable userEnvironmentTable = new JTable(userEnvironmentModel);
        Theme.styleTable(userEnvironmentTable);
        // The editor offers HEREDAR, meaning no per-user override, plus the two environments.
        userEnvironmentTable.getColumnModel().getColumn(3).setCellEditor(
                new DefaultCellEditor(new JComboBox<>(new String[] {
                        "HEREDAR",
                        "PRUEBAS",
                        "PRODUCCION"
                })));
        // Users without an entry, or every user when the map is null, start as HEREDAR.
        for (UserAccount u : app.getAppData().users) {
            String env = cfg.sriEnvironmentByUserId == null ? "HEREDAR"
                    : cfg.sriEnvironmentByUserId.getOrDefault(u.id, "HEREDAR");
            userEnvironmentModel.addRow(new Object[] { u.id, u.username, u.displayName, env });
        }
        userEnvironmentTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        userEnvironmentTable.getColumnModel().getColumn(1).setPreferredWidth(120);
        userEnvironmentTable.getColumnModel().getColumn(2).setPreferredWidth(240);
        userEnvironmentTable.getColumnModel().getColumn(3).setPreferredWidth(130);

        JTextArea note = new JTextArea(cfg.ownerNote, 4, 30);

        // Two-column grid filled as label and value pairs, so the order of the add calls decides
        // which label sits beside which control.
        JPanel p = Theme.createCard(new GridLayout(0, 2, 8, 8));
        p.add(new JLabel("Proveedor / razón social"));
        p.add(providerName);
        p.add(new JLabel("Nombre comercial"));
        p.add(tradeName);
        p.add(new JLabel("RUC proveedor"));
        p.add(ruc);
        p.add(new JLabel("Control"));
        p.add(enabled);
        p.add(new JLabel("Aplicación por contribuyente"));

        JPanel companyPanel = new JPanel(new BorderLayout(4, 4));
        companyPanel.add(allCompanies, BorderLayout.NORTH);
        companyPanel.add(new JScrollPane(companiesList), BorderLayout.CENTER);
        p.add(companyPanel);

        p.add(new JLabel("Etiqueta campo"));
        p.add(label);
        p.add(new JLabel("Documentos"));
        p.add(flow(factura, nc, nd, ret));
        p.add(new JLabel("Destino"));
        p.add(flow(xml, ride));
        p.add(new JLabel("Alerta operativa retención después de N días"));
        p.add(retentionDays);
        p.add(new JLabel("Nota privada"));
        p.add(new JScrollPane(note));

        JPanel commercial = Theme.createCard(new GridLayout(0, 2, 8, 8));
        commercial.add(new JLabel(localTenantMode
                ? "Contribuyentes en esta base"
                : "Empresas actualmente registradas"));
        // The count covers active and inactive companies, the same total the save handler compares
        // the limit against.
        commercial.add(new JLabel(String.valueOf(app.getAppData().companies.size())));
        commercial.add(new JLabel(localTenantMode
                ? "RUC permitidos por base"
                : "Límite comercial de empresas"));
        commercial.add(maxCompanies);
        JLabel ownerLimitHelp = new JLabel(localTenantMode
                ? "1 por base local. El total de contribuyentes y el cupo de documentos se controlan desde la licencia maestra."
                : "0 = sin límite. El cupo considera empresas activas e inactivas para preservar historial y control comercial.");
        ownerLimitHelp.setForeground(Theme.mutedText);
        commercial.add(new JLabel("Regla"));
        commercial.add(ownerLimitHelp);
        // The document quota row appears only in local tenant mode, where the master license
        // controls it.
        if (localTenantMode) {
            commercial.add(new JLabel("Cupo documentos electrónicos"));
            commercial.add(new JLabel(app.describeDocumentUsage() + " · " + app.getLicensePlan()));
        }

        JPanel sriConfig = new JPanel(new BorderLayout(8, 8));
        sriConfig.setOpaque(false);
        JPanel defaults = UiUtil.formGrid("Ambiente predeterminado", defaultEnvironment);
        JLabel warning = new JLabel(
                "PRUEBAS usa certificación. PRODUCCIÓN emite documentos fiscales reales. "
                        + "Las excepciones por usuario permiten probar implementaciones sin cambiar a todos los usuarios.");
        warning.setForeground(Theme.warningColor);
        defaults.add(warning);
        sriConfig.add(defaults, BorderLayout.NORTH);
        sriConfig.add(UiUtil.scrollableTable(userEnvironmentTable), BorderLayout.CENTER);

        JTabbedPane configTabs = new JTabbedPane();
        configTabs.addTab("Control comercial", commercial);
        configTabs.addTab("Ambiente SRI por usuario", sriConfig);
        configTabs.addTab("Proveedor del sistema", p);
        configTabs.setPreferredSize(new java.awt.Dimension(980, 620));

        // Order of steps: owner and company guard, provider tax ID check, limit check, production
        // confirmation, then writing; a failure or cancel at any of these stages returns before
        // the config is touched.
        JButton save = Theme.primaryButton("Guardar parámetros de propietario");
        save.addActionListener(e -> {
            try {
                guard();
                // All non-digits are stripped, so "179.012.345.6001" becomes "1790123456001" and
                // passes the 13-digit check; the check applies only while identification is
                // enabled, so any digit string, including an empty one, is saved when it is off.
                String cleanRuc = ruc.getText().replaceAll("\\D", "");
                if (enabled.isSelected() && !cleanRuc.matches("\\d{13}")) {
                    throw new IllegalArgumentException(
                            "El RUC del proveedor debe tener 13 dígitos cuando está activo.");
                }
                // A non-numeric limit throws NumberFormatException, whose message is shown; with
                // five companies registered, a limit of 3 is rejected while 0 (unlimited) and 5
                // are accepted.
                int companyLimit = localTenantMode ? 1 : Integer.parseInt(maxCompanies.getText().trim());
                if (companyLimit < 0) {
                    throw new IllegalArgumentException("El límite de empresas no puede ser negativo.");
                }
                if (companyLimit > 0 && companyLimit < app.getAppData().companies.size()) {
                    throw new IllegalArgumentException("El límite no puede ser menor a las "
                            + app.getAppData().companies.size() + " empresas ya registradas.");
                }
                // Confirmation is asked only when the default environment is PRODUCCION; per-user
                // PRODUCCION overrides are saved without a prompt.
                if ("PRODUCCION".equals(defaultEnvironment.getSelectedItem()) &&
                        !UiUtil.confirm(this, "ATENCIÓN: PRODUCCIÓN enviará comprobantes fiscales reales al SRI "
                                + "para los usuarios que hereden este ambiente. ¿Guardar esta configuración?")) {
                    return;
                }
                // The config is fetched again here rather than reusing cfg, and the same object is
                // then filled field by field.
                OwnerSystemConfig current = app.getOwnerSystemConfig();
                current.softwareProviderName = providerName.getText().trim();
                current.softwareProviderTradeName = tradeName.getText().trim();
                current.softwareProviderRuc = cleanRuc;
                current.providerFieldEnabled = enabled.isSelected();
                current.providerAllCompanies = allCompanies.isSelected();

                // Cleared before refilling so companies that were deselected are removed from the
                // list.
                current.providerCompanyIds.clear();
                for (Company c : companiesList.getSelectedValuesList()) {
                    current.providerCompanyIds.add(c.id);
                }

                // A blank label falls back to "RUC Proveedor".
                current.providerFieldLabel = label.getText().trim().isBlank()
                        ? "RUC Proveedor"
                        : label.getText().trim();
                current.providerOnInvoice = factura.isSelected();
                current.providerOnCreditNote = nc.isSelected();
                current.providerOnDebitNote = nd.isSelected();
                current.providerOnRetention = ret.isSelected();
                current.providerOnXml = xml.isSelected();
                current.providerOnRide = ride.isSelected();
                // A negative day count is stored as 0.
                current.retentionAgeWarningDays = Math.max(0,
                        Integer.parseInt(retentionDays.getText().trim()));
                current.ownerNote = note.getText().trim();
                current.maxCompanies = companyLimit;
                current.defaultSriEnvironment = AppService.normalizeEnvironment(
                        String.valueOf(defaultEnvironment.getSelectedItem()));
                // The map is cleared and only rows whose value is not HEREDAR are added back, so
                // switching a user to HEREDAR removes the override.
                current.sriEnvironmentByUserId.clear();
                for (int row = 0; row < userEnvironmentModel.getRowCount(); row++) {
                    String userId = String.valueOf(userEnvironmentModel.getValueAt(row, 0));
                    String env = String.valueOf(userEnvironmentModel.getValueAt(row, 3));
                    if (!"HEREDAR".equalsIgnoreCase(env)) {
                        current.sriEnvironmentByUserId.put(userId, AppService.normalizeEnvironment(env));
                    }
                }
                // The audit summary records the limit, the default environment and how many user
                // overrides were saved.
                app.recordAudit(app.getActiveCompanyId(), "PROPIETARIO", "OWNER_CONFIG", "ACTUALIZAR",
                        "Límite empresas=" + current.maxCompanies
                                + " · ambiente=" + current.defaultSriEnvironment
                                + " · excepciones usuarios=" + current.sriEnvironmentByUserId.size());

                app.save();

                UiUtil.showInfo(this, "Parámetros exclusivos del propietario guardados.");
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setOpaque(false);
        root.add(configTabs, BorderLayout.CENTER);
        root.add(UiUtil.wrapPanel(new Component[] { save }), BorderLayout.SOUTH);

        return root;
    }

    /**
     * Reloads the formats and usage tables for the active company; for a non-owner it returns at
     * once and leaves both tables unchanged rather than empty.
     */
    @Override
    public void refresh() {
        if (!app.isSystemOwner()) {
            return;
        }

        formats.setRowCount(0);
        String companyId = app.getActiveCompanyId();

        for (RideTemplate t : app.listRideTemplates(companyId)) {
            formats.addRow(new Object[] {
                t.id,
                doc(t.documentCode),
                estName(t.establishmentId),
                t.name,
                t.paperType,
                t.version,
                t.defaultTemplate ? "Sí" : "No",
                t.publishState + " / " + t.commercialStatus,
                t.chargeSetup
                        ? UiUtil.currencyFormat.format(t.setupFee) : "-",
                t.chargeActivation
                        ? UiUtil.currencyFormat.format(t.activationFee) : "-",
                t.chargePerIssue
                        ? UiUtil.currencyFormat.format(t.issueFee) : "-"
            });
        }

        usage.setRowCount(0);
        for (RideUsageRecord record : app.getAppData().rideUsageRecords) {
            // Objects.equals keeps only records of the active company; a record with a null
            // company ID matches only when the active ID is also null.
            if (!java.util.Objects.equals(record.companyId, companyId)) {
                continue;
            }

            // The format column shows the template name and version, or the raw template ID when
            // that template can no longer be found.
            RideTemplate template = app.findRideTemplate(record.templateId);
            usage.addRow(new Object[] {
                record.when,
                record.companyId,
                template == null
                        ? record.templateId
                        : template.name + " v" + template.version,
                record.documentNumber,
                record.chargeType,
                UiUtil.currencyFormat.format(record.charge),
                record.billed ? "Sí" : "No"
            });
        }
    }

    /**
     * Returns the template behind the selected row, or null with no selection; the view index is
     * converted to a model index so sorting does not change which row is meant, and the lookup is
     * by ID, so a row whose template has since been removed also yields null.
     */
    private RideTemplate selected() {
        int r = table.getSelectedRow();
        if (r < 0) {
            return null;
        }

        return app.findRideTemplate(
                String.valueOf(formats.getValueAt(table.convertRowIndexToModel(r), 0)));
    }

    /**
     * Requires the system owner first and then an active company, and throws so the caller's catch
     * shows the message; the create action and the owner-config save call it.
     */
    private void guard() {
        if (!app.isSystemOwner()) {
            throw new SecurityException(
                    "Solo el propietario puede administrar esta opción.");
        }

        if (!app.hasActiveCompany()) {
            throw new IllegalStateException("Seleccione una empresa de trabajo.");
        }
    }

    /**
     * Builds a customized template for the active company and adds it only if the dialog is
     * accepted; a setup charge is recorded once, at creation, when the setup flag is on and the
     * fee is above zero.
     */
    private void create() {
        try {
            guard();
            RideTemplate t = new RideTemplate();
            t.id = UniqueIdUtil.withUniqueSuffix("RIDE");
            t.companyId = app.getActiveCompanyId();
            t.customized = true;

            if (editDialog(t, "Nuevo formato RIDE")) {
                app.getAppData().rideTemplates.add(t);
                if (t.chargeSetup && t.setupFee > 0) {
                    app.recordRideCharge(t, "CONFIGURACION", "", "",
                            t.setupFee);
                }
                app.recordAudit(t.companyId, "RIDE_FORMATO", t.id, "CREAR",
                        t.name + " v" + t.version);
                app.save();
                refresh();
            }
        } catch (Exception e) {
            UiUtil.showInfo(this, e.getMessage());
        }
    }

    private void visualDesign() {
        UiUtil.showInfo(this,
                "El diseñador avanzado se desarrollará en el Motor RIDE 2.0 independiente. En esta versión use el RIDE básico estable, impresión y PDF.");
    }

    /**
     * Edits the selected template in place; published templates, matched ignoring case, are
     * refused so their history stays intact.
     */
    private void edit() {
        RideTemplate t = selected();
        if (t == null) {
            return;
        }

        if ("PUBLICADO".equalsIgnoreCase(t.publishState)) {
            UiUtil.showInfo(this,
                    "Un formato publicado no se modifica. Use Nueva versión para conservar historial.");
            return;
        }

        // editDialog validates the name and parses all three fees before writing any field, so a
        // rejected dialog leaves the template as it was.
        if (editDialog(t, "Editar formato RIDE")) {
            app.recordAudit(t.companyId, "RIDE_FORMATO", t.id, "EDITAR",
                    t.name + " v" + t.version);
            app.save();
            refresh();
        }
    }

    /**
     * Duplicates within the same company and establishment as a version-1 draft that is not the
     * default, pending commercially and never activated; nothing is added unless the dialog is
     * accepted.
     */
    private void duplicate() {
        RideTemplate source = selected();
        if (source == null) {
            return;
        }

        RideTemplate copy = copy(source);
        copy.id = UniqueIdUtil.withUniqueSuffix("RIDE");
        copy.name = source.name + " - COPIA";
        copy.version = 1;
        copy.defaultTemplate = false;
        copy.publishState = "BORRADOR";
        copy.commercialStatus = "PENDIENTE";
        copy.activatedAt = null;

        if (editDialog(copy, "Duplicar / copiar formato")) {
            app.getAppData().rideTemplates.add(copy);
            app.recordAudit(copy.companyId, "RIDE_FORMATO", copy.id, "DUPLICAR",
                    "Desde " + source.id);
            app.save();
            refresh();
        }
    }

    /**
     * Copies the selected template to another active company as a draft without opening the edit
     * dialog; the establishment is cleared because establishment IDs belong to the source company.
     */
    private void copyToCompany() {
        RideTemplate source = selected();
        if (source == null) {
            return;
        }

        java.util.List<Company> companies = app.getAppData().companies.stream()
                .filter(c -> c.active
                        && !java.util.Objects.equals(c.id, source.companyId))
                .toList();

        if (companies.isEmpty()) {
            UiUtil.showInfo(this,
                    "No existe otra empresa activa para copiar el formato.");
            return;
        }

        // Shows the candidate companies by their string form; cancelling returns null and stops
        // the copy.
        Company target = (Company) JOptionPane.showInputDialog(
                this,
                "Empresa destino",
                "Copiar formato",
                JOptionPane.PLAIN_MESSAGE,
                null,
                companies.toArray(),
                companies.get(0));

        if (target == null) {
            return;
        }

        RideTemplate copy = copy(source);
        copy.id = UniqueIdUtil.withUniqueSuffix("RIDE");
        copy.companyId = target.id;
        copy.establishmentId = "";
        copy.name = source.name + " - COPIA";
        copy.version = 1;
        copy.defaultTemplate = false;
        copy.publishState = "BORRADOR";
        copy.commercialStatus = "PENDIENTE";
        copy.activatedAt = null;

        // The table is not refreshed here, since the copy belongs to a company other than the
        // source's.
        app.getAppData().rideTemplates.add(copy);
        app.recordAudit(target.id, "RIDE_FORMATO", copy.id, "COPIAR_EMPRESA",
                "Desde empresa " + source.companyId + " / formato " + source.id);
        app.save();
        UiUtil.showInfo(this,
                "Formato copiado a " + target.name + " como BORRADOR.");
    }

    /**
     * Creates the next version as a new draft with its own ID, for example v3 becomes v4, while
     * the source remains as it was until the new version is published.
     */
    private void newVersion() {
        RideTemplate source = selected();
        if (source == null) {
            return;
        }

        RideTemplate copy = copy(source);
        copy.id = UniqueIdUtil.withUniqueSuffix("RIDE");
        copy.version = source.version + 1;
        copy.defaultTemplate = false;
        copy.publishState = "BORRADOR";
        copy.commercialStatus = "PENDIENTE";
        copy.activatedAt = null;

        if (editDialog(copy, "Nueva versión RIDE")) {
            app.getAppData().rideTemplates.add(copy);
            app.save();
            refresh();
        }
    }

    /**
     * Default selection is delegated to the application service and the table is then reloaded.
     */
    private void setDefault() {
        RideTemplate t = selected();
        if (t == null) {
            return;
        }

        app.markDefaultRideTemplate(t);
        refresh();
    }

    /**
     * Flips publication state: a published template becomes INACTIVO and SUSPENDIDO, and any other
     * state becomes PUBLICADO and ACTIVO with a new activation time.
     */
    private void toggleActivation() {
        RideTemplate t = selected();
        if (t == null) {
            return;
        }

        if ("PUBLICADO".equalsIgnoreCase(t.publishState)) {
            t.publishState = "INACTIVO";
            t.commercialStatus = "SUSPENDIDO";
            t.active = false;
        } else {
            t.publishState = "PUBLICADO";
            t.commercialStatus = "ACTIVO";
            t.active = true;
            t.activatedAt = LocalDateTime.now();
            // An activation charge is recorded on each publish with the flag on and a fee above
            // zero, so suspending and publishing again records a second charge.
            if (t.chargeActivation && t.activationFee > 0) {
                app.recordRideCharge(t, "ACTIVACION", "", "",
                        t.activationFee);
            }
        }

        app.save();
        refresh();
    }

    /**
     * Marks one usage record as billed by matching company, document number, charge type and
     * timestamp against the selected row; only the first matching record is changed.
     */
    private void markBilled() {
        int r = usageTable.getSelectedRow();
        if (r < 0) {
            return;
        }

        int model = usageTable.convertRowIndexToModel(r);
        String documentNumber = String.valueOf(usage.getValueAt(model, 3));
        String type = String.valueOf(usage.getValueAt(model, 4));
        // The cast depends on refresh() storing record.when unformatted in column 0.
        LocalDateTime when = (LocalDateTime) usage.getValueAt(model, 0);

        app.getAppData().rideUsageRecords.stream()
                .filter(x -> java.util.Objects.equals(x.companyId, app.getActiveCompanyId())
                        && java.util.Objects.equals(x.documentNumber, documentNumber)
                        && java.util.Objects.equals(x.chargeType, type)
                        && java.util.Objects.equals(x.when, when))
                .findFirst().ifPresent(x -> x.billed = true);

        app.save();
        refresh();
    }

    /**
     * Renders the selected template against the first electronic invoice whose document code
     * matches, then opens the PDF with the desktop's default viewer; without such an invoice it
     * only shows a message.
     */
    private void preview() {
        RideTemplate t = selected();
        if (t == null) {
            return;
        }

        ElectronicInvoice doc = app.listElectronicInvoices().stream()
                .filter(x -> java.util.Objects.equals(x.sriDocumentCode(), t.documentCode))
                .findFirst().orElse(null);

        if (doc == null) {
            UiUtil.showInfo(this,
                    "No existe un comprobante de este tipo para generar vista previa.");
            return;
        }

        try {
            Company company = app.getActiveCompany();
            // The establishment is looked up by the active company and the invoice's establishment
            // code, and may be null when none matches.
            Establishment est = app.getAppData().establishments.stream()
                    .filter(x -> java.util.Objects.equals(x.companyId, company.id)
                            && java.util.Objects.equals(x.code, doc.establishment))
                    .findFirst().orElse(null);

            // The output path is relative to the working directory and is named after the template
            // ID, so each template has its own preview file.
            Path out = Paths.get("build", "RIDE_PREVIEW_" + t.id + ".pdf");
            com.pritelor.fin360.einvoice.RidePdfRenderer.renderRide(
                    doc,
                    company,
                    app.getSriConfig(company.id),
                    est,
                    t,
                    out);

            Desktop.getDesktop().open(out.toFile());
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    /**
     * Shows the tabbed form for the template and, on OK, copies every field back into it and
     * returns true so the caller can add and save it; cancel or a validation error returns false.
     */
    private boolean editDialog(RideTemplate t, String title) {
        JTextField name = new JTextField(t.name);
        JTextField footer = new JTextField(t.footerText);
        JTextField setupFee = new JTextField(String.valueOf(t.setupFee));
        JTextField activationFee = new JTextField(String.valueOf(t.activationFee));
        JTextField issueFee = new JTextField(String.valueOf(t.issueFee));
        JTextField headerText = new JTextField(t.fixedHeaderText);
        JTextField bodyText = new JTextField(t.fixedBodyText);
        JTextField footerText = new JTextField(t.fixedFooterText);

        JButton colorButton = Theme.secondaryButton("Elegir color");
        JLabel colorSwatch = new JLabel("      ");
        colorSwatch.setOpaque(true);
        colorSwatch.setBackground(parseColor(t.primaryColor));
        // A one-element array lets the color listener replace the chosen value; the pick is stored
        // as uppercase hex, so Color(11, 59, 120) becomes "#0B3B78", and without a pick the
        // template's own value is kept.
        String[] selectedColor = { t.primaryColor };
        colorButton.addActionListener(e -> {
            java.awt.Color selected = JColorChooser.showDialog(
                    this, "Color principal del RIDE", colorSwatch.getBackground());
            if (selected != null) {
                selectedColor[0] = String.format("#%02X%02X%02X",
                        selected.getRed(), selected.getGreen(), selected.getBlue());
                colorSwatch.setBackground(selected);
            }
        });
        JPanel colorPanel = flow(colorButton, colorSwatch);
        String[] defaultOrder = {
            "LOGO", "EMISOR", "COMPROBANTE", "CLIENTE", "DETALLE",
            "TOTALES", "PAGO", "ADICIONAL", "BARRAS", "PIE"
        };
        DefaultListModel<String> blocks = new DefaultListModel<>();
        // The block order is a comma-separated list; a null or blank order falls back to the ten
        // default blocks, and blank entries are skipped and trimmed, so "LOGO, ,PIE" gives LOGO
        // and PIE.
        String current = t.blockOrder == null || t.blockOrder.isBlank()
                ? String.join(",", defaultOrder) : t.blockOrder;
        for (String block : current.split(",")) {
            if (!block.isBlank()) {
                blocks.addElement(block.trim());
            }
        }
        JList<String> blockList = new JList<>(blocks);
        blockList.setVisibleRowCount(6);
        JButton up = Theme.secondaryButton("↑ Subir");
        JButton down = Theme.secondaryButton("↓ Bajar");
        // Moves the selected block by removing it and reinserting it one place earlier, keeping it
        // selected; the first row and no selection are ignored.
        up.addActionListener(e -> {
            int r = blockList.getSelectedIndex();
            if (r > 0) {
                blocks.add(r - 1, blocks.remove(r));
                blockList.setSelectedIndex(r - 1);
            }
        });
        down.addActionListener(e -> {
            int r = blockList.getSelectedIndex();
            // The bounds check stops the last row from moving down and ignores the case with no
            // selection.
            if (r >= 0 && r < blocks.size() - 1) {
                blocks.add(r + 1, blocks.remove(r));
                blockList.setSelectedIndex(r + 1);
            }
        });
        JPanel blocksPanel = new JPanel(new BorderLayout(4, 4));
        blocksPanel.add(new JScrollPane(blockList), BorderLayout.CENTER);
        blocksPanel.add(flow(up, down), BorderLayout.SOUTH);

        JComboBox<String> layout = new JComboBox<>(new String[] {
            "CLASICO_SRI", "EJECUTIVO", "COMPACTO"
        });
        // An unknown layout or paper value is ignored by these non-editable combos, which then
        // stay on their first item.
        layout.setSelectedItem(t.layout);

        JComboBox<String> doc = new JComboBox<>(new String[] {
                "01 - Factura",
                "03 - Liquidación de compra",
                "04 - Nota de crédito",
                "05 - Nota de débito",
                "06 - Guía de remisión",
                "07 - Retención"
        });
        // The document combo is chosen by its two-digit code prefix.
        selectDoc(doc, t.documentCode);

        JComboBox<String> paper = new JComboBox<>(new String[] {
                "HOJA_A4",
                "HOJA_CARTA",
                "TERMICA_80",
                "TERMICA_100",
                "PERSONALIZADO"
        });
        paper.setSelectedItem(t.paperType);

        // Index 0 is a String placeholder and the rest are Establishment objects, so the search
        // loop starts at 1 before casting, and the save step uses instanceof to turn the
        // placeholder into an empty ID.
        JComboBox<Object> establishment = new JComboBox<>();
        establishment.addItem("TODOS LOS ESTABLECIMIENTOS");

        for (Establishment e : app.listEstablishments()) {
            establishment.addItem(e);
        }

        if (t.establishmentId != null && !t.establishmentId.isBlank()) {
            for (int i = 1; i < establishment.getItemCount(); i++) {
                Establishment e = (Establishment) establishment.getItemAt(i);
                if (e.id.equals(t.establishmentId)) {
                    establishment.setSelectedIndex(i);
                }
            }
        }

        JCheckBox showLogo = new JCheckBox("Logo", t.showLogo);
        JCheckBox showTradeName = new JCheckBox("Nombre comercial", t.showTradeName);
        JCheckBox showContact = new JCheckBox("Contacto cliente", t.showCustomerContact);
        JCheckBox showAdditional = new JCheckBox("Campos adicionales", t.showAdditionalFields);
        JCheckBox showPayment = new JCheckBox("Forma de pago", t.showPaymentBlock);
        JCheckBox chargeSetup = new JCheckBox("Cobrar configuración", t.chargeSetup);
        JCheckBox chargeActivation = new JCheckBox("Cobrar activación", t.chargeActivation);
        JCheckBox chargeIssue = new JCheckBox("Cobrar por RIDE emitido", t.chargePerIssue);
        JTextArea ownerNote = new JTextArea(t.ownerNote, 3, 30);

        JTabbedPane tabs = new JTabbedPane();

        JPanel design = new JPanel(new GridLayout(0, 2, 8, 7));
        design.add(new JLabel("Nombre formato"));
        design.add(name);
        design.add(new JLabel("Tipo documento"));
        design.add(doc);
        design.add(new JLabel("Establecimiento"));
        design.add(establishment);
        design.add(new JLabel("Tipo de impresión"));
        design.add(paper);
        design.add(new JLabel("Estructura / estilo"));
        design.add(layout);
        design.add(new JLabel("Paleta / color principal"));
        design.add(colorPanel);
        design.add(new JLabel("Opciones visibles"));
        design.add(flow(showLogo, showTradeName, showContact, showAdditional, showPayment));
        tabs.addTab("Diseño", design);
        JPanel text = new JPanel(new GridLayout(0, 2, 8, 7));
        text.add(new JLabel("Texto fijo encabezado"));
        text.add(headerText);
        text.add(new JLabel("Texto fijo cuerpo"));
        text.add(bodyText);
        text.add(new JLabel("Pie de página"));
        text.add(footer);
        text.add(new JLabel("Texto fijo pie"));
        text.add(footerText);
        text.add(new JLabel("Orden visual de bloques"));
        text.add(blocksPanel);
        tabs.addTab("Contenido / estructura", text);

        JPanel commercial = new JPanel(new GridLayout(0, 2, 8, 7));
        commercial.add(new JLabel("Configuración comercial"));
        commercial.add(flow(chargeSetup, chargeActivation, chargeIssue));
        commercial.add(new JLabel("Valor configuración"));
        commercial.add(setupFee);
        commercial.add(new JLabel("Valor activación"));
        commercial.add(activationFee);
        commercial.add(new JLabel("Valor por emisión"));
        commercial.add(issueFee);
        commercial.add(new JLabel("Nota privada"));
        commercial.add(new JScrollPane(ownerNote));
        tabs.addTab("Comercial", commercial);

        tabs.setPreferredSize(new java.awt.Dimension(860, 560));
        if (UiUtil.showFormDialog(this, tabs, title,
                javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) {
            return false;
        }
        try {
            // Name and fees are validated before any field is assigned, so a bad amount leaves the
            // template untouched.
            if (name.getText().trim().isBlank()) {
                throw new IllegalArgumentException("Nombre requerido.");
            }
            double setupValue = parse(setupFee.getText());
            double activationValue = parse(activationFee.getText());
            double issueValue = parse(issueFee.getText());
            t.name = name.getText().trim();
            // The code is the first two characters of the label, so "04 - Nota de crédito" stores
            // "04".
            t.documentCode = String.valueOf(doc.getSelectedItem()).substring(0, 2);
            t.establishmentId = establishment.getSelectedItem() instanceof Establishment e
                    ? e.id : "";
            t.paperType = String.valueOf(paper.getSelectedItem());
            t.layout = String.valueOf(layout.getSelectedItem());
            t.primaryColor = selectedColor[0];
            t.footerText = footer.getText().trim();
            t.fixedHeaderText = headerText.getText().trim();
            t.fixedBodyText = bodyText.getText().trim();
            t.fixedFooterText = footerText.getText().trim();
            // Rebuilds the comma-separated order from the list as arranged, for example
            // LOGO,EMISOR,PIE.
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < blocks.size(); i++) {
                if (i > 0) {
                    order.append(",");
                }
                order.append(blocks.get(i));
            }
            t.blockOrder = order.toString();
            t.showLogo = showLogo.isSelected();
            t.showTradeName = showTradeName.isSelected();
            t.showCustomerContact = showContact.isSelected();
            t.showAdditionalFields = showAdditional.isSelected();
            t.showPaymentBlock = showPayment.isSelected();
            t.chargeSetup = chargeSetup.isSelected();
            t.setupFee = setupValue;
            t.chargeActivation = chargeActivation.isSelected();
            t.activationFee = activationValue;
            t.chargePerIssue = chargeIssue.isSelected();
            t.issueFee = issueValue;
            t.ownerNote = ownerNote.getText().trim();
            // Only a missing status is set to PENDIENTE; an existing status is left as it is.
            if (t.commercialStatus == null || t.commercialStatus.isBlank()) {
                t.commercialStatus = "PENDIENTE";
            }
            return true;
        } catch (Exception e) {
            UiUtil.showInfo(this, "No se pudo guardar: " + e.getMessage());
            return false;
        }
    }

    /**
     * Left-aligned row of components with 5-pixel gaps, used to group checkboxes and buttons in
     * the grids.
     */
    private static JPanel flow(Component... items) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        for (Component item : items) {
            p.add(item);
        }
        return p;
    }

    /**
     * Accepts a comma as decimal mark, so "12,50" parses as 12.5; a value such as "1.234,5"
     * becomes "1.234.5" and throws, which editDialog reports.
     */
    private static double parse(String value) {
        return Double.parseDouble(value.trim().replace(",", "."));
    }

    /**
     * A null or malformed color string falls back to RGB(11, 59, 120) for the swatch.
     */
    private static java.awt.Color parseColor(String value) {
        try {
            return java.awt.Color.decode(value);
        } catch (Exception e) {
            return new java.awt.Color(11, 59, 120);
        }
    }

    /**
     * A blank ID means the template applies to all establishments; an unknown ID is shown as the
     * raw ID.
     */
    private String estName(String id) {
        if (id == null || id.isBlank()) {
            return "TODOS";
        }

        return app.getAppData().establishments.stream()
                .filter(e -> java.util.Objects.equals(e.id, id))
                .map(e -> e.code + " · " + e.commercialName)
                .findFirst().orElse(id);
    }

    /**
     * Short label for the table; any code not listed is shown as FACTURA.
     */
    private static String doc(String code) {
        return switch (code) {
            case "01" -> "FACTURA";
            case "03" -> "LIQ. COMPRA";
            case "04" -> "NC";
            case "05" -> "ND";
            case "06" -> "GUÍA";
            case "07" -> "RET";
            default -> "FACTURA";
        };
    }

    /**
     * Selects the first item whose label starts with the code; with no match the current selection
     * is kept.
     */
    private static void selectDoc(JComboBox<String> box, String code) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (box.getItemAt(i).startsWith(code)) {
                box.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Field-by-field copy that leaves the ID unset and forces customized to true; callers then
     * assign a new ID and reset version, state and default flags.
     */
    private static RideTemplate copy(RideTemplate source) {
        RideTemplate t = new RideTemplate();
        t.companyId = source.companyId;
        t.establishmentId = source.establishmentId;
        t.documentCode = source.documentCode;
        t.name = source.name;
        t.version = source.version;
        t.active = source.active;
        t.layout = source.layout;
        t.paperType = source.paperType;
        t.paperWidthMm = source.paperWidthMm;
        t.paperHeightMm = source.paperHeightMm;
        t.orientation = source.orientation;
        t.visualLayout = source.visualLayout;
        t.visualElementData = source.visualElementData;
        t.publishState = source.publishState;
        t.primaryColor = source.primaryColor;
        t.accentColor = source.accentColor;
        t.fontFamily = source.fontFamily;
        t.showLogo = source.showLogo;
        t.showTradeName = source.showTradeName;
        t.showCustomerContact = source.showCustomerContact;
        t.showAdditionalFields = source.showAdditionalFields;
        t.showPaymentBlock = source.showPaymentBlock;
        t.showAuthorizationBlock = source.showAuthorizationBlock;
        t.footerText = source.footerText;
        t.fixedHeaderText = source.fixedHeaderText;
        t.fixedBodyText = source.fixedBodyText;
        t.fixedFooterText = source.fixedFooterText;
        t.blockOrder = source.blockOrder;
        t.ownerNote = source.ownerNote;
        t.customized = true;
        t.chargeSetup = source.chargeSetup;
        t.setupFee = source.setupFee;
        t.chargeActivation = source.chargeActivation;
        t.activationFee = source.activationFee;
        t.chargePerIssue = source.chargePerIssue;
        t.issueFee = source.issueFee;
        return t;
    }
}
