/*
 * Displays and maintains the active company's third parties in a Swing page: a table that can be
 * filtered by role, column visibility saved per user, and a tabbed dialog that edits a deep copy
 * of a record before handing it to AppService. The constructor builds the table, snapshots its
 * columns into allColumns, applies the saved visibility and then fills the rows. Every action that
 * changes data ends with refresh(), which rebuilds the rows from the shared app data. Row actions
 * find their record through selected(), which reads the ID from model column 0, so that column
 * stays in the model even when it is hidden. While open, the edit dialog reads catalogs, retention
 * codes and linked documents from AppService data, can add catalog items, and can fill tax fields
 * from an RUC lookup.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.DeepCopy;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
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
import javax.swing.table.TableColumn;

public class CustomersPage extends AbstractPage {
    /**
     * Column order fixes the model indices used elsewhere: 0 is the ID read by selected(), 13 is
     * Estado, passed to setColumnRenderer, and the preference keys c0 to c13 follow the same
     * numbering.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{"ID", "Rol", "RUC / CI", "Nombre / Razón social", "Nombre comercial", "Ciudad", "Contacto", "Plazo", "Lista", "Límite crédito", "Correo", "WhatsApp", "Privacidad", "Estado"});
    private final JComboBox<String> roleFilter = new JComboBox<>(new String[]{"TODOS", "CLIENTE", "PROVEEDOR", "TRANSPORTISTA"});
    private final JTable table = new JTable(model);
    /**
     * Keyed by model index and filled before any column is hidden, so a TableColumn removed from
     * the view can later be re-added as the same object; the LinkedHashMap keeps model order.
     */
    private final Map<Integer, TableColumn> allColumns = new LinkedHashMap<>();
    /**
     * Per-user preference node holding one boolean per model column under keys of the form c plus
     * the index.
     */
    private final Preferences columnPrefs = Preferences.userRoot().node("pritelor/factiva360/terceros/columns");
    /**
     * Each entry begins with a two-digit code: editParty stores only those first two characters
     * and selectPayment finds an entry by that prefix, so any added entry must keep this shape.
     */
    private static final String[] PAYMENT = {"01 - SIN UTILIZACION DEL SISTEMA FINANCIERO", "15 - COMPENSACION DE DEUDAS", "16 - TARJETA DE DEBITO", "17 - DINERO ELECTRONICO", "18 - TARJETA PREPAGO", "19 - TARJETA DE CREDITO", "20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO", "21 - ENDOSO DE TITULOS"};

    /**
     * The combo is not editable, so a role that is not in its list leaves the previous selection
     * in place, and the refresh then uses the old filter.
     */
    public void filterRole(String role) {
        roleFilter.setSelectedItem(role);
        refresh();
    }

    public CustomersPage(AppService app) {
        super(app, "Terceros", "Clientes, proveedores y transportistas en un solo registro.");
        JButton create = Theme.primaryButton("+ Nuevo tercero");
        JButton edit = Theme.secondaryButton("Editar");
        JButton privacy = Theme.secondaryButton("Privacidad / contacto");
        JButton sync = Theme.secondaryButton("Sincronizar");
        JButton state = Theme.warningButton("Estado");
        JButton columnsButton = Theme.secondaryButton("Columnas");
        // A new record starts with role CLIENTE; for existing records the stored role is passed,
        // but editParty applies defaultRole only when creating.
        create.addActionListener(e -> editParty(null, "CLIENTE", false));
        edit.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                editParty(c, c.role, false);
            }
        });
        // Opens the same dialog, with the Privacidad tab selected.
        privacy.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                editParty(c, c.role, true);
            }
        });
        // Does nothing without an active company; otherwise it shows the value returned by
        // linkMissingCustomers and reloads the rows.
        sync.addActionListener(e -> {
            if (!app.hasActiveCompany()) {
                return;
            }
            UiUtil.showInfo(this, "Terceros vinculados/creados desde facturas: " + app.linkMissingCustomers(app.getActiveCompanyId()));
            refresh();
        });
        // Toggles the live record in place rather than a copy, records an audit entry with the new
        // state, persists and redraws; the context menu does the same.
        state.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                c.active = !c.active;
                app.recordAudit(c.companyId, "TERCERO", c.id, "CAMBIO_ESTADO", c.active ? "Activo" : "Inactivo");
                app.save();
                refresh();
            }
        });
        Theme.styleDataTable(table);
        UiUtil.setColumnRenderer(table, 13);
        // Must run before applySavedColumns, because columns removed from the column model can no
        // longer be collected from it.
        captureColumns();
        columnsButton.addActionListener(e -> showColumnMenu(columnsButton));
        roleFilter.addActionListener(e -> refresh());
        JPanel toolbar = Theme.createCard(new BorderLayout(8, 8));
        toolbar.add(UiUtil.wrapPanel(new JLabel("Rol:"), roleFilter, create, edit, privacy, sync, state, columnsButton), BorderLayout.NORTH);
        toolbar.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(toolbar, BorderLayout.CENTER);
        // Context menu and saved column visibility are applied after the table is placed, and
        // refresh() comes last so the first rows match the current filter.
        installContextMenu();
        applySavedColumns();
        refresh();
    }

    @Override
    public void refresh() {
        // Clears all rows and rebuilds them from the full customer list on every call.
        model.setRowCount(0);
        String company = app.getActiveCompanyId();
        for (Customer c : app.getAppData().customers) {
            // With no active company the id is null, and Objects.equals then lets through only
            // records whose companyId is also null.
            if (!Objects.equals(company, c.companyId)) {
                continue;
            }
            // A missing or blank role is shown as CLIENTE; the privacy column joins both flags, so
            // a delivered notice plus the do-not-contact flag reads "Aviso entregado · NO
            // CONTACTAR".
            if ("TODOS".equals(roleFilter.getSelectedItem()) || c.hasRole(String.valueOf(roleFilter.getSelectedItem())))
                model.addRow(new Object[]{c.id, nvl(c.role, "CLIENTE"), c.taxId, c.name, c.tradeName, c.city, c.contactPerson, c.paymentTermsDays, c.priceList, UiUtil.currencyFormat.format(c.creditLimit), c.email, c.phone, (c.privacyNoticeDelivered ? "Aviso entregado" : "Aviso pendiente") + (c.doNotContact ? " · NO CONTACTAR" : ""), c.active ? "Activo" : "Inactivo"});
        }
    }

    private void captureColumns() {
        // At construction every model column is still in the view, so this loop records all of
        // them.
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            allColumns.put(column.getModelIndex(), column);
        }
    }

    /**
     * Without a stored preference, every column except ID (index 0) is shown; store is false so
     * startup writes no preferences.
     */
    private void applySavedColumns() {
        for (int i = 0; i < model.getColumnCount(); i++) {
            setColumnVisible(i, columnPrefs.getBoolean("c" + i, i != 0), false);
        }
    }

    /**
     * Linear scan of the view's columns by model index; true means the column is currently shown.
     */
    private boolean columnVisible(int modelIndex) {
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            if (table.getColumnModel().getColumn(i).getModelIndex() == modelIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * An index that was never captured is ignored. Showing re-adds the column and moves it into
     * model order; hiding removes it from the view only, so model data and selected() are
     * unaffected.
     */
    private void setColumnVisible(int modelIndex, boolean visible, boolean store) {
        TableColumn column = allColumns.get(modelIndex);
        if (column == null) {
            return;
        }
        boolean present = columnVisible(modelIndex);
        // addColumn appends at the end, so the new position is computed as one past the last
        // visible column with a smaller model index. Example: with model columns 1, 2, 5 visible,
        // showing 3 appends it at view 3; columns 1 and 2 set target to 2, and moveColumn(3, 2)
        // gives 1, 2, 3, 5.
        if (visible && !present) {
            table.addColumn(column);
            int view = table.getColumnModel().getColumnCount() - 1;
            int target = 0;
            for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
                if (table.getColumnModel().getColumn(i).getModelIndex() < modelIndex) {
                    target = i + 1;
                }
            }
            if (view != target) {
                // Math.min keeps the destination inside the column count.
                table.moveColumn(view, Math.min(target, table.getColumnModel().getColumnCount() - 1));
            }
        } else if (!visible && present) {
            table.removeColumn(column);
        }
        // Only user actions persist the choice; the startup pass leaves stored values as they are.
        if (store) {
            columnPrefs.putBoolean("c" + modelIndex, visible);
        }
    }

    private void showColumnMenu(Component invoker) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < model.getColumnCount(); i++) {
            // Copied into an effectively final local so the lambda captures this iteration's
            // index.
            int modelIndex = i;
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(model.getColumnName(i), columnVisible(i));
            // By the time the action fires, the menu item has already flipped, so isSelected() is
            // the new visibility.
            item.addActionListener(e -> setColumnVisible(modelIndex, item.isSelected(), true));
            menu.add(item);
        }
        menu.addSeparator();
        JMenuItem reset = new JMenuItem("Restaurar columnas");
        // Restores the default of every column but ID and stores each choice, overwriting earlier
        // preferences.
        reset.addActionListener(e -> {
            for (int i = 0; i < model.getColumnCount(); i++) {
                setColumnVisible(i, i != 0, true);
            }
        });
        menu.add(reset);
        Theme.styleComponent(menu);
        // Opens just below the Columnas button.
        menu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Duplicates the toolbar's edit, privacy and state actions for right-click use and adds the
     * Excel export.
     */
    private void installContextMenu() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem edit = new JMenuItem("Editar tercero");
        JMenuItem privacy = new JMenuItem("Privacidad / contacto");
        JMenuItem state = new JMenuItem("Activar / desactivar");
        JMenuItem excel = new JMenuItem("Exportar Excel");
        edit.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                editParty(c, c.role, false);
            }
        });
        privacy.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                editParty(c, c.role, true);
            }
        });
        state.addActionListener(e -> {
            Customer c = selected();
            if (c != null) {
                c.active = !c.active;
                app.recordAudit(c.companyId, "TERCERO", c.id, "CAMBIO_ESTADO", c.active ? "Activo" : "Inactivo");
                app.save();
                refresh();
            }
        });
        excel.addActionListener(e -> exportExcel());
        popup.add(edit);
        popup.add(privacy);
        popup.add(state);
        popup.addSeparator();
        popup.add(excel);
        UiUtil.setTablePopup(table, popup);
    }

    private void exportExcel() {
        try {
            // A null path produces no message; any exception from choosing or writing the file is
            // shown as an error instead of propagating.
            java.nio.file.Path saved = ExcelExporter.chooseAndExport(this, table, "DEMOFIN_TERCEROS");
            if (saved != null) {
                UiUtil.showInfo(this, "Excel generado: " + saved);
            }
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    private Customer selected() {
        // No selected row yields null, and every caller then does nothing.
        int row = table.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The view row is mapped to the model row before reading column 0, so sorting or a hidden
        // ID column does not affect which ID is read.
        String id = String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0));
        // Searches all customers, not only the active company's, and returns null if the record
        // disappeared after the last refresh.
        return app.getAppData().customers.stream().filter(x -> Objects.equals(x.id, id)).findFirst().orElse(null);
    }

    /**
     * Requires an active company and the CUSTOMER_EDIT permission. All widgets edit a deep copy,
     * so Cancel or a failed save leaves the stored record unchanged; focusPrivacy only chooses the
     * first tab shown.
     */
    private void editParty(Customer current, String defaultRole, boolean focusPrivacy) {
        if (!app.hasActiveCompany()) {
            UiUtil.showInfo(this, "Seleccione una empresa.");
            return;
        }
        if (!app.hasPermission("CUSTOMER_EDIT")) {
            UiUtil.showInfo(this, "Sin permiso para editar terceros.");
            return;
        }
        boolean creating = current == null;
        // The copy isolates the dialog: fields written before validation fails never reach the
        // stored record.
        Customer c = creating ? new Customer() : DeepCopy.copy(current);
        if (creating) {
            c.companyId = app.getActiveCompanyId();
            c.role = defaultRole;
        }
        // Amounts are formatted with Locale.US, so the fields show a dot decimal separator, which
        // the parser later accepts; the price list defaults to 1.
        JTextField tax = new JTextField(c.taxId), name = new JTextField(c.name), trade = new JTextField(c.tradeName), contact = new JTextField(c.contactPerson), city = new JTextField(c.city), address = new JTextField(c.address), reference = new JTextField(c.addressReference), terms = new JTextField(String.valueOf(c.paymentTermsDays)), credit = new JTextField(String.format(Locale.US, "%.2f", c.creditLimit)), list = new JTextField(nvl(c.priceList, "1")), discount = new JTextField(String.format(Locale.US, "%.2f", c.defaultDiscount)), email = new JTextField(c.email), phone = new JTextField(c.phone), note = new JTextField(c.note);
        JTextField representative = new JTextField(c.representative), supplierTerms = new JTextField(String.valueOf(c.supplierPaymentTermsDays)), rimpe = new JTextField(c.rimpe), plates = new JTextField(c.vehiclePlates);
        JComboBox<String> province = new JComboBox<>(UiCatalogs.PROVINCES);
        province.setEditable(true);
        // Editable so a province typed outside UiCatalogs.PROVINCES is kept; the value is read
        // back from the editor on save.
        province.setSelectedItem(nvl(c.province, ""));

        JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> dataOrigin = new JComboBox<>(app.listCatalogItems("ORIGEN_DATOS").toArray(com.pritelor.fin360.model.GeneralCatalogItem[]::new));
        // With no stored data source, the catalog item coded DIRECTO_DEL_TITULAR is preselected if
        // it exists.
        selectCatalog(dataOrigin, app.findCatalogItem("ORIGEN_DATOS", nvl(c.dataSource, "DIRECTO_DEL_TITULAR")));
        // Campos tributarios de solo lectura obtenidos desde SRI.
        JTextField sriStatus = new JTextField(nvl(c.sriStatus, "")), sriActivity = new JTextField(nvl(c.sriMainActivity, "")), sriRegime = new JTextField(nvl(c.sriRegime, "")), sriCategory = new JTextField(nvl(c.sriCategory, "")), sriClass = new JTextField(nvl(c.sriTaxpayerClass, "")), sriTaxpayerType = new JTextField(nvl(c.sriTaxpayerType, ""));
        JTextField sriAccounting = new JTextField(nvl(c.sriAccountingObliged, "")), sriAgent = new JTextField(nvl(c.sriRetentionAgent, "")), sriAddress = new JTextField(nvl(c.sriAddress, ""));
        JTextField sriStart = new JTextField(nvl(c.sriActivityStartDate, "")), sriUpdate = new JTextField(nvl(c.sriUpdateDate, "")), sriCessation = new JTextField(nvl(c.sriCessationDate, "")), sriQuery = new JTextField(nvl(c.sriLastQueryAt, ""));
        // The lookup is the only thing that changes these fields, yet they are still saved back on
        // OK, so they keep either the stored values or the latest lookup result.
        for (JTextField sriField : new JTextField[]{sriStatus, sriActivity, sriRegime, sriCategory, sriClass, sriTaxpayerType, sriAccounting, sriAgent, sriAddress, sriStart, sriUpdate, sriCessation, sriQuery}) {
            sriField.setEditable(false);
            sriField.setBackground(Theme.workingBackground);
        }

        JCheckBox customerRole = new JCheckBox("Cliente", c.hasRole("CLIENTE")), supplierRole = new JCheckBox("Proveedor", c.hasRole("PROVEEDOR")), transporterRole = new JCheckBox("Transportista", c.hasRole("TRANSPORTISTA"));
        JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> segment = new JComboBox<>(app.listCatalogItems("SEGMENTO").toArray(com.pritelor.fin360.model.GeneralCatalogItem[]::new));
        selectCatalog(segment, app.findCatalogItem("SEGMENTO", c.segment));
        JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> seller = new JComboBox<>(app.listCatalogItems("VENDEDOR").toArray(com.pritelor.fin360.model.GeneralCatalogItem[]::new));
        selectCatalog(seller, app.findCatalogItem("VENDEDOR", c.seller));
        JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> driver = new JComboBox<>(app.listCatalogItems("CONDUCTOR").toArray(com.pritelor.fin360.model.GeneralCatalogItem[]::new));
        selectCatalog(driver, app.findCatalogItem("CONDUCTOR", c.driver));
        UiUtil.makeSearchable(segment); UiUtil.makeSearchable(seller); UiUtil.makeSearchable(driver);
        JComboBox<String> payment = new JComboBox<>(PAYMENT);
        selectPayment(payment, c.defaultPaymentMethod);
        // Captured once so both retention lists use the same day.
        LocalDate dialogToday = LocalDate.now();
        // Keeps active RENTA entries that are shared (blank company) or belong to the active
        // company and are valid today, with both bounds inclusive. Codes sort as strings, so 312
        // comes before 32.
        java.util.List<RetentionTaxCatalogEntry> renta = app.getAppData().retentionTaxCatalog.stream()
                .filter(x -> x.active && "RENTA".equalsIgnoreCase(x.taxType)
                        && (x.companyId == null || x.companyId.isBlank() || Objects.equals(x.companyId, app.getActiveCompanyId()))
                        && (x.validFrom == null || !x.validFrom.isAfter(dialogToday))
                        && (x.validTo == null || !x.validTo.isBefore(dialogToday)))
                .sorted(Comparator.comparing(x -> x.code)).toList();
        java.util.List<RetentionTaxCatalogEntry> iva = app.getAppData().retentionTaxCatalog.stream()
                .filter(x -> x.active && "IVA".equalsIgnoreCase(x.taxType)
                        && (x.companyId == null || x.companyId.isBlank() || Objects.equals(x.companyId, app.getActiveCompanyId()))
                        && (x.validFrom == null || !x.validFrom.isAfter(dialogToday))
                        && (x.validTo == null || !x.validTo.isBefore(dialogToday)))
                .sorted(Comparator.comparing(x -> x.code)).toList();
        JComboBox<RetentionTaxCatalogEntry> incomeRetentionCombo = new JComboBox<>(renta.toArray(RetentionTaxCatalogEntry[]::new));
        JComboBox<RetentionTaxCatalogEntry> vatRetentionCombo = new JComboBox<>(iva.toArray(RetentionTaxCatalogEntry[]::new));
        // If the stored code is not listed, for example because its validity ended, the combo
        // stays on its first entry, and saving then stores that entry's code.
        selectRetention(incomeRetentionCombo, c.usualIncomeRetention);
        selectRetention(vatRetentionCombo, c.usualVatRetention);
        UiUtil.setItemLabeler(incomeRetentionCombo, x -> x.code + " · " + x.name);
        UiUtil.setItemLabeler(vatRetentionCombo, x -> x.code + " · " + x.name);
        JCheckBox retentionAgent = new JCheckBox("Agente de retención", c.retentionAgent);
        JCheckBox retentionVat = new JCheckBox("Aplica retención IVA", c.retentionVat);
        JCheckBox retentionIncome = new JCheckBox("Aplica retención fuente", c.retentionIncome);
        JCheckBox accounting = new JCheckBox("Obligado a llevar contabilidad", c.accountingObliged);
        // The same button both queries a new RUC and refreshes the tax data of an existing record.
        JButton lookup = Theme.secondaryButton(creating ? "Consultar RUC" : "Actualizar datos SRI");
        lookup.setIcon(AppIcons.vectorIcon("search", 15));
        // Pressing Enter in the tax ID field runs the lookup.
        tax.addActionListener(e -> lookup.doClick());
        // The callback fills the form from the lookup result; trade name and address are
        // overwritten only when the result has a non-blank value, so existing entries are not
        // erased.
        lookup.addActionListener(e -> RucLookupUi.lookupRuc(this, tax, d -> {
            name.setText(d.legalName());
            if (!d.tradeName().isBlank()) trade.setText(d.tradeName());
            if (!d.address().isBlank()) address.setText(d.address());
            // The checkbox is set whenever the reported text contains SI in any letter case, and
            // cleared otherwise.
            accounting.setSelected(d.accountingObliged().toUpperCase(Locale.ROOT).contains("SI"));
            retentionAgent.setSelected(d.retentionAgent());
            sriStatus.setText(d.status()); sriActivity.setText(d.mainActivity()); sriRegime.setText(d.regime()); sriCategory.setText(d.category());
            sriClass.setText(d.taxpayerClass()); sriTaxpayerType.setText(d.taxpayerType()); sriAccounting.setText(d.accountingObliged()); sriAgent.setText(d.retentionAgentStatus());
            sriAddress.setText(d.address()); sriStart.setText(d.activityStartDate()); sriUpdate.setText(d.updateDate()); sriCessation.setText(d.cessationDate());
            // The query time goes into both the copy and the read-only field, and an absent time
            // becomes an empty string.
            c.sriLastQueryAt = d.queriedAt() == null ? "" : d.queriedAt().toString(); sriQuery.setText(c.sriLastQueryAt);
            // Si el SRI informa un régimen, se copia a RIMPE.
            if (d.regime() != null && !d.regime().isBlank()) rimpe.setText(d.regime());
        }));
        JPanel identity = UiUtil.formGrid("Roles", UiUtil.wrapPanel(customerRole, supplierRole, transporterRole), "RUC / CI / Pasaporte", UiUtil.wrapPanel(tax, lookup), "Razón social / Nombres", name, "Nombre comercial", trade, "Representante", representative);
        JPanel location = UiUtil.formGrid("Contacto principal", contact, "Provincia", province, "Ciudad", city, "Dirección", address, "Referencia", reference, "Correo", email, "Teléfono / WhatsApp", phone);
        JPanel commercial = UiUtil.formGrid("Segmento", catalogField(segment, "SEGMENTO", "segmento"), "Contado / crédito - días", terms, "Forma de pago predeterminada", payment, "Límite de crédito", credit, "Lista de precios", list, "Descuento predeterminado %", discount, "Vendedor", catalogField(seller, "VENDEDOR", "vendedor"), "Plazo proveedor (días)", supplierTerms, "Placas transportista", plates, "Conductor", catalogField(driver, "CONDUCTOR", "conductor"), "Observación", note);
        JPanel taxPanel = UiUtil.formGrid("Calificación", UiUtil.wrapPanel(retentionAgent, accounting), "RIMPE", rimpe, "Retenciones habituales", UiUtil.wrapPanel(retentionVat, retentionIncome), "Código RENTA habitual", incomeRetentionCombo, "Código IVA habitual", vatRetentionCombo,
                "Estado SRI", sriStatus, "Tipo contribuyente SRI", sriTaxpayerType, "Obligado contabilidad SRI", sriAccounting,
                "Agente retención SRI", sriAgent, "Dirección SRI", sriAddress, "Actividad principal SRI", sriActivity,
                "Régimen informado SRI", sriRegime, "Categoría SRI", sriCategory, "Clase contribuyente SRI", sriClass,
                "Inicio actividades SRI", sriStart, "Última actualización SRI", sriUpdate, "Cese / suspensión SRI", sriCessation,
                "Última consulta SRI", sriQuery);
        JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> legitimacy = new JComboBox<>(app.listCatalogItems("BASE_LEGITIMACION").toArray(com.pritelor.fin360.model.GeneralCatalogItem[]::new));
        selectCatalog(legitimacy, app.findCatalogItem("BASE_LEGITIMACION", nvl(c.privacyLegalBasis, "CONTRACTUAL")));
        JCheckBox notice = new JCheckBox("Aviso de privacidad entregado", c.privacyNoticeDelivered), consentEmail = new JCheckBox("Autoriza correo", c.consentEmail), consentWhatsApp = new JCheckBox("Autoriza WhatsApp", c.consentWhatsApp), doNotContact = new JCheckBox("NO CONTACTAR", c.doNotContact);
        JTextField noticeDate = new JTextField(c.privacyNoticeDate == null ? "" : c.privacyNoticeDate.toString()), consentDate = new JTextField(c.consentDate == null ? "" : c.consentDate.toString()), retentionUntil = new JTextField(c.retentionUntil == null ? "" : c.retentionUntil.toString()), privacyNote = new JTextField(nvl(c.privacyNote, ""));
        JTextArea guide = new JTextArea("Registre solo los datos necesarios para la relación comercial. Si el titular solicita no recibir mensajes, active NO CONTACTAR. Evite guardar datos sensibles que no sean necesarios.", 5, 40);
        guide.setEditable(false);
        guide.setLineWrap(true);
        guide.setWrapStyleWord(true);
        guide.setBackground(Theme.workingBackground);
        guide.setForeground(Theme.textColor);
        JPanel privacy = UiUtil.formGrid("Base de legitimación", catalogField(legitimacy, "BASE_LEGITIMACION", "base de legitimación"), "Aviso / transparencia", notice, "Fecha aviso", noticeDate, "Canales permitidos", UiUtil.wrapPanel(consentEmail, consentWhatsApp), "Fecha preferencia", consentDate, "Restricción", doNotContact, "Origen de datos", catalogField(dataOrigin, "ORIGEN_DATOS", "origen de datos"), "Conservación hasta", retentionUntil, "Nota de privacidad", privacyNote, "Guía", new JScrollPane(guide));
        JTabbedPane body = new JTabbedPane();
        body.addTab("General", AppIcons.vectorIcon("people", 15), identity);
        body.addTab("Contacto y dirección", AppIcons.vectorIcon("message", 15), location);
        body.addTab("Comercial", AppIcons.vectorIcon("wallet", 15), commercial);
        body.addTab("Tributario", AppIcons.vectorIcon("retention", 15), taxPanel);
        body.addTab("Privacidad", AppIcons.vectorIcon("shield", 15), privacy);
        body.addTab("Historial", AppIcons.vectorIcon("history", 15), historyPanel(c));
        // Index 4 matches the order of the addTab calls above, with Privacidad as the fifth tab,
        // so reordering the tabs means updating this index.
        if (focusPrivacy) {
            body.setSelectedIndex(4);
        }
        body.setPreferredSize(new java.awt.Dimension(880, 560));
        // Any result other than OK discards the copy without saving.
        if (UiUtil.showFormDialog(this, body, creating ? "Nuevo tercero" : "Editar tercero", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Validation throws IllegalArgumentException, which the catch below shows together
            // with the message.
            if (name.getText().isBlank()) throw new IllegalArgumentException("Ingrese nombre / razón social.");
            java.util.List<String> roles = new java.util.ArrayList<>();
            if (customerRole.isSelected()) roles.add("CLIENTE");
            if (supplierRole.isSelected()) roles.add("PROVEEDOR");
            if (transporterRole.isSelected()) roles.add("TRANSPORTISTA");
            if (roles.isEmpty()) throw new IllegalArgumentException("Seleccione al menos un rol.");
            // Roles are stored as a comma-joined string, so Cliente plus Transportista becomes
            // "CLIENTE,TRANSPORTISTA"; a non-numeric supplier term throws and aborts the save.
            c.role = String.join(",", roles); c.representative = representative.getText().trim(); c.seller = catalogStored(seller); c.supplierPaymentTermsDays = Integer.parseInt(supplierTerms.getText().trim());
            c.usualIncomeRetention = retentionCode(incomeRetentionCombo); c.usualVatRetention = retentionCode(vatRetentionCombo);
            c.rimpe = rimpe.getText().trim(); c.vehiclePlates = plates.getText().trim(); c.driver = catalogStored(driver);
            // The payment method keeps only the leading code, so "19 - TARJETA DE CREDITO" saves
            // as 19. Decimals accept a comma in place of the dot, so 1500,50 parses as 1500.5,
            // while text such as 1.500,50 fails to parse and is reported through the catch.
            c.taxId = tax.getText().trim(); c.idType = idType(c.taxId); c.name = name.getText().trim(); c.tradeName = trade.getText().trim(); c.contactPerson = contact.getText().trim(); c.province = String.valueOf(province.getEditor().getItem()).trim(); c.city = city.getText().trim(); c.address = address.getText().trim(); c.addressReference = reference.getText().trim(); c.segment = catalogStored(segment); c.paymentTermsDays = Integer.parseInt(terms.getText().trim()); c.defaultPaymentMethod = String.valueOf(payment.getSelectedItem()).substring(0, 2); c.creditLimit = Double.parseDouble(credit.getText().replace(",", ".")); c.priceList = list.getText().trim(); c.defaultDiscount = Double.parseDouble(discount.getText().replace(",", ".")); c.retentionAgent = retentionAgent.isSelected(); c.retentionVat = retentionVat.isSelected(); c.retentionIncome = retentionIncome.isSelected(); c.accountingObliged = accounting.isSelected(); c.email = email.getText().trim(); c.phone = phone.getText().trim(); c.note = note.getText().trim();
            // Dates must be ISO, with a four-digit year and two-digit month and day; blank fields
            // store null.
            c.privacyLegalBasis = catalogStored(legitimacy); c.privacyNoticeDelivered = notice.isSelected(); c.privacyNoticeDate = parseDate(noticeDate.getText()); c.consentEmail = consentEmail.isSelected(); c.consentWhatsApp = consentWhatsApp.isSelected(); c.consentDate = parseDate(consentDate.getText()); c.doNotContact = doNotContact.isSelected(); c.dataSource = catalogStored(dataOrigin); c.retentionUntil = parseDate(retentionUntil.getText()); c.privacyNote = privacyNote.getText().trim();
            c.sriStatus = sriStatus.getText().trim(); c.sriMainActivity = sriActivity.getText().trim(); c.sriRegime = sriRegime.getText().trim(); c.sriCategory = sriCategory.getText().trim(); c.sriTaxpayerClass = sriClass.getText().trim(); c.sriTaxpayerType = sriTaxpayerType.getText().trim(); c.sriAccountingObliged = sriAccounting.getText().trim(); c.sriRetentionAgent = sriAgent.getText().trim(); c.sriAddress = sriAddress.getText().trim(); c.sriActivityStartDate = sriStart.getText().trim(); c.sriUpdateDate = sriUpdate.getText().trim(); c.sriCessationDate = sriCessation.getText().trim(); c.sriLastQueryAt = sriQuery.getText().trim();
            // The id is assigned only to new records, after every field has been parsed.
            if (creating) {
                c.id = UniqueIdUtil.withUniqueSuffix("TER");
            }
            app.saveCustomer(c);
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, "Revise los datos: " + ex.getMessage());
        }

    }

    /**
     * Wraps a catalog combo with a + button that adds a new item to that catalog and selects it in
     * the combo.
     */
    private JPanel catalogField(JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> combo, String catalogCode, String label) {
        JButton add = Theme.secondaryButton("+");
        add.setToolTipText("Crear " + label + " sin salir de este formulario");
        add.addActionListener(e -> quickAddCatalogValue(combo, catalogCode, label));
        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.setOpaque(false);
        panel.add(combo, BorderLayout.CENTER);
        panel.add(add, BorderLayout.EAST);
        return panel;
    }

    /**
     * Needs an active catalog for the code. The new item is persisted right away, so it remains
     * even if the outer dialog is later cancelled.
     */
    private void quickAddCatalogValue(JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> combo, String catalogCode, String label) {
        com.pritelor.fin360.model.GeneralCatalog catalog = app.findActiveCatalog(catalogCode);
        if (catalog == null) { UiUtil.showInfo(this, "No existe el catálogo " + label + "."); return; }
        JTextField code = new JTextField(), value = new JTextField();
        if (UiUtil.showFormDialog(this, UiUtil.formGrid("Código", code, "Valor / descripción *", value), "Nuevo " + label, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        String description = value.getText().trim();
        // A blank description ends the action with no message.
        if (description.isBlank()) return;
        String finalCode = code.getText().trim();
        if (finalCode.isBlank()) {
            // Si el usuario no escribe un código, se genera uno en mayúsculas y sin espacios.
            finalCode = description.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_+|_+$", "");
        }
        com.pritelor.fin360.model.GeneralCatalogItem item = new com.pritelor.fin360.model.GeneralCatalogItem();
        item.id = UniqueIdUtil.withUniqueSuffix("GCI"); item.catalogId = catalog.id;
        item.code = finalCode; item.name = description; item.active = true;
        // No check against existing codes is made here, so a repeated code is added as another
        // item.
        app.getAppData().generalCatalogItems.add(item); app.save();
        combo.addItem(item); combo.setSelectedItem(item);
    }

    /**
     * Lists the company's documents tied to this party, with their open balances, and totals
     * receivable, payable and overdue amounts in a header row.
     */
    private JPanel historyPanel(Customer customer) {
        DefaultTableModel history = UiUtil.createTableModel(new String[]{"Fecha", "Documento", "Tipo", "Valor", "Saldo"});
        double receivable = 0, payable = 0, overdue = 0;
        for (FinancialDocument d : app.getAppData().documents) {
            // A document matches by customer id or by tax ID as counterparty or issuer; because
            // Objects.equals treats two nulls as equal, a null id or tax ID also matches documents
            // whose field is null.
            if (!Objects.equals(d.companyId, customer.companyId) || (!Objects.equals(d.customerId, customer.id) && !Objects.equals(d.counterpartyTaxId, customer.taxId) && !Objects.equals(d.issuerTaxId, customer.taxId))) continue;
            // Collected is the sum of the company's cash movements linked to this document, reversed ones left out.
            double collected = app.getAppData().cashMovements.stream().filter(m -> Objects.equals(m.companyId, customer.companyId) && Objects.equals(m.documentId, d.id) && !m.voided).mapToDouble(m -> m.amount).sum();
            // The balance cannot go below zero: a total of 100 with 120 collected gives 0.
            double balance = Math.max(0, d.total - collected);
            // EMITIDO documents add to receivables, and every other direction adds to payables.
            if (d.direction == Enums.Direction.EMITIDO) receivable += balance; else payable += balance;
            // A document counts as overdue only when its due date is strictly before today,
            // whatever its direction.
            if (d.dueDate != null && d.dueDate.isBefore(LocalDate.now())) overdue += balance;
            history.addRow(new Object[]{d.issueDate, d.number, d.documentType, UiUtil.currencyFormat.format(d.total), UiUtil.currencyFormat.format(balance)});
        }
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(UiUtil.wrapPanel(UiUtil.createHeaderLabel("CxC", UiUtil.currencyFormat.format(receivable)), UiUtil.createHeaderLabel("CxP", UiUtil.currencyFormat.format(payable)), UiUtil.createHeaderLabel("Vencido", UiUtil.currencyFormat.format(overdue))), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(new JTable(history)), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Blank or null text gives null; any other text must be ISO, or LocalDate.parse throws to the
     * caller.
     */
    private static LocalDate parseDate(String raw) {
        return raw == null || raw.isBlank() ? null : LocalDate.parse(raw.trim());
    }

    /**
     * Matches by item id; with a null or unmatched item the combo keeps its current selection,
     * which is the first item for a new combo.
     */
    private static void selectCatalog(JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> combo, com.pritelor.fin360.model.GeneralCatalogItem selected) {
        if (selected == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) if (Objects.equals(combo.getItemAt(i).id, selected.id)) { combo.setSelectedIndex(i); return; }
    }
    /**
     * Stores the item's code, or its name when the code is blank; an empty combo yields an empty
     * string.
     */
    private static String catalogStored(JComboBox<com.pritelor.fin360.model.GeneralCatalogItem> combo) {
        Object value = combo.getSelectedItem();
        if (value instanceof com.pritelor.fin360.model.GeneralCatalogItem item) return item.code == null || item.code.isBlank() ? item.name : item.code;
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Case-insensitive match on code; a null or unmatched code leaves the selection unchanged.
     */
    private static void selectRetention(JComboBox<RetentionTaxCatalogEntry> combo, String code) {
        if (code == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) if (code.equalsIgnoreCase(combo.getItemAt(i).code)) { combo.setSelectedIndex(i); return; }
    }
    /**
     * An empty string appears only when nothing is selected, as with an empty list.
     */
    private static String retentionCode(JComboBox<RetentionTaxCatalogEntry> combo) { return combo.getSelectedItem() instanceof RetentionTaxCatalogEntry e ? e.code : ""; }
    /**
     * Prefix match, so a stored 19 selects "19 - TARJETA DE CREDITO"; a null code leaves the first
     * entry, 01, selected.
     */
    private static void selectPayment(JComboBox<String> combo, String code) {
        if (code == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) if (combo.getItemAt(i).startsWith(code)) { combo.setSelectedIndex(i); return; }
    }

    /**
     * Counts digits only, so dashes or spaces are ignored: thirteen nines give 07 before the
     * length checks, other 13-digit values give 04, 10 digits give 05, and anything else,
     * including empty input, gives 06.
     */
    private static String idType(String tax) {
        String d = tax == null ? "" : tax.replaceAll("\\D", "");
        if ("9999999999999".equals(d)) return "07";
        if (d.length() == 13) return "04";
        if (d.length() == 10) return "05";
        return "06";
    }

    /**
     * Blank text counts as missing, just like null.
     */
    private static String nvl(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
