/*
 * Swing page that lists the active company's products and services in a table and edits them
 * through modal dialogs. The shared list in app.getAppData().productsServices is the single store:
 * refresh() rebuilds the table from it, and selected() maps the chosen row back to the stored
 * object through the ID in column 0. The toggle action and edit() change that object in place,
 * then call app.save() and refresh(). Stock changes go through app.adjustStock or, when stock is
 * typed in the master form, through an inventory movement that edit() records itself. Movement
 * history and Excel export read from the same data.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.IceCatalog;
import com.pritelor.fin360.model.InventoryMovement;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ProductServicesPage extends AbstractPage {
    /**
     * Column order is relied on elsewhere: selected() reads the ID from index 0, and the widths
     * array in the constructor lists one width per column, in this order, for all 14 columns.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{
            "ID", "Tipo", "Código", "Código aux.", "Producto / Servicio", "Categoría",
            "Precio ref.", "IVA", "Turismo", "ICE", "Inventario", "Stock", "Imagen", "Estado"
    });
    private final JTable table = new JTable(model);

    public ProductServicesPage(AppService app) {
        super(app, "Productos y servicios", "Administre productos, servicios, impuestos e inventario.");

        JButton add = Theme.primaryButton("+ Nuevo");
        JButton edit = Theme.secondaryButton("Editar");
        JButton stock = Theme.secondaryButton("Ajustar existencia");
        JButton moves = Theme.secondaryButton("Movimientos");
        JButton toggle = Theme.warningButton("Activar / desactivar");
        JButton excel = Theme.successButton("Excel");

        // Passing null makes edit() create a new item instead of changing an existing one.
        add.addActionListener(e -> edit(null));
        edit.addActionListener(e -> {
            ProductService selected = selected();
            if (selected != null) edit(selected);
        });
        stock.addActionListener(e -> adjustStock());
        moves.addActionListener(e -> showMovements());
        // Flips the active flag directly on the stored object with no confirmation, then persists
        // and redraws so the Estado column follows.
        toggle.addActionListener(e -> {
            ProductService selected = selected();
            if (selected != null) {
                selected.active = !selected.active;
                app.save();
                refresh();
            }
        });
        excel.addActionListener(e -> exportExcel());

        Theme.styleDataTable(table);
        // Auto-resize is off so the preferred widths below are kept and wide rows scroll
        // horizontally instead of being squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        int[] widths = {95, 85, 110, 110, 240, 130, 95, 150, 90, 220, 90, 80, 170, 80};
        // The loop walks the widths array, so it must never hold more entries than the model has
        // columns, or getColumn fails.
        for (int i = 0; i < widths.length; i++) table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

        JPanel card = Theme.createCard(new BorderLayout(8, 8));
        card.add(UiUtil.wrapPanel(add, edit, stock, moves, toggle, excel), BorderLayout.NORTH);
        card.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);
        // Fills the table once so the page is populated on first display.
        refresh();
    }

    @Override
    public void refresh() {
        // Rows are cleared and rebuilt from the full list on every refresh, so edits made anywhere
        // show up without tracking individual rows.
        model.setRowCount(0);
        for (ProductService item : app.getAppData().productsServices) {
            // Objects.equals lets a null active company match items whose companyId is also null;
            // every other item is skipped.
            if (!Objects.equals(app.getActiveCompanyId(), item.companyId)) continue;
            // The VAT rate is looked up for today's date; a rate with percentage 12.5 renders as
            // "12.50% · SRI " followed by its SRI code, and a missing rate shows SIN CONFIGURAR.
            VatRate rate = app.findProductVatRate(item, LocalDate.now());
            String vat = rate == null ? "SIN CONFIGURAR" : String.format(Locale.US, "%.2f%% · SRI %s", rate.percentage, rate.sriPercentageCode);
            String ice = item.iceApplies ? item.iceCode + " · " + item.iceDescription : "No";
            // Inventory and stock columns are only meaningful for tracked products; services and
            // untracked products show "No" and "-".
            boolean product = "PRODUCTO".equalsIgnoreCase(item.kind);
            model.addRow(new Object[]{
                    item.id,
                    item.kind,
                    item.code,
                    item.auxiliaryCode,
                    item.name,
                    item.category,
                    UiUtil.currencyFormat.format(item.referencePrice),
                    vat,
                    item.tourismVatEligible ? "Habilitado" : "No",
                    ice,
                    product && item.trackInventory ? "Sí" : "No",
                    product && item.trackInventory ? String.format(Locale.US, "%.2f", item.stock) : "-",
                    item.imagePath == null || item.imagePath.isBlank() ? "Sin imagen" : new File(item.imagePath).getName(),
                    item.active ? "Activo" : "Inactivo"
            });
        }
    }

    /**
     * Converts the view row to a model row before reading the ID, so the lookup stays correct if
     * the table is sorted or filtered. Returns null when nothing is selected or no stored item has
     * that ID.
     */
    private ProductService selected() {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        String id = String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0));
        return app.getAppData().productsServices.stream().filter(p -> Objects.equals(p.id, id)).findFirst().orElse(null);
    }

    /**
     * Only tracked products can be adjusted. The typed quantity accepts a comma decimal, so "-2,5"
     * becomes -2.5, a 2.5 unit outflow. Parsing or service errors, including an empty field, are
     * shown as an info message instead of propagating.
     */
    private void adjustStock() {
        ProductService item = selected();
        if (item == null) return;
        if (!"PRODUCTO".equalsIgnoreCase(item.kind) || !item.trackInventory) {
            UiUtil.showInfo(this, "Seleccione un PRODUCTO con control de existencia.");
            return;
        }
        JTextField quantity = new JTextField();
        JTextField note = new JTextField();
        JPanel panel = UiUtil.formGrid("Stock actual", new JLabel(String.format(Locale.US, "%.2f %s", item.stock, item.unit)),
                "Ajuste (+ entrada / - salida)", quantity, "Motivo / referencia", note);
        if (UiUtil.showFormDialog(this, panel, "Ajustar existencia", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        try {
            double value = Double.parseDouble(quantity.getText().replace(",", "."));
            app.adjustStock(item, value, note.getText().trim());
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Shows the selected item's movement history from app.listProductMovements in a modal dialog,
     * with its own Excel button that exports the movement table rather than the main one.
     */
    private void showMovements() {
        ProductService item = selected();
        if (item == null) return;
        DefaultTableModel movementModel = UiUtil.createTableModel(new String[]{
                "Fecha/hora", "Tipo", "Cantidad", "Stock resultante", "Documento", "Bodega", "Usuario", "Nota"
        });
        for (InventoryMovement movement : app.listProductMovements(item.id)) {
            movementModel.addRow(new Object[]{
                    movement.when,
                    movement.type,
                    String.format(Locale.US, "%.2f", movement.quantity),
                    String.format(Locale.US, "%.2f", movement.resultingStock),
                    movement.documentNumber,
                    movement.warehouse,
                    movement.user,
                    movement.note
            });
        }
        JTable movementTable = new JTable(movementModel);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        // The header shows the stock currently stored on the item, which can be compared with the
        // last resulting stock in the list.
        content.add(new JLabel(item.code + " · " + item.name + " · Stock actual " + String.format(Locale.US, "%.2f", item.stock)), BorderLayout.NORTH);
        content.add(UiUtil.scrollableTable(movementTable), BorderLayout.CENTER);
        JButton excel = Theme.successButton("Excel");
        excel.addActionListener(e -> {
            try {
                Path output = ExcelExporter.chooseAndExport(this, movementTable, "PRITELOR_MOVIMIENTOS_INVENTARIO");
                if (output != null) UiUtil.showInfo(this, "Excel generado: " + output);
            } catch (Exception ex) {
                UiUtil.showError(this, ex);
            }
        });
        content.add(UiUtil.wrapPanel(excel), BorderLayout.SOUTH);
        // Fixed size so the eight-column movement table is readable inside the option pane.
        content.setPreferredSize(new Dimension(980, 520));
        JOptionPane.showMessageDialog(this, content, "Movimientos de inventario", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Exports the main table as displayed; the reported record count is the number of view rows,
     * which is only the active company's items.
     */
    private void exportExcel() {
        try {
            Path output = ExcelExporter.chooseAndExport(this, table, "PRITELOR_PRODUCTOS_SERVICIOS");
            // A null path means no file was produced, so no message is shown.
            if (output != null) UiUtil.showInfo(this, "Excel generado: " + output
                    + "\nRegistros: " + table.getRowCount());
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    /**
     * Builds a three-tab form pre-filled from the item, or from a fresh ProductService when
     * original is null, and on OK copies the values back into that same object. A new item is
     * added to the shared list only after OK and successful parsing.
     */
    private void edit(ProductService original) {
        if (!app.hasActiveCompany()) return;
        boolean create = original == null;
        ProductService item = create ? new ProductService() : original;
        if (create) {
            item.companyId = app.getActiveCompanyId();
            // New items start usable on invoices and credit notes; debit notes stay off until
            // chosen.
            item.allowInvoice = true;
            item.allowCreditNote = true;
        }
        // Captured before the dialog so the stock difference can be turned into a movement after
        // saving.
        double originalStock = item.stock;

        // At least one VAT profile is required; without one the dialog never opens and nothing is
        // created.
        List<String> vatCodes = app.listVatProfileCodes();
        if (vatCodes.isEmpty()) {
            UiUtil.showInfo(this, "Configure una tarifa IVA.");
            return;
        }

        JComboBox<String> kind = new JComboBox<>(new String[]{"SERVICIO", "PRODUCTO"});
        kind.setSelectedItem(item.kind);
        JTextField code = new JTextField(item.code);
        JTextField auxCode = new JTextField(item.auxiliaryCode);
        JTextField name = new JTextField(item.name);
        // Numbers are shown with Locale.US so they use a dot, matching the dot-based parsing on
        // save.
        JTextField price = new JTextField(String.format(Locale.US, "%.2f", item.referencePrice));
        JTextField note = new JTextField(item.note);
        JTextField image = new JTextField(item.imagePath == null ? "" : item.imagePath);
        JTextField stock = new JTextField(String.format(Locale.US, "%.2f", item.stock));
        JTextField minStock = new JTextField(String.format(Locale.US, "%.2f", item.minStock));
        JTextField unitField = new JTextField(item.unit);
        JTextField warehouseField = new JTextField(item.defaultWarehouse);
        JComboBox<String> vat = new JComboBox<>(vatCodes.toArray(String[]::new));
        // A blank profile code leaves the first profile in the list selected.
        if (item.vatProfileCode != null && !item.vatProfileCode.isBlank()) vat.setSelectedItem(item.vatProfileCode);
        JButton catalogs = Theme.secondaryButton("Catálogos...");
        // The picker fills the auxiliary code with the catalog item's code, or its name when the
        // code is blank. The pattern match requires both OK and a non-null selection.
        catalogs.addActionListener(e -> {
            JComboBox<GeneralCatalogItem> picker = new JComboBox<>(app.listAuxiliaryCodeItems()
                    .toArray(GeneralCatalogItem[]::new));
            UiUtil.makeSearchable(picker, value -> value.code + " · " + value.name);
            if (UiUtil.showFormDialog(this, UiUtil.formGrid("Código auxiliar", picker),
                    "Seleccionar código auxiliar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
                    && picker.getSelectedItem() instanceof GeneralCatalogItem selectedCatalog) {
                auxCode.setText(selectedCatalog.code == null || selectedCatalog.code.isBlank()
                        ? selectedCatalog.name : selectedCatalog.code);
                // Items from the construction materials catalog default to the IVA_5 profile when available
                GeneralCatalog construction = app.findActiveCatalog("MATERIALES_CONSTRUCCION");
                if (construction != null && Objects.equals(selectedCatalog.catalogId, construction.id)
                        && vatCodes.contains("IVA_5")) vat.setSelectedItem("IVA_5");
            }
        });
        JPanel auxiliaryWithCatalog = UiUtil.fieldWithButton(auxCode, catalogs);
        JButton choose = Theme.secondaryButton("Seleccionar / cambiar");
        JButton view = Theme.secondaryButton("Ver");
        JButton remove = Theme.dangerButton("Quitar");
        // Not typed by hand; the text changes only through the choose and remove buttons.
        image.setEditable(false);
        view.addActionListener(e -> {
            try {
                // Relative names are resolved against the active company's image directory. A
                // blank value yields an empty path, which is not a regular file, so the user gets
                // the "no image" message.
                Path path = resolveImage(app, image.getText());
                if (!Files.isRegularFile(path)) throw new IllegalArgumentException("No existe una imagen asociada.");
                // Scaled to a fixed 420x320 regardless of the source's aspect ratio.
                ImageIcon icon = new ImageIcon(new ImageIcon(path.toString()).getImage().getScaledInstance(420, 320, java.awt.Image.SCALE_SMOOTH));
                JOptionPane.showMessageDialog(this, new JLabel(icon), "Imagen del producto", JOptionPane.PLAIN_MESSAGE);
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });
        remove.addActionListener(e -> image.setText(""));
        // Copies the chosen file into the company image directory right away, even if the form is
        // later cancelled. The copy is named after the product code with every character outside
        // A-Z, a-z, 0-9, underscore and hyphen replaced by an underscore. For example, code "AB
        // 12/3" with "foto.PNG" becomes "AB_12_3.PNG", and a blank code gives "producto" plus the
        // extension. An existing file of that name is overwritten.
        choose.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(app.getWorkstationSettings().getCompanyProductImagesPath(app.getActiveCompanyId()).toFile());
            chooser.setFileFilter(new FileNameExtensionFilter("Imágenes (*.png, *.jpg, *.jpeg, *.webp)",
                    "png", "jpg", "jpeg", "webp"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    Path directory = app.getWorkstationSettings().getCompanyProductImagesPath(app.getActiveCompanyId());
                    // The directory may not exist yet for a new company, so it is created before
                    // copying.
                    Files.createDirectories(directory);
                    String fileName = chooser.getSelectedFile().getName();
                    int dot = fileName.lastIndexOf('.');
                    // A file name without a dot gets no extension.
                    String extension = dot >= 0 ? fileName.substring(dot) : "";
                    String base = (code.getText().isBlank() ? "producto" : code.getText().trim())
                            .replaceAll("[^A-Za-z0-9_-]", "_");
                    Path destination = directory.resolve(base + extension);
                    Files.copy(chooser.getSelectedFile().toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
                    // Only the file name is stored; it is resolved against the company directory
                    image.setText(destination.getFileName().toString());
                } catch (Exception ex) {
                    UiUtil.showInfo(this, "No se pudo copiar la imagen: " + ex.getMessage());
                }
            }
        });
        JCheckBox tourismEligible = new JCheckBox("Puede aplicar tarifa turismo/reducida", item.tourismVatEligible);
        JCheckBox allowInvoice = new JCheckBox("Factura", item.allowInvoice);
        JCheckBox allowCredit = new JCheckBox("NC", item.allowCreditNote);
        JCheckBox allowDebit = new JCheckBox("ND", item.allowDebitNote);
        JCheckBox trackInventory = new JCheckBox("Controlar existencia", item.trackInventory);
        JCheckBox allowNegativeStock = new JCheckBox("Permitir venta sin stock", item.allowNegativeStock);

        JCheckBox iceApplies = new JCheckBox("Aplica ICE", item.iceApplies);
        JComboBox<IceCatalog.Entry> iceCode = new JComboBox<>(IceCatalog.entries().toArray(IceCatalog.Entry[]::new));
        UiUtil.makeSearchable(iceCode, value -> value.code() + " · " + value.description());
        if (item.iceCode != null) {
            // Matches the stored ICE code against the catalog; with no match the first entry stays
            // selected.
            for (int i = 0; i < iceCode.getItemCount(); i++) {
                if (iceCode.getItemAt(i).code().equals(item.iceCode)) { iceCode.setSelectedIndex(i); break; }
            }
        }
        JTextField iceRate = new JTextField(String.format(Locale.US, "%.2f", item.iceAdValoremRate));
        List<NamedItem> categories = app.listActiveCategories();
        JComboBox<NamedItem> category = new JComboBox<>(categories.toArray(NamedItem[]::new));
        // Items store the category name, not its id, so the match is by name.
        for (int i = 0; i < category.getItemCount(); i++)
            if (Objects.equals(category.getItemAt(i).name, item.category)) { category.setSelectedIndex(i); break; }
        JComboBox<NamedItem> subcategory = new JComboBox<>();
        // Refills subcategories for the chosen category and reselects the item's stored
        // subcategory by name. Switching category therefore drops the subcategory unless the new
        // one has a subcategory of the same name.
        Runnable reloadUnified = () -> {
            subcategory.removeAllItems();
            NamedItem selectedCategory = (NamedItem) category.getSelectedItem();
            if (selectedCategory != null)
                for (NamedItem sub : app.listSubcategories(selectedCategory.id)) subcategory.addItem(sub);
            for (int i = 0; i < subcategory.getItemCount(); i++)
                if (Objects.equals(subcategory.getItemAt(i).name, item.subcategory))
                { subcategory.setSelectedIndex(i); break; }
        };
        category.addActionListener(e -> reloadUnified.run());
        // Run once so the subcategory list is filled before the dialog opens.
        reloadUnified.run();

        JPanel general = UiUtil.twoColumnForm(
                "Tipo", kind, "Código principal *", code, "Código auxiliar", auxiliaryWithCatalog,
                "Nombre *", name, "Categoría", category, "Subcategoría", subcategory,
                "Precio", price,
                "Perfil IVA", vat, "Tarifa turismo", tourismEligible,
                "Uso", UiUtil.wrapPanel(allowInvoice, allowCredit, allowDebit),
                "Imagen", imageField(image, choose, view, remove),
                "Observación", note);
        JPanel ice = UiUtil.formGrid("ICE", iceApplies, "Código / descripción", iceCode,
                "Tarifa ad-valorem %", iceRate,
                new JLabel("Catálogo base ampliado; debe mantenerse actualizado desde Administración."));
        // Turning ICE off resets the rate field to 0.00; turning it back on does not restore the
        // earlier rate.
        Runnable reloadIce = () -> {
            boolean enabled = iceApplies.isSelected();
            iceCode.setEnabled(enabled);
            iceRate.setEnabled(enabled);
            if (!enabled) iceRate.setText("0.00");
        };
        iceApplies.addActionListener(e -> reloadIce.run());
        reloadIce.run();
        JPanel inventory = UiUtil.formGrid("Inventario", UiUtil.wrapPanel(trackInventory, allowNegativeStock),
                "Stock actual", stock, "Stock mínimo", minStock, "Unidad", unitField, "Bodega", warehouseField);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General / impuestos", general);
        tabs.addTab("ICE", ice);
        tabs.addTab("Inventario", inventory);
        // Index 2 is the Inventario tab because of the order tabs are added above. Switching to
        // SERVICIO disables the inventory fields, clears both flags and zeroes the stock fields in
        // the form.
        Runnable reloadKind = () -> {
            boolean product = "PRODUCTO".equals(String.valueOf(kind.getSelectedItem()));
            tabs.setEnabledAt(2, product);
            trackInventory.setEnabled(product);
            allowNegativeStock.setEnabled(product);
            stock.setEnabled(product);
            minStock.setEnabled(product);
            unitField.setEnabled(product);
            warehouseField.setEnabled(product);
            if (!product) {
                trackInventory.setSelected(false);
                allowNegativeStock.setSelected(false);
                stock.setText("0.00");
                minStock.setText("0.00");
            }
        };
        kind.addActionListener(e -> reloadKind.run());
        reloadKind.run();
        tabs.setPreferredSize(new Dimension(900, 560));

        // Cancelling leaves the item unchanged, and a new item is never added to the list.
        if (UiUtil.showFormDialog(this, tabs, create ? "Nuevo producto / servicio" : "Editar producto / servicio", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        try {
            // All numeric parsing happens before any field is assigned, so a bad number aborts
            // with a message and leaves the item as it was.
            if (code.getText().trim().isBlank() || name.getText().trim().isBlank())
                throw new IllegalArgumentException("Código y nombre obligatorios.");
            double referencePrice = Double.parseDouble(price.getText().replace(",", "."));
            // The ICE rate text is parsed only when ICE applies, so a disabled field is never
            // read.
            double iceAdValoremRate = iceApplies.isSelected() ? Double.parseDouble(iceRate.getText().replace(",", ".")) : 0.0;
            boolean productKind = "PRODUCTO".equals(String.valueOf(kind.getSelectedItem()));
            double stockValue = productKind ? Double.parseDouble(stock.getText().replace(",", ".")) : 0.0;
            double minStockValue = productKind ? Double.parseDouble(minStock.getText().replace(",", ".")) : 0.0;
            item.kind = String.valueOf(kind.getSelectedItem());
            item.code = code.getText().trim();
            item.auxiliaryCode = auxCode.getText().trim();
            item.name = name.getText().trim();
            NamedItem selectedCategory = (NamedItem) category.getSelectedItem();
            NamedItem selectedSubcategory = (NamedItem) subcategory.getSelectedItem();
            item.category = selectedCategory == null ? "" : selectedCategory.name;
            item.subcategory = selectedSubcategory == null ? "" : selectedSubcategory.name;
            item.referencePrice = referencePrice;
            item.vatProfileCode = String.valueOf(vat.getSelectedItem());
            item.tourismVatEligible = tourismEligible.isSelected();
            item.allowInvoice = allowInvoice.isSelected();
            item.allowCreditNote = allowCredit.isSelected();
            item.allowDebitNote = allowDebit.isSelected();
            item.note = note.getText().trim();
            item.imagePath = image.getText().trim();
            item.iceApplies = iceApplies.isSelected();
            if (item.iceApplies) {
                IceCatalog.Entry iceEntry = (IceCatalog.Entry) iceCode.getSelectedItem();
                item.iceCode = iceEntry.code();
                item.iceDescription = iceEntry.description();
                item.iceAdValoremRate = iceAdValoremRate;
            } else {
                item.iceCode = "";
                item.iceDescription = "";
                item.iceAdValoremRate = 0.0;
            }
            // For non-products only tracking and the stock values are reset; unit, warehouse and
            // the negative-stock flag keep their previous values.
            if ("PRODUCTO".equals(item.kind)) {
                item.trackInventory = trackInventory.isSelected();
                item.allowNegativeStock = allowNegativeStock.isSelected();
                item.stock = stockValue;
                item.minStock = minStockValue;
                item.unit = unitField.getText().trim();
                item.defaultWarehouse = warehouseField.getText().trim();
            } else {
                item.trackInventory = false;
                item.stock = 0.0;
                item.minStock = 0.0;
            }
            if (create) {
                // The id is generated only on creation, with the PS prefix, so existing items keep
                // their id and their table and movement links.
                item.id = UniqueIdUtil.withUniqueSuffix("PS");
                app.getAppData().productsServices.add(item);
            }
            // Record a movement whenever the stock edited in the master form differs from the previous value
            if (item.trackInventory && Math.abs(item.stock - originalStock) > 0.001) {
                // The 0.001 tolerance ignores floating-point noise. For example, editing stock
                // from 10 to 12.5 records an AJUSTE_MAESTRO of +2.5 with resulting stock 12.5, and
                // a new product saved with stock 5 records a SALDO_INICIAL of 5. Untracked items
                // and services never get a movement here.
                InventoryMovement initial = new InventoryMovement();
                initial.id = UniqueIdUtil.withUniqueSuffix("INV");
                initial.companyId = item.companyId;
                initial.productServiceId = item.id;
                initial.type = create ? "SALDO_INICIAL" : "AJUSTE_MAESTRO";
                initial.quantity = item.stock - originalStock;
                initial.resultingStock = item.stock;
                initial.warehouse = item.defaultWarehouse;
                // The user field is left empty when nobody is logged in.
                initial.user = app.getCurrentUser() == null ? "" : app.getCurrentUser().username;
                app.getAppData().inventoryMovements.add(initial);
            }
            // One save persists both the item and any movement recorded above.
            app.save();
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Absolute paths are returned as stored. Relative names are resolved against the active
     * company's image directory and normalized.
     */
    private static Path resolveImage(AppService app, String value) {
        if (value == null || value.isBlank()) return Path.of("");
        Path path = Paths.get(value);
        if (path.isAbsolute()) return path;
        return app.getWorkstationSettings().getCompanyProductImagesPath(app.getActiveCompanyId()).resolve(path)
                .normalize();
    }

    /**
     * Puts the read-only field in the centre and the action buttons to its right in one row.
     */
    private static JComponent imageField(JTextField field, JButton... buttons) {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        panel.setOpaque(false);
        panel.add(field, BorderLayout.CENTER);
        panel.add(UiUtil.wrapPanel(buttons), BorderLayout.EAST);
        return panel;
    }
}
