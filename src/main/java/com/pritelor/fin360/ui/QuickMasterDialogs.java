/*
 * Quick modal forms for creating a third party (customer, supplier or carrier) or a
 * product/service for the active company, each returning the created object or null. Each method
 * first requires an active company, builds Swing fields, shows them through UiUtil.showFormDialog
 * and, only on OK, validates the input and copies it into a new model object. The third-party form
 * can fill fields from an optional RUC lookup, whose results are held in lambda-captured arrays
 * until the dialog closes. The third party is persisted through AppService.saveCustomer. The
 * product is appended to the application data list and then saved.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.IceCatalog;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.service.AppService;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Ventanas rápidas para capturar datos maestros. */
public final class QuickMasterDialogs {
    private QuickMasterDialogs() {
    }

    /**
     * Returns the customer from app.saveCustomer, or null when there is no active company, the
     * user cancels, no role is ticked, or identification or name is blank. Validation runs after
     * the dialog closes and is not reopened, so rejected input is discarded.
     */
    public static Customer createCustomer(Component parent, AppService app, String role) {
        if (!app.hasActiveCompany()) {
            UiUtil.showInfo(parent, "Seleccione una empresa.");
            return null;
        }
        JTextField idNumber = new JTextField();
        JTextField name = new JTextField();
        JTextField tradeName = new JTextField();
        JTextField contact = new JTextField();
        JTextField address = new JTextField();
        JTextField city = new JTextField();
        JTextField email = new JTextField();
        JTextField phone = new JTextField();
        JComboBox<String> province = new JComboBox<>(UiCatalogs.PROVINCES);
        JComboBox<Object> dataSource = new JComboBox<>(app.listCatalogItems("ORIGEN_DATOS").toArray());
        JComboBox<String> docType = new JComboBox<>(new String[]{"04 - RUC", "05 - Cédula", "06 - Pasaporte / exterior", "07 - Consumidor final"});
        JCheckBox client = new JCheckBox("Cliente");
        JCheckBox supplier = new JCheckBox("Proveedor");
        JCheckBox carrier = new JCheckBox("Transportista");
        // A null role defaults to client. Matching is by substring on the upper-cased text, so
        // "cliente,proveedor" ticks both Cliente and Proveedor.
        String normalized = role == null ? "CLIENTE" : role.toUpperCase(Locale.ROOT);
        client.setSelected(normalized.contains("CLIENTE"));
        supplier.setSelected(normalized.contains("PROVEEDOR"));
        carrier.setSelected(normalized.contains("TRANSPORTISTA"));
        JPanel roles = UiUtil.wrapPanel(client, supplier, carrier);
        JLabel sri = new JLabel("Consulta SRI opcional: al consultar se completan razón social, nombre comercial, dirección y datos fiscales disponibles.");
        sri.setForeground(Theme.mutedText);
        // Single-element arrays let the lookup lambda store values that are read after the dialog
        // returns. They start as "", so without a lookup every SRI field is saved empty.
        String[] sriStatus = {""}, sriActivity = {""}, sriRegime = {""}, sriCategory = {""}, sriType = {""}, sriTaxpayerType = {""}, sriAccountingObliged = {""}, sriRetention = {""}, sriAddress = {""}, sriStart = {""}, sriUpdate = {""}, sriCessation = {""}, sriQuery = {""};
        JButton query = Theme.secondaryButton("Consultar RUC");
        query.setIcon(AppIcons.vectorIcon("search", 15));
        // Pressing Enter in the identification field runs the same lookup as the button.
        idNumber.addActionListener(e -> query.doClick());
        // The lookup callback overwrites the legal name, but replaces the trade name and address
        // only when the result has non-blank values, so typed text survives empty results.
        query.addActionListener(e -> RucLookupUi.lookupRuc(parent, idNumber, result -> {
            name.setText(result.legalName());
            if (!result.tradeName().isBlank()) {
                tradeName.setText(result.tradeName());
            }
            if (!result.address().isBlank()) {
                address.setText(result.address());
            }
            // Index 0 is "04 - RUC", so a lookup result forces the RUC document type.
            docType.setSelectedIndex(0);
            sriStatus[0] = result.status();
            sriActivity[0] = result.mainActivity();
            sriRegime[0] = result.regime();
            sriCategory[0] = result.category();
            sriType[0] = result.taxpayerClass();
            sriTaxpayerType[0] = result.taxpayerType();
            sriAccountingObliged[0] = result.accountingObliged();
            sriRetention[0] = result.retentionAgentStatus();
            sriAddress[0] = result.address();
            sriStart[0] = result.activityStartDate();
            sriUpdate[0] = result.updateDate();
            sriCessation[0] = result.cessationDate();
            sriQuery[0] = result.queriedAt() == null ? "" : result.queriedAt().toString();
            // Shows the status plus activity and regime, each omitted when blank and joined with "
            // · ".
            sri.setText("SRI: " + safe(result.status()) + (result.mainActivity().isBlank() ? "" : " · " + result.mainActivity()) + (result.regime().isBlank() ? "" : " · Régimen: " + result.regime()));
        }));
        // Arguments alternate label and component, producing one form row per pair.
        JPanel form = UiUtil.twoColumnForm("Roles *", roles, "Tipo identificación", docType, "RUC / identificación *", UiUtil.fieldWithButton(idNumber, query), "Razón social / nombres *", name, "Nombre comercial", tradeName, "Contacto", contact, "Provincia *", province, "Ciudad", city, "Dirección", address, "Origen de datos", dataSource, "Correo", email, "Teléfono / WhatsApp", phone, "Datos SRI", sri);
        form.setPreferredSize(new Dimension(930, 350));
        int result = UiUtil.showFormDialog(parent, form, "Crear tercero rápido", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        if (!client.isSelected() && !supplier.isSelected() && !carrier.isSelected()) {
            UiUtil.showInfo(parent, "Seleccione al menos un rol: Cliente, Proveedor o Transportista.");
            return null;
        }
        if (idNumber.getText().trim().isBlank() || name.getText().trim().isBlank()) {
            UiUtil.showInfo(parent, "Identificación y nombre son obligatorios.");
            return null;
        }
        Customer item = new Customer();
        item.id = UniqueIdUtil.withUniqueSuffix("TER");
        item.companyId = app.getActiveCompanyId();
        item.role = roles(client, supplier, carrier);
        // The first two characters of the chosen entry are the code, e.g. "05 - Cédula" gives
        // "05".
        item.idType = String.valueOf(docType.getSelectedItem()).substring(0, 2);
        item.taxId = idNumber.getText().trim();
        item.name = name.getText().trim();
        item.tradeName = tradeName.getText().trim();
        item.contactPerson = contact.getText().trim();
        item.province = String.valueOf(province.getSelectedItem());
        item.address = address.getText().trim();
        item.city = city.getText().trim();
        // Stores the catalog item's code, falling back to its name when the code is null or blank.
        // An empty combo gives null here, so "" is stored.
        item.dataSource = dataSource.getSelectedItem() instanceof GeneralCatalogItem gci ? (gci.code != null && !gci.code.isBlank() ? gci.code : gci.name) : "";
        item.email = email.getText().trim();
        item.phone = phone.getText().trim();
        item.sriStatus = sriStatus[0];
        item.sriMainActivity = sriActivity[0];
        item.sriRegime = sriRegime[0];
        item.sriCategory = sriCategory[0];
        item.sriTaxpayerClass = sriType[0];
        item.sriTaxpayerType = sriTaxpayerType[0];
        item.sriAccountingObliged = sriAccountingObliged[0];
        item.sriRetentionAgent = sriRetention[0];
        item.sriAddress = sriAddress[0];
        item.sriActivityStartDate = sriStart[0];
        item.sriUpdateDate = sriUpdate[0];
        item.sriCessationDate = sriCessation[0];
        item.sriLastQueryAt = sriQuery[0];
        return app.saveCustomer(item);
    }

    /**
     * Maps each box to the role at the same index in values, so callers must pass at most three
     * boxes in client, supplier, carrier order. With client and carrier ticked the result is
     * "CLIENTE,TRANSPORTISTA". With none ticked it is "".
     */
    private static String roles(JCheckBox... boxes) {
        String[] values = new String[]{"CLIENTE", "PROVEEDOR", "TRANSPORTISTA"};
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                selected.add(values[i]);
            }
        }
        return String.join(",", selected);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the saved item, or null on no active company, cancel, a missing code or description,
     * or any exception while building the item. The exception's message is shown to the user.
     */
    public static ProductService createProductService(Component parent, AppService app, String defaultKind) {
        if (!app.hasActiveCompany()) {
            UiUtil.showInfo(parent, "Seleccione una empresa.");
            return null;
        }
        JComboBox<String> kind = new JComboBox<>(new String[]{"PRODUCTO", "SERVICIO"});
        // A null default selects "SERVICIO". On this non-editable combo, a value not in the list
        // leaves the first entry selected.
        kind.setSelectedItem(defaultKind == null ? "SERVICIO" : defaultKind);
        JTextField code = new JTextField();
        JTextField auxCode = new JTextField();
        JTextField name = new JTextField();
        JTextField price = new JTextField("0.00");
        JTextField unit = new JTextField("UNIDAD");
        JTextField stock = new JTextField("0");
        JTextField note = new JTextField();
        JButton catalogs = Theme.secondaryButton("Catálogos...");
        // Opens a second searchable dialog over the auxiliary code catalog. On OK it copies the
        // chosen code, or its name when the code is blank, into the auxiliary field.
        catalogs.addActionListener(e -> {
            JComboBox<GeneralCatalogItem> catalogCombo = new JComboBox<>(app.listAuxiliaryCodeItems().toArray(GeneralCatalogItem[]::new));
            UiUtil.makeSearchable(catalogCombo, gci -> gci.code + " · " + gci.name);
            if (UiUtil.showFormDialog(parent, UiUtil.formGrid("Código auxiliar", catalogCombo), "Seleccionar de catálogo", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                if (catalogCombo.getSelectedItem() instanceof GeneralCatalogItem gci) {
                    auxCode.setText(gci.code != null && !gci.code.isBlank() ? gci.code : gci.name);
                }
            }
        });
        JPanel auxPanel = UiUtil.fieldWithButton(auxCode, catalogs);
        JComboBox<String> vatProfile = new JComboBox<>(app.listVatProfileCodes().toArray(String[]::new));
        JCheckBox tourism = new JCheckBox("Puede aplicar tarifa turismo/reducida");
        JCheckBox aplicaIce = new JCheckBox("Aplica ICE");
        JCheckBox controlInv = new JCheckBox("Controlar existencia");
        JComboBox<IceCatalog.Entry> iceCodeCombo = new JComboBox<>(IceCatalog.entries().toArray(IceCatalog.Entry[]::new));
        UiUtil.makeSearchable(iceCodeCombo, ie -> ie.code() + " · " + ie.description());
        JTextField iceRate = new JTextField("0");
        JPanel form = UiUtil.twoColumnForm(
                "Tipo", kind,
                "Código principal *", code,
                "Código auxiliar", auxPanel,
                "Descripción *", name,
                "Precio", price,
                "Perfil IVA", vatProfile,
                "Tarifa turismo", tourism,
                "ICE", UiUtil.wrapPanel(aplicaIce, iceCodeCombo),
                "ICE % ad-valorem", iceRate,
                "Unidad", unit,
                "Stock inicial", stock,
                "Inventario", controlInv,
                "Observación", note);
        // Enables the ICE code and rate only while "Aplica ICE" is ticked, and resets the rate to
        // "0" on untick so a stale rate is not left behind.
        Runnable toggleIceFields = () -> {
            boolean sel = aplicaIce.isSelected();
            iceCodeCombo.setEnabled(sel);
            iceRate.setEnabled(sel);
            if (!sel) iceRate.setText("0");
        };
        aplicaIce.addActionListener(e -> toggleIceFields.run());
        // Runs once so the fields start disabled, matching the unticked box.
        toggleIceFields.run();
        // Services get disabled stock, unit and inventory controls, with stock reset to "0" and
        // inventory tracking cleared. The unit text itself is kept and still saved.
        Runnable apply = () -> {
            boolean isProduct = "PRODUCTO".equals(String.valueOf(kind.getSelectedItem()));
            stock.setEnabled(isProduct);
            controlInv.setEnabled(isProduct);
            unit.setEnabled(isProduct);
            if (!isProduct) {
                controlInv.setSelected(false);
                stock.setText("0");
            }
        };
        kind.addActionListener(e -> apply.run());
        // Applies the initial kind's enabling before the dialog is shown.
        apply.run();
        form.setPreferredSize(new Dimension(930, 500));
        int result = UiUtil.showFormDialog(parent, form, "Crear ítem rápido", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        try {
            if (code.getText().trim().isBlank() || name.getText().trim().isBlank()) {
                throw new IllegalArgumentException("Código y descripción obligatorios.");
            }
            ProductService item = new ProductService();
            item.id = UniqueIdUtil.withUniqueSuffix("PS");
            item.companyId = app.getActiveCompanyId();
            item.kind = String.valueOf(kind.getSelectedItem());
            item.code = code.getText().trim();
            item.auxiliaryCode = auxCode.getText().trim();
            item.name = name.getText().trim();
            // Commas become dots before parsing, so "12,50" gives 12.5. Unparseable text throws
            // NumberFormatException, which the catch below reports.
            item.referencePrice = Double.parseDouble(price.getText().replace(",", "."));
            item.vatProfileCode = String.valueOf(vatProfile.getSelectedItem());
            item.tourismVatEligible = tourism.isSelected();
            item.unit = unit.getText().trim();
            // Stock is tracked only for a product with the box ticked. Otherwise stock is 0.0
            // whatever the field holds.
            item.trackInventory = "PRODUCTO".equals(item.kind) && controlInv.isSelected();
            item.stock = item.trackInventory ? Double.parseDouble(stock.getText().replace(",", ".")) : 0.0;
            item.note = note.getText().trim();
            item.iceApplies = aplicaIce.isSelected();
            if (item.iceApplies) {
                IceCatalog.Entry sel = (IceCatalog.Entry) iceCodeCombo.getSelectedItem();
                item.iceCode = sel.code();
                item.iceDescription = sel.description();
                item.iceAdValoremRate = Double.parseDouble(iceRate.getText().replace(",", "."));
            }
            // The item must be in the list before save() so that it is included in what is
            // persisted.
            app.getAppData().productsServices.add(item);
            app.save();
            return item;
        } catch (Exception ex) {
            UiUtil.showInfo(parent, ex.getMessage());
            return null;
        }
    }
}
