/*
 * Lists the companies the current user may access, marks the working one, and lets the user
 * select, create, edit, toggle or export them to Excel. The buttons and the context menu both
 * resolve the highlighted row through selected(), which maps the view row back to a Company by the
 * ID in column 0. editCompany builds a five-tab dialog from one company and validates input on OK.
 * It then writes the values back, may mirror the company as a third party in the company that was
 * active when editing began, records an audit entry and saves. Every change edits app's shared
 * data lists in place, then calls app.save() and refresh() so the table matches the data.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.PrintFormatDefinition;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the companies the current user may access and edits one in a tabbed dialog. When the
 * system property pritelor.local.tenant.mode is "true", selecting, adding and toggling are hidden and
 * only editing remains.
 */
public class CompanyPage extends AbstractPage {
  /**
   * Column order is fixed. Index 0 holds the ID that selected() reads back, and index 10 is the
   * Estado column that refresh() gives a renderer. The row arrays built in refresh() must keep
   * this same order.
   */
  private final DefaultTableModel model = UiUtil.createTableModel("ID", "En uso", "Tipo", "RUC / CI", "Nombre / Razón social", "Nombre comercial", "RIMPE", "Agente ret.", "Dirección matriz", "Logo", "Estado");
  private final JTable table = new JTable(model);

  /**
   * Boolean.getBoolean is true only when the system property's value equals "true", ignoring case.
   * The title and subtitle are chosen from that flag.
   */
  public CompanyPage(AppService app) {
    super(app, Boolean.getBoolean("pritelor.local.tenant.mode") ? "Datos del contribuyente" : "Empresas y contribuyentes", Boolean.getBoolean("pritelor.local.tenant.mode") ? "Maestro fiscal del contribuyente de esta base local. Cada contribuyente trabaja en su propia base. El cambio de base se realiza desde Archivo cuando corresponda." : "Maestro fiscal del emisor. La empresa activa se selecciona únicamente desde esta pantalla; el encabezado siempre muestra con qué contribuyente está trabajando.");
    boolean tenantMode = Boolean.getBoolean("pritelor.local.tenant.mode");
    JButton useButton = Theme.successButton("Trabajar con esta empresa");
    JButton addButton = Theme.primaryButton("+ Nueva empresa");
    JButton editButton = Theme.secondaryButton("Editar");
    JButton toggleButton = Theme.secondaryButton("Activar / desactivar");
    // After a successful selection, refresh() moves the TRABAJANDO marker to the new row. Any
    // exception from selectCompany is shown as a plain message.
    useButton.addActionListener(e -> {
      Company company = selected();
      if (company == null) return;
      try { app.selectCompany(company.id); UiUtil.showInfo(this, "Empresa de trabajo: " + company.name); refresh(); }
      catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); }
    });
    // The company limit is checked here before the dialog opens, and editCompany(null) checks it
    // again.
    addButton.addActionListener(e -> { try { app.checkCompanyLimit(); editCompany(null); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); } });
    editButton.addActionListener(e -> { Company selectedCompany = selected(); if (selectedCompany != null) editCompany(selectedCompany); });
    // Flips the active flag in place with no confirmation, saves at once, and rebuilds the table
    // so Estado shows the new state.
    toggleButton.addActionListener(e -> { Company selectedCompany = selected(); if (selectedCompany != null) { selectedCompany.active = !selectedCompany.active; app.save(); refresh(); } });
    // Permissions only enable or disable the buttons. Tenant mode then hides three of them
    // regardless of permission, leaving only Editar.
    useButton.setEnabled(app.hasPermission("COMPANY_SELECT"));
    addButton.setEnabled(app.hasPermission("COMPANY_EDIT"));
    editButton.setEnabled(app.hasPermission("COMPANY_EDIT"));
    toggleButton.setEnabled(app.hasPermission("COMPANY_EDIT"));
    if (tenantMode) { useButton.setVisible(false); addButton.setVisible(false); toggleButton.setVisible(false); }
    JPanel card = Theme.createCard(new BorderLayout(8, 8));
    card.add(UiUtil.wrapPanel(useButton, addButton, editButton, toggleButton), BorderLayout.NORTH);
    card.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
    add(card, BorderLayout.CENTER);
    installContextMenu();
    refresh();
  }

  /**
   * Clears every row and rebuilds from the full company list. Companies that canAccessCompany
   * rejects are skipped, so they never appear or become selectable.
   */
  @Override public void refresh() {
    model.setRowCount(0);
    for (Company c : app.getAppData().companies) {
      if (!app.canAccessCompany(c.id)) continue;
      // Each row is derived for display. For example, rimpe true with rimpeType "EMPRENDEDOR"
      // shows "Sí · EMPRENDEDOR", and a null type shows "Sí · " through n(). A logo path such as
      // "/img/logo.png" shows only "logo.png".
      model.addRow(new Object[]{c.id, Objects.equals(c.id, app.getActiveCompanyId()) ? "TRABAJANDO" : "", c.type, c.taxId,
        c.name, c.tradeName, c.rimpe ? "Sí · " + n(c.rimpeType) : "No", c.retentionAgent ? "Sí · " + n(c.retentionAgentResolution) : "No",
        c.matrixAddress, c.logoPath == null || c.logoPath.isBlank() ? "NO TIENE LOGO" : new File(c.logoPath).getName(), c.active ? "Activo" : "Inactivo"});
    }
    // The renderer for column 10 is applied again after every rebuild.
    UiUtil.setColumnRenderer(table, 10);
  }

  /**
   * Mirrors the toolbar actions in a right-click menu with the same permission checks. In tenant
   * mode the menu offers only edit and the Excel export.
   */
  private void installContextMenu() {
    boolean tenantMode = Boolean.getBoolean("pritelor.local.tenant.mode");
    JPopupMenu menu = new JPopupMenu();
    JMenuItem use = new JMenuItem("Trabajar con esta empresa"), edit = new JMenuItem("Editar empresa"), toggle = new JMenuItem("Activar / desactivar"), excel = new JMenuItem("Exportar vista a Excel");
    // Unlike the toolbar button, a successful selection from the menu shows no confirmation
    // message. Only a failure is reported.
    use.addActionListener(e -> { Company c = selected(); if (c != null) try { app.selectCompany(c.id); refresh(); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); } });
    edit.addActionListener(e -> { Company c = selected(); if (c != null) editCompany(c); });
    toggle.addActionListener(e -> { Company c = selected(); if (c != null) { c.active = !c.active; app.save(); refresh(); } });
    excel.addActionListener(e -> exportExcel());
    use.setEnabled(app.hasPermission("COMPANY_SELECT"));
    edit.setEnabled(app.hasPermission("COMPANY_EDIT"));
    toggle.setEnabled(app.hasPermission("COMPANY_EDIT"));
    // The separator and the export item are added in both modes.
    if (!tenantMode) { menu.add(use); menu.add(edit); menu.add(toggle); } else { menu.add(edit); }
    menu.addSeparator();
    menu.add(excel);
    UiUtil.setTablePopup(table, menu);
  }

  /**
   * Exports the table as currently shown. When chooseAndExport returns null, no message appears.
   */
  private void exportExcel() {
    try { Path path = ExcelExporter.chooseAndExport(this, table, "EXPORT_EMPRESAS"); if (path != null) UiUtil.showInfo(this, "Excel generado: " + path); }
    catch (Exception ex) { UiUtil.showError(this, ex); }
  }

  /**
   * Returns null when no row is selected, or when no company in the list has the row's ID any
   * more.
   */
  private Company selected() {
    int row = table.getSelectedRow();
    if (row < 0) return null;
    // Converting to the model index keeps the lookup right if a row sorter has reordered the view.
    int modelRow = table.convertRowIndexToModel(row);
    String id = String.valueOf(model.getValueAt(modelRow, 0));
    return app.getAppData().companies.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
  }

  /**
   * A null argument means create. The new Company is added to the list only after OK and every
   * validation pass, so cancelling or failing validation leaves the data untouched.
   */
  private void editCompany(Company existing) {
    boolean add = existing == null;
    boolean tenantMode = Boolean.getBoolean("pritelor.local.tenant.mode");
    if (add) {
      try { app.checkCompanyLimit(); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); return; }
      existing = new Company();
    }
    // Captured before the dialog opens. syncAsParty compares it with the active ID at save time
    // and does nothing if the active company changed meanwhile.
    String previousCompanyId = app.getActiveCompanyId();
    JTextField name = new JTextField(n(existing.name)), taxId = new JTextField(n(existing.taxId)), trade = new JTextField(n(existing.tradeName)), currency = new JTextField(existing.currency == null ? "USD" : existing.currency), matrix = new JTextField(n(existing.matrixAddress)), email = new JTextField(n(existing.email)), phone = new JTextField(n(existing.phone)), special = new JTextField(n(existing.specialContributor)), logo = new JTextField(n(existing.logoPath)), additionalInfo = new JTextField(n(existing.additionalInfo)), retentionResolution = new JTextField(n(existing.retentionAgentResolution));
    // A stored limit of zero or less is shown as 50.00. Locale.US keeps '.' as the decimal mark
    // whatever the default locale, so 75.5 becomes "75.50".
    JTextField finalLimit = new JTextField(String.format(Locale.US, "%.2f", existing.finalConsumerMaxAmount <= 0 ? 50.0 : existing.finalConsumerMaxAmount));
    // The field named tourismAmount holds the start-date text, and tourismPercent holds the decree
    // text.
    JTextField tourismAmount = new JTextField(n(existing.tourismVatStartDate)), tourismPercent = new JTextField(n(existing.tourismVatDecree));
    JTextField sriStatus = new JTextField(n(existing.sriStatus)), sriActivity = new JTextField(n(existing.sriMainActivity)), sriRegime = new JTextField(n(existing.sriRegime)), sriCategory = new JTextField(n(existing.sriCategory)), sriClass = new JTextField(n(existing.sriTaxpayerClass)), sriType = new JTextField(n(existing.sriTaxpayerType)), sriAddress = new JTextField(n(existing.sriAddress)), sriStart = new JTextField(n(existing.sriActivityStartDate)), sriUpdate = new JTextField(n(existing.sriUpdateDate)), sriCessation = new JTextField(n(existing.sriCessationDate)), sriLastQuery = new JTextField(n(existing.sriLastQueryAt));
    // The SRI fields are read-only. Only the RUC lookup callback fills them, and their text is
    // copied back to the company on save.
    for (JTextField field : new JTextField[]{sriStatus, sriActivity, sriRegime, sriCategory, sriClass, sriType, sriAddress, sriStart, sriUpdate, sriCessation, sriLastQuery}) { field.setEditable(false); field.setBackground(Theme.workingBackground); }
    // A null type selects "PN". On a non-editable combo, a stored value that is not among the
    // items leaves the first item selected.
    JComboBox<String> type = new JComboBox<>(new String[]{"PN", "Sociedad", "Otro"}); type.setSelectedItem(existing.type == null ? "PN" : existing.type);
    JComboBox<String> accounting = new JComboBox<>(new String[]{"NO", "SI"}); accounting.setSelectedItem(existing.accountingObliged == null ? "NO" : existing.accountingObliged);
    JCheckBox rimpe = new JCheckBox("Contribuyente RIMPE", existing.rimpe), retention = new JCheckBox("Agente de retención", existing.retentionAgent), tourismEnabled = new JCheckBox("Activar tarifa turismo/reducida", existing.tourismVatActive);
    // Keeps active TURISMO rates that are global (blank companyId) or belong to the edited
    // company. Newest validFrom comes first, and a null validFrom sorts
    // last.
    String editedCompanyId = existing.id;
    List<VatRate> tourismRates = app.getAppData().vatRates.stream().filter(r -> r.active && "TURISMO".equalsIgnoreCase(r.rateType == null ? "" : r.rateType)).filter(r -> r.companyId == null || r.companyId.isBlank() || Objects.equals(r.companyId, editedCompanyId)).sorted(Comparator.comparing((VatRate r) -> r.validFrom == null ? LocalDate.MIN : r.validFrom).reversed()).toList();
    JComboBox<VatRate> tourismRate = new JComboBox<>(tourismRates.toArray(new VatRate[0]));
    // Preselects the stored rate by ID. If it is not in the filtered list, the combo keeps its
    // default, which is the first item and so the newest rate.
    for (int i = 0; i < tourismRate.getItemCount(); i++) if (Objects.equals(tourismRate.getItemAt(i).id, existing.tourismVatRateId)) { tourismRate.setSelectedIndex(i); break; }
    // The combo is editable, so a custom RIMPE type can be typed. Saving reads the editor's item,
    // so typed text is kept even without pressing Enter.
    JComboBox<String> regime = new JComboBox<>(new String[]{"GENERAL", "NEGOCIO POPULAR", "EMPRENDEDOR", "OTRO"}); regime.setEditable(true); regime.setSelectedItem(n(existing.rimpeType).isBlank() ? "GENERAL" : existing.rimpeType);
    // role() upper-cases the stored comma list and matches exact entries. For example,
    // "cliente,PROVEEDOR" checks Cliente and Proveedor, but an entry with a leading space would
    // not match.
    JCheckBox customer = new JCheckBox("Cliente", role(existing.thirdPartyRoles, "CLIENTE")), supplier = new JCheckBox("Proveedor", role(existing.thirdPartyRoles, "PROVEEDOR")), carrier = new JCheckBox("Transportista", role(existing.thirdPartyRoles, "TRANSPORTISTA"));
    JPanel roles = UiUtil.wrapPanel(customer, supplier, carrier);
    JLabel roleHint = new JLabel("Estos roles permiten reutilizar la entidad como tercero sin volver a digitarla. Si existe otra empresa activa, se sincroniza allí por RUC.");
    roleHint.setForeground(Theme.mutedText);
    JButton rucButton = Theme.secondaryButton("Consultar RUC");
    rucButton.setIcon(AppIcons.vectorIcon("search", 15));
    // Enter in the tax ID field starts a lookup only while the field is editable. In tenant mode
    // the field is locked, and the renamed button still runs the lookup.
    taxId.addActionListener(e -> { if (taxId.isEditable()) rucButton.doClick(); });
    if (tenantMode) { taxId.setEditable(false); name.setEditable(false); trade.setEditable(false); name.setToolTipText("Para una corrección manual use Administración del propietario > Datos del contribuyente."); trade.setToolTipText(name.getToolTipText()); rucButton.setText("Actualizar datos SRI"); taxId.setToolTipText("El RUC identifica la base local y no puede modificarse desde esta pantalla."); }
    // The lookup callback always overwrites name and trade name. Address, type and accounting
    // change only when the result value is non-blank.
    rucButton.addActionListener(e -> RucLookupUi.lookupRuc(this, taxId, result -> {
      name.setText(result.getName()); trade.setText(result.getTradeName());
      if (!result.getMatrixAddress().isBlank()) matrix.setText(result.getMatrixAddress());
      // Any taxpayer type containing SOCIEDAD selects "Sociedad", and every other non-blank type
      // selects "PN". The lookup never picks "Otro".
      if (!result.getTaxpayerType().isBlank()) type.setSelectedItem(result.getTaxpayerType().toUpperCase(Locale.ROOT).contains("SOCIEDAD") ? "Sociedad" : "PN");
      if (!result.getAccountingObliged().isBlank()) accounting.setSelectedItem(result.getAccountingObliged().toUpperCase(Locale.ROOT).contains("SI") ? "SI" : "NO");
      retention.setSelected(result.isRetentionAgent());
      sriStatus.setText(result.getSriStatus()); sriActivity.setText(result.getMainActivity()); sriRegime.setText(result.getRegime()); sriCategory.setText(result.getCategory()); sriClass.setText(result.getTaxpayerClass()); sriType.setText(result.getTaxpayerType()); sriAddress.setText(result.getMatrixAddress()); sriStart.setText(result.getActivityStartDate()); sriUpdate.setText(result.getUpdateDate()); sriCessation.setText(result.getCessationDate()); sriLastQuery.setText(result.getLastQueryAt() == null ? "" : result.getLastQueryAt().toString());
      String regimeText = n(result.getRegime()).toUpperCase(Locale.ROOT);
      // A regime containing RIMPE checks the RIMPE box. "...NEGOCIO..." picks NEGOCIO POPULAR and
      // "...EMPREN..." picks EMPRENDEDOR; otherwise the current regime is kept. The box is never
      // cleared here.
      if (regimeText.contains("RIMPE")) { rimpe.setSelected(true); if (regimeText.contains("NEGOCIO")) regime.setSelectedItem("NEGOCIO POPULAR"); else if (regimeText.contains("EMPREN")) regime.setSelectedItem("EMPRENDEDOR"); }
    }));
    JButton browse = Theme.secondaryButton("Seleccionar logo...");
    // Stores the chosen file's absolute path as typed text. The file itself is not copied.
    browse.addActionListener(e -> { JFileChooser chooser = new JFileChooser(); if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) logo.setText(chooser.getSelectedFile().getAbsolutePath()); });
    JPanel logoPanel = UiUtil.fieldWithButton(logo, browse);
    JPanel taxIdPanel = UiUtil.fieldWithButton(taxId, rucButton);
    JPanel regimePanel = UiUtil.wrapPanel(rimpe, regime);
    JPanel retentionPanel = new JPanel(new BorderLayout(6,0)); retentionPanel.setOpaque(false); retentionPanel.add(retention, BorderLayout.WEST); retentionPanel.add(retentionResolution, BorderLayout.CENTER); retentionResolution.setToolTipText("Número de resolución, cuando corresponda");
    // formGrid takes alternating label and component arguments, so each label must be followed by
    // its field.
    JPanel panel = UiUtil.formGrid("Razón social / Nombres", name, "Tipo", type, "RUC / CI", taxIdPanel, "Nombre comercial", trade,
      "Dirección matriz", matrix, "Obligado a llevar contabilidad", accounting, "Contribuyente especial", special,
      "Régimen", regimePanel, "Retenciones", retentionPanel, "Estado SRI", sriStatus, "Actividad principal SRI", sriActivity, "Régimen informado SRI", sriRegime, "Categoría SRI", sriCategory,
      "Clase contribuyente SRI", sriClass, "Tipo contribuyente SRI", sriType, "Dirección informada SRI", sriAddress, "Inicio actividades SRI", sriStart,
      "Última actualización SRI", sriUpdate, "Cese / suspensión SRI", sriCessation, "Última consulta SRI", sriLastQuery);
    JPanel contactPanel = UiUtil.formGrid("Correo empresa", email, "Teléfono", phone, "Logo RIDE", logoPanel, "Información adicional", additionalInfo, "Moneda", currency, "Límite consumidor final POS", finalLimit);
    JPanel tourismPanel = UiUtil.formGrid("Estado", tourismEnabled, "Tarifa turismo", tourismRate, "Aplicar desde (AAAA-MM-DD)", tourismAmount, "Decreto / resolución", tourismPercent);
    // Runs once immediately so the rate, date and decree fields start in the state the stored flag
    // implies, and again on every toggle.
    Runnable enableTourism = () -> { boolean on = tourismEnabled.isSelected(); tourismRate.setEnabled(on); tourismAmount.setEnabled(on); tourismPercent.setEnabled(on); }; tourismEnabled.addActionListener(e -> enableTourism.run()); enableTourism.run();
    JLabel tourismHint = new JLabel("Si está activa, la tarifa seleccionada se aplica automáticamente en Factura y Punto de venta a los productos/servicios habilitados. No se vuelve a marcar al vender."); tourismHint.setForeground(Theme.mutedText);
    JPanel tourismPanelWrapper = new JPanel(new BorderLayout(5,5)); tourismPanelWrapper.setOpaque(false); tourismPanelWrapper.add(tourismPanel, BorderLayout.NORTH); tourismPanelWrapper.add(tourismHint, BorderLayout.CENTER);
    JLabel contactHint = new JLabel("Monto máximo configurable por empresa. El POS bloquea consumidor final cuando la venta lo supera.");
    contactHint.setForeground(Theme.mutedText);
    JPanel contactWrapper = new JPanel(new BorderLayout(4,4)); contactWrapper.setOpaque(false); contactWrapper.add(contactPanel, BorderLayout.NORTH); contactWrapper.add(contactHint, BorderLayout.CENTER);
    JPanel rolePanel = new JPanel(new BorderLayout(8, 8)); rolePanel.setOpaque(false);
    rolePanel.add(UiUtil.formGrid("Usar también como tercero", roles), BorderLayout.NORTH);
    rolePanel.add(roleHint, BorderLayout.CENTER);
    // An effectively final alias of existing, needed because the lambdas below capture it.
    Company editingCompany = existing;
    // A new company gets a default SriCompanyConfig just for the summary text. An existing one
    // reads its stored configuration.
    SriCompanyConfig sriConfig = add ? new SriCompanyConfig() : app.getSriConfig(editingCompany.id);
    JTextArea operation = new JTextArea(); operation.setEditable(false); operation.setLineWrap(true); operation.setWrapStyleWord(true); operation.setBackground(Theme.workingBackground); operation.setForeground(Theme.textColor); operation.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Counts establishments and emission points whose companyId matches the edited company.
    long establishments = app.getAppData().establishments.stream().filter(e -> Objects.equals(e.companyId, editingCompany.id)).count();
    long emissionPoints = app.getAppData().emissionPoints.stream().filter(p -> Objects.equals(p.companyId, editingCompany.id)).count();
    // Lists only this company's formats that are both default and active, one per line in the form
    // documentType → name [paperType].
    StringBuilder formats = new StringBuilder(); for (PrintFormatDefinition format : app.getAppData().printFormats) if (Objects.equals(format.companyId, editingCompany.id) && format.defaultFormat && format.active) { if (formats.length()>0) formats.append("\n"); formats.append(format.documentType).append(" → ").append(format.name).append(" [").append(format.paperType).append("]"); }
    operation.setText("RESUMEN OPERATIVO\n\nEstablecimientos: " + establishments + "\nPuntos/tipos de emisión: " + emissionPoints + "\nModo de firma: " + sriConfig.signatureMode + "\nCertificado: " + (n(sriConfig.p12Path).isBlank() ? "NO CONFIGURADO" : sriConfig.p12Path) + "\n\nFormatos predeterminados:\n" + (formats.length()==0 ? "Sin formatos comerciales asignados." : formats));
    JPanel operationPanel = new JPanel(new BorderLayout(8, 8)); operationPanel.setOpaque(false); operationPanel.add(new JScrollPane(operation), BorderLayout.CENTER);
    JLabel operationHint = new JLabel("Firma, establecimientos, puntos de emisión y formatos se administran en sus módulos específicos."); operationHint.setForeground(Theme.mutedText); operationPanel.add(operationHint, BorderLayout.SOUTH);
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Datos fiscales", AppIcons.vectorIcon("company", 15), panel); tabs.addTab("Contacto / RIDE", AppIcons.vectorIcon("message", 15), contactWrapper); tabs.addTab("Tarifa turismo", AppIcons.vectorIcon("settings", 15), tourismPanelWrapper); tabs.addTab("Roles como tercero", AppIcons.vectorIcon("people", 15), rolePanel); tabs.addTab("Operación / formatos", AppIcons.vectorIcon("settings", 15), operationPanel);
    tabs.setPreferredSize(new Dimension(900, 600));
    // Any result other than OK returns without changing data.
    if (UiUtil.showFormDialog(this, tabs, add ? "Nueva empresa / contribuyente" : "Editar empresa", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
    // Whitespace-only name or tax ID counts as missing.
    if (name.getText().isBlank() || taxId.getText().isBlank()) { UiUtil.showInfo(this, "Nombre y RUC/CI son obligatorios."); return; }
    // A comma is accepted as the decimal mark, so "12,5" parses as 12.5. Zero or negative values
    // throw NumberFormatException into the same catch, giving one message for every bad input.
    double parsedLimit; try { parsedLimit = Double.parseDouble(finalLimit.getText().replace(",", ".")); if (parsedLimit <= 0) throw new NumberFormatException(); } catch (Exception ex) { UiUtil.showInfo(this,"El límite de consumidor final debe ser un valor positivo."); return; }
    VatRate selectedTourismRate = (VatRate) tourismRate.getSelectedItem();
    // These checks run only when tourism is enabled: a rate must be chosen and a start date given.
    // LocalDate.parse rejects text not in AAAA-MM-DD form, and its exception message is shown.
    try { if (tourismEnabled.isSelected()) { if (selectedTourismRate == null) throw new IllegalArgumentException("Seleccione una tarifa turismo en Configuración > Tarifas IVA."); if (tourismAmount.getText().trim().isBlank()) throw new IllegalArgumentException("Defina desde qué fecha se aplicará la tarifa turismo."); LocalDate.parse(tourismAmount.getText().trim()); } } catch (Exception exception) { UiUtil.showInfo(this, exception.getMessage() == null ? "Revise la tarifa/fecha turismo." : exception.getMessage()); return; }
    // The ID is generated only after validation, and appending the company is what makes it
    // visible to the rest of the app.
    if (add) { editingCompany.id = UniqueIdUtil.withUniqueSuffix("EMP"); app.getAppData().companies.add(editingCompany); }
    editingCompany.name = name.getText().trim(); editingCompany.type = String.valueOf(type.getSelectedItem()); editingCompany.taxId = taxId.getText().trim(); editingCompany.tradeName = trade.getText().trim();
    editingCompany.matrixAddress = matrix.getText().trim(); editingCompany.accountingObliged = String.valueOf(accounting.getSelectedItem()); editingCompany.specialContributor = special.getText().trim(); editingCompany.rimpe = rimpe.isSelected(); editingCompany.rimpeType = String.valueOf(regime.getEditor().getItem()).trim(); editingCompany.retentionAgent = retention.isSelected(); editingCompany.retentionAgentResolution = retentionResolution.getText().trim(); editingCompany.email = email.getText().trim(); editingCompany.phone = phone.getText().trim(); editingCompany.logoPath = logo.getText().trim();
    editingCompany.additionalInfo = additionalInfo.getText().trim(); editingCompany.currency = currency.getText().trim();
    editingCompany.finalConsumerMaxAmount = parsedLimit;
    // With no rate selected, the stored percentage is kept but the rate ID becomes empty. Start
    // date and decree are cleared when tourism is off. Saving also sets active to true, so editing
    // an inactive company reactivates it.
    editingCompany.tourismVatActive = tourismEnabled.isSelected(); editingCompany.tourismVatRateId = selectedTourismRate == null ? "" : selectedTourismRate.id; editingCompany.tourismVatRate = selectedTourismRate == null ? editingCompany.tourismVatRate : selectedTourismRate.percentage; editingCompany.tourismVatStartDate = tourismEnabled.isSelected() ? tourismAmount.getText().trim() : ""; editingCompany.tourismVatDecree = tourismEnabled.isSelected() ? tourismPercent.getText().trim() : ""; editingCompany.active = true;
    editingCompany.sriStatus = sriStatus.getText().trim(); editingCompany.sriMainActivity = sriActivity.getText().trim(); editingCompany.sriRegime = sriRegime.getText().trim(); editingCompany.sriCategory = sriCategory.getText().trim();
    editingCompany.sriTaxpayerClass = sriClass.getText().trim(); editingCompany.sriTaxpayerType = sriType.getText().trim(); editingCompany.sriAddress = sriAddress.getText().trim(); editingCompany.sriActivityStartDate = sriStart.getText().trim();
    editingCompany.sriUpdateDate = sriUpdate.getText().trim(); editingCompany.sriCessationDate = sriCessation.getText().trim(); editingCompany.sriLastQueryAt = sriLastQuery.getText().trim();
    // The roles string follows the checkbox order customer, supplier, carrier. The SRI
    // configuration is fetched again by the company's ID, which is final by now, and takes three
    // fiscal fields from the company.
    editingCompany.thirdPartyRoles = roles(customer, supplier, carrier); SriCompanyConfig configToSave = app.getSriConfig(editingCompany.id); configToSave.matrixAddress = editingCompany.matrixAddress; configToSave.accountingObliged = editingCompany.accountingObliged; configToSave.specialContributor = editingCompany.specialContributor;
    // Runs after every field is written, so the third-party record copies the values just saved.
    syncAsParty(editingCompany, previousCompanyId);
    app.recordAudit(editingCompany.id, "EMPRESA", editingCompany.id, add ? "CREAR" : "EDITAR", "RIMPE=" + editingCompany.rimpe + " · agenteRet=" + editingCompany.retentionAgent + " · consumidorFinalMax=" + parsedLimit + " · rolesTercero=" + editingCompany.thirdPartyRoles);
    // If the new company was added while no company was active, it becomes the active one.
    // refresh() then shows its row and marker.
    app.save(); if (add && app.getActiveCompany() == null) app.setActiveCompanyId(editingCompany.id); refresh();
  }

  // Registers the company as a third party (customer/supplier/carrier) inside the company that was active when editing began.
  private void syncAsParty(Company company, String previousCompanyId) {
    // A company with no roles is not mirrored as a third party.
    if (n(company.thirdPartyRoles).isBlank()) return;
    // Skips when nothing was active at the start, when the edited company is itself that company,
    // or when the active company changed while the dialog was open.
    if (n(previousCompanyId).isBlank() || Objects.equals(previousCompanyId, company.id) || !Objects.equals(previousCompanyId, app.getActiveCompanyId())) return;
    // Reuses the customer with the same company and tax ID, otherwise starts a new Customer, so
    // saving twice updates one record rather than duplicating it.
    Customer target = app.getAppData().customers.stream().filter(c -> Objects.equals(c.companyId, previousCompanyId) && Objects.equals(c.taxId, company.taxId)).findFirst().orElseGet(Customer::new);
    // A 13-character tax ID gets idType "04"; a null ID or any other length gets "05".
    target.companyId = previousCompanyId; target.taxId = company.taxId; target.idType = company.taxId != null && company.taxId.length() == 13 ? "04" : "05"; target.name = company.name; target.tradeName = company.tradeName; target.address = company.matrixAddress; target.email = company.email; target.phone = company.phone; target.role = company.thirdPartyRoles;
    target.sriStatus = company.sriStatus; target.sriMainActivity = company.sriMainActivity; target.sriRegime = company.sriRegime; target.sriCategory = company.sriCategory;
    target.sriTaxpayerClass = company.sriTaxpayerClass; target.sriTaxpayerType = company.sriTaxpayerType; target.sriAddress = company.sriAddress; target.sriActivityStartDate = company.sriActivityStartDate;
    target.sriUpdateDate = company.sriUpdateDate; target.sriCessationDate = company.sriCessationDate; target.sriLastQueryAt = company.sriLastQueryAt;
    app.saveCustomer(target);
  }

  /**
   * Splits on commas only, so entries must match exactly after upper-casing.
   */
  private static boolean role(String roles, String role) { return Arrays.asList(n(roles).toUpperCase(Locale.ROOT).split(",")).contains(role); }
  /**
   * The names array is indexed by argument position. For example, boxes passed as customer,
   * supplier, carrier with the first and third checked yield "CLIENTE,TRANSPORTISTA", and none
   * checked yields "".
   */
  private static String roles(JCheckBox... boxes) { String[] names = {"CLIENTE","PROVEEDOR","TRANSPORTISTA"}; List<String> values = new ArrayList<>(); for (int i = 0; i < boxes.length; i++) if (boxes[i].isSelected()) values.add(names[i]); return String.join(",", values); }
  /**
   * Maps null to an empty string so later calls such as isBlank and toUpperCase never receive
   * null.
   */
  private static String n(String value) { return value == null ? "" : value; }
}
