/*
 * Swing page that lists the active company's financial documents in a filterable table, with an
 * inspector pane beside it showing the selected row's details, plus actions to import, create,
 * edit, classify, pay and link documents. Every filter control and month toggle calls refresh(),
 * which rebuilds the rows from the shared app data through visible() and then selects the first
 * row, whose selection event feeds updateInspector(). Editing actions find their document through
 * selected(), change that object in place in the app data and then call app.save(). Imports run on
 * a SwingWorker, and when one finishes the catalogs and rows are rebuilt.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.TaskItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.DocumentImportService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.GestionExcelImportService;
import com.pritelor.fin360.service.ImportResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

public class DocumentsPage extends AbstractPage {
    /**
     * Nineteen columns. Column 0 must stay the document ID because selected() reads it back to
     * find the FinancialDocument, and setWidths() assigns widths by the same column positions.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{"ID", "Fecha", "Sentido", "Tipo", "Documento", "RUC / CI", "Cliente / Proveedor", "Subtotal", "IVA", "Total", "Fuente", "Validación", "Aprobación", "Categoría", "Subcategoría", "Servicio / Producto", "Centro costo", "Observación", "PDF"});
    private final JTable table = new JTable(this.model);
    private final DocumentImportService docImporter;
    private final GestionExcelImportService excelImporter;
    /**
     * These labels are compared as literal strings in visible(), so renaming an entry here also
     * means changing the check there.
     */
    private final JComboBox<String> direction = new JComboBox(new String[]{"Todos", "Emitidos", "Recibidos", "Desconocidos"});
    private final JComboBox<String> type = new JComboBox(new String[]{"Todos", "FACTURA", "RETENCIÓN", "NOTA DE CRÉDITO", "NOTA DE DÉBITO", "MANUAL / FÍSICO"});
    private final JComboBox<String> category = new JComboBox();
    private final JComboBox<String> costCenter = new JComboBox();
    private final JTextField search = new JTextField(17);
    /**
     * Starts at the current year and accepts 2020 to 2100 in steps of 1. Documents whose issue
     * date falls outside the chosen year are hidden.
     */
    private final JSpinner year = new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(), 2020, 2100, 1));
    /**
     * 0 means the whole year; 1 to 12 limits rows to that calendar month. It is set only by the
     * month toggle buttons.
     */
    private int selectedMonth = 0;
    /**
     * Holds the "whole year" toggle at index 0 and the months at indices 1 to 12.
     * updateMonthLabels() depends on this order.
     */
    private final JPanel monthStrip = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 3));
    private final ButtonGroup monthGroup = new ButtonGroup();
    private final JLabel countLabel = new JLabel();
    /**
     * The four read-only text areas shown as the inspector tabs. updateInspector() fills them and
     * clearInspector() empties them.
     */
    private final JTextArea general = new JTextArea();
    private final JTextArea taxes = new JTextArea();
    private final JTextArea flow = new JTextArea();
    private final JTextArea files = new JTextArea();
    private final JLabel selectedTitle = new JLabel("Seleccione un documento");

    /**
     * Order matters: build() must create and wire the components before refreshCatalogs() fills
     * the filter lists and refresh() reads those lists to load the rows.
     */
    public DocumentsPage(AppService app) {
        super(app, "Documentos", "Importe y organice comprobantes electrónicos y documentos de respaldo.");
        this.docImporter = new DocumentImportService(app);
        this.excelImporter = new GestionExcelImportService(app);
        this.build();
        this.refreshCatalogs();
        this.refresh();
    }

    /**
     * Assembles the toolbar, the filter bar, the month strip and the split pane holding the table
     * and inspector. It also connects every filter so that any change reloads the rows through
     * refresh().
     */
    private void build() {
        JButton importButton = Theme.primaryButton("Importar XML / PDF / ZIP");
        JButton excelButton = Theme.primaryButton("Importar Excel Gestión 360");
        JButton newButton = Theme.primaryButton("+ Nuevo documento");
        JButton refreshButton = Theme.secondaryButton("Actualizar");
        importButton.addActionListener(e -> this.chooseDocuments());
        excelButton.addActionListener(e -> this.chooseExcel());
        newButton.addActionListener(e -> this.newManual());
        refreshButton.addActionListener(e -> this.refresh());
        // A combo box fires its action event whenever its selection changes, so picking an entry
        // refreshes the table right away.
        this.direction.addActionListener(e -> this.refresh());
        this.type.addActionListener(e -> this.refresh());
        this.category.addActionListener(e -> this.refresh());
        this.costCenter.addActionListener(e -> this.refresh());
        this.year.addChangeListener(e -> this.refresh());
        // A JTextField fires its action only on Enter, so typing in the search box does not filter
        // until Enter is pressed.
        this.search.addActionListener(e -> this.refresh());

        JPanel toolbar = UiUtil.wrapPanel(importButton, excelButton, newButton, refreshButton, new JLabel("  Registros:"), this.countLabel);

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filterPanel.setBackground(Theme.workingBackground);
        filterPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.borderColor),
            new EmptyBorder(3, 5, 3, 5)));
        filterPanel.add(new JLabel("Buscar:"));
        filterPanel.add(this.search);
        filterPanel.add(new JLabel("Sentido:"));
        filterPanel.add(this.direction);
        filterPanel.add(new JLabel("Tipo:"));
        filterPanel.add(this.type);
        filterPanel.add(new JLabel("Categoría:"));
        filterPanel.add(this.category);
        filterPanel.add(new JLabel("Centro:"));
        filterPanel.add(this.costCenter);
        filterPanel.add(new JLabel("Año:"));
        filterPanel.add(this.year);

        this.monthStrip.setOpaque(false);
        this.buildMonthStrip();

        JPanel north = new JPanel();
        north.setOpaque(false);
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        north.add(toolbar);
        north.add(filterPanel);
        north.add(this.monthStrip);

        // Auto-resize is off, so the preferred widths from setWidths() hold and the table scrolls
        // horizontally.
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane left = UiUtil.scrollableTable(this.table);
        // The listener below opens this page's own menu. The generic popup of scrollableTable is
        // taken off, or Swing would show it on the right click instead.
        UiUtil.setTablePopup(this.table, null);
        // Runs after the table is wrapped, so the preferred widths land on the column model the
        // table is already using.
        this.setWidths();
        // Every selection change, including the first-row selection that refresh() makes, is
        // passed to updateInspector().
        this.table.getSelectionModel().addListSelectionListener(this::selectedChanged);
        this.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The row under the pointer is selected before the menu opens so that the menu
                // actions, which all call selected(), act on the row that was clicked. A right
                // click below the last row keeps the current selection and still shows the menu.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = DocumentsPage.this.table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        DocumentsPage.this.table.setRowSelectionInterval(row, row);
                    }

                    // A new menu is built on each right click. Its actions resolve the document
                    // only when an item is chosen.
                    DocumentsPage.this.contextMenu().show(DocumentsPage.this.table, e.getX(), e.getY());
                }

            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click opens the full read-only view. If nothing is selected,
                // showDocumentDialog() gets null and does nothing.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    DocumentsPage.this.showDocumentDialog(DocumentsPage.this.selected());
                }

            }
        });
        JComponent inspector = this.buildInspector();
        // The table is on the left. It gets 76% of any extra width.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, inspector);
        split.setResizeWeight(0.76);
        // Starting divider position in pixels. Once the pane is resized, the 0.76 resize weight
        // decides how extra width is shared.
        split.setDividerLocation(900);
        split.setOneTouchExpandable(true);
        JPanel card = Theme.createCard(new BorderLayout(8, 8));
        card.add(north, "North");
        card.add(split, "Center");
        this.add(card, "Center");
    }

    /**
     * Rebuilds the month toggles: "AÑO COMPLETO" first with value 0, then one button per month
     * with its short Spanish name in upper case. The numbers appended to the labels come later
     * from updateMonthLabels().
     */
    private void buildMonthStrip() {
        this.monthStrip.removeAll();
        // Clears the group's current choice so that setSelected(true) on the new whole-year button
        // is the only selected toggle.
        this.monthGroup.clearSelection();
        JToggleButton all = this.monthButton("AÑO COMPLETO", 0);
        all.setSelected(true);
        this.monthStrip.add(all);

        for (int m = 1; m <= 12; m++) {
            // Month.of(1) with TextStyle.SHORT in the es-ES locale yields the short Spanish name,
            // which is then upper-cased. updateMonthLabels() rebuilds the same text before adding
            // counts, so both places must use the same format.
            String label = Month.of(m).getDisplayName(TextStyle.SHORT, new Locale("es", "ES")).toUpperCase();
            this.monthStrip.add(this.monthButton(label, m));
        }

    }

    /**
     * Creates one toggle in the shared ButtonGroup, so choosing it deselects the others. Clicking
     * it stores its month value in selectedMonth and reloads the rows.
     */
    private JToggleButton monthButton(String label, int month) {
        JToggleButton button = new JToggleButton(label);
        this.monthGroup.add(button);
        button.setMargin(new Insets(3, 7, 3, 7));
        button.addActionListener(e -> {
            this.selectedMonth = month;
            this.refresh();
        });
        return button;
    }

    /**
     * Builds the right-hand pane: the title label, four tabs over the shared text areas, and
     * buttons that run the same classify, edit and view actions as the context menu.
     */
    private JComponent buildInspector() {
        JPanel p = new JPanel(new BorderLayout(6, 6));
        p.setBackground(Theme.cardBackground);
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.borderColor), new EmptyBorder(8, 8, 8, 8)));
        this.selectedTitle.setFont(this.selectedTitle.getFont().deriveFont(Font.BOLD, 14f));
        this.selectedTitle.setForeground(Theme.primaryText);
        p.add(this.selectedTitle, "North");
        // The four areas share one setup: read-only, word-wrapped, and with the card background.
        JTextArea[] areas = new JTextArea[]{this.general, this.taxes, this.flow, this.files};

        for(JTextArea area : areas) {
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setBackground(Theme.cardBackground);
            area.setBorder(new EmptyBorder(7, 7, 7, 7));
        }

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General", new JScrollPane(this.general));
        tabs.addTab("Impuestos", new JScrollPane(this.taxes));
        tabs.addTab("Flujo", new JScrollPane(this.flow));
        tabs.addTab("Archivos", new JScrollPane(this.files));
        p.add(tabs, "Center");
        JButton classifyButton = Theme.secondaryButton("Clasificar");
        JButton editButton = Theme.secondaryButton("Editar / completar");
        JButton viewButton = Theme.secondaryButton("Ver completo");
        classifyButton.addActionListener(e -> this.classify());
        editButton.addActionListener(e -> this.editSelectedDocument());
        viewButton.addActionListener(e -> this.showDocumentDialog(this.selected()));
        p.add(UiUtil.wrapPanel(new Component[]{classifyButton, editButton, viewButton}), "South");
        // The preferred width gives the split pane a starting size for this side, while the
        // divider location and resize weight govern later sizing.
        p.setPreferredSize(new Dimension(360, 500));
        return p;
    }

    /**
     * Reloads the category and cost-center filter lists from the app data. It keeps only entries
     * that are active and belong to the active company, then tries to restore the previous choice
     * by name.
     */
    private void refreshCatalogs() {
        // Read before removeAllItems() clears the combo, so the choice can be put back after the
        // list is rebuilt.
        String currentCategory = String.valueOf(this.category.getSelectedItem());
        String currentCost = String.valueOf(this.costCenter.getSelectedItem());
        this.category.removeAllItems();
        this.category.addItem("Todas");

        for(NamedItem item : this.app.getAppData().categories) {
            if (item.active && Objects.equals(item.companyId, this.app.getActiveCompanyId())) {
                this.category.addItem(item.name);
            }
        }

        this.costCenter.removeAllItems();
        this.costCenter.addItem("Todos");

        for(NamedItem item : this.app.getAppData().costCenters) {
            if (item.active && Objects.equals(item.companyId, this.app.getActiveCompanyId())) {
                this.costCenter.addItem(item.name);
            }
        }

        // If the old name is no longer in the list, setSelectedItem on a non-editable combo leaves
        // the selection as it is.
        if (currentCategory != null) {
            this.category.setSelectedItem(currentCategory);
        }

        if (currentCost != null) {
            this.costCenter.setSelectedItem(currentCost);
        }

    }

    /**
     * Reloads the table for the active company. It filters the documents with visible(), sorts
     * them, fills the model, updates the record count and the month labels, and then either
     * selects the first row or clears the inspector.
     */
    @Override
    public void refresh() {
        // The model is emptied first, so the table is left empty when no company is active.
        this.model.setRowCount(0);
        String companyId = this.app.getActiveCompanyId();
        // A null or blank company id leaves the table empty, the count at "0" and the inspector
        // cleared.
        if (companyId != null && !companyId.isBlank()) {
            int selectedYear = (Integer)this.year.getValue();
            // The term is trimmed and lower-cased with Locale.ROOT. visible() lower-cases the
            // searched text the same way, so the match ignores case.
            String term = this.search.getText().trim().toLowerCase(Locale.ROOT);
            String cat = String.valueOf(this.category.getSelectedItem());
            String cc = String.valueOf(this.costCenter.getSelectedItem());
            int shown = 0;
            List<FinancialDocument> rows = new ArrayList();

            for(FinancialDocument d : this.app.getAppData().documents) {
                if (Objects.equals(companyId, d.companyId) && this.visible(d, selectedYear, term, cat, cc)) {
                    rows.add(d);
                }
            }

            // Newest first, undated last; ties broken by document number
            rows.sort(Comparator.comparing((FinancialDocument d) -> d.issueDate, Comparator.nullsLast(Comparator.reverseOrder())).thenComparing(d -> d.number == null ? "" : d.number));

            for(FinancialDocument d : rows) {
                ++shown;
                // The Subtotal column is the sum of the four subtotal buckets; the discount is not
                // subtracted. Example: 0% 20.00 + taxable 100.00 + non-taxable 0 + exempt 5.00
                // gives 125.00.
                double subtotalAll = d.subtotal0 + d.subtotalTaxable + d.subtotalNonTaxable + d.subtotalExempt;
                // The values are added in the same order as the column headers. The PDF column
                // shows "Sí" only when a non-blank PDF path is recorded.
                this.model.addRow(new Object[]{d.id, d.issueDate == null ? "" : d.issueDate.format(DateTimeFormatter.ISO_LOCAL_DATE), d.direction, d.documentType, d.number, d.partyTaxId(), d.partyDisplay(), UiUtil.currencyFormat.format(subtotalAll), UiUtil.currencyFormat.format(d.iva), UiUtil.currencyFormat.format(d.total), d.source, d.validationStatus, d.approvalState, d.category, d.subcategory, d.productService, d.costCenter, d.classificationNote, d.pdfFile == null || d.pdfFile.isBlank() ? "" : "Sí"});
            }

            this.countLabel.setText(String.valueOf(shown));
            // The month counts are recalculated for the chosen year every time the rows reload.
            this.updateMonthLabels(selectedYear);
            // Selecting row 0 fires the selection listener, which fills the inspector with the
            // newest document shown.
            if (this.table.getRowCount() > 0) {
                this.table.setRowSelectionInterval(0, 0);
            } else {
                this.clearInspector();
            }

        } else {
            this.countLabel.setText("0");
            this.clearInspector();
        }
    }

    /**
     * Applies every filter except the company check, which the caller makes. The filters run in
     * this order: year and month, direction, type, category, cost center, then the search term.
     * The first one that fails returns false.
     */
    private boolean visible(FinancialDocument d, int year, String term, String cat, String cc) {
        // A document without an issue date skips the year and month checks, so it stays visible
        // for any year and month selected.
        if (d.issueDate != null) {
            if (d.issueDate.getYear() != year) {
                return false;
            }

            if (this.selectedMonth > 0 && d.issueDate.getMonthValue() != this.selectedMonth) {
                return false;
            }
        }

        String dir = String.valueOf(this.direction.getSelectedItem());
        if (dir.equals("Emitidos") && d.direction != Enums.Direction.EMITIDO) {
            return false;
        } else if (dir.equals("Recibidos") && d.direction != Enums.Direction.RECIBIDO) {
            return false;
        } else if (dir.equals("Desconocidos") && d.direction != Enums.Direction.DESCONOCIDO) {
            return false;
        } else {
            String selectedType = String.valueOf(this.type.getSelectedItem());
            if (!selectedType.equals("Todos")) {
                // This entry is matched against the document source (MANUAL), not against the
                // document type text.
                if (selectedType.equals("MANUAL / FÍSICO")) {
                    if (d.source != Enums.SourceType.MANUAL) {
                        return false;
                    }
                } else if (!this.normalize(d.documentType).contains(this.normalize(selectedType))) {
                    return false;
                }
            }

            if (cat != null && !cat.equals("Todas") && !Objects.equals(cat, d.category)) {
                return false;
            } else if (cc != null && !cc.equals("Todos") && !Objects.equals(cc, d.costCenter)) {
                return false;
            } else if (term.isBlank()) {
                return true;
            } else {
                // The term is searched as a substring of the number, party tax id, party name,
                // description, access key, category and cost center joined with spaces. Example:
                // the term "0012" matches the number "001-002-0012" only if the dashes are typed
                // as well, because the joined text keeps the original punctuation.
                String hay = (d.number + " " + d.partyTaxId() + " " + d.partyDisplay() + " " + d.description + " " + d.accessKey + " " + d.category + " " + d.costCenter).toLowerCase(Locale.ROOT);
                return hay.contains(term);
            }
        }
    }

    // Strips accents so "RETENCIÓN" matches "RETENCION"
    private String normalize(String text) {
        // NFD decomposition splits "Ó" into "O" followed by a combining accent, \p{M} removes the
        // accent mark, and upper-casing with Locale.ROOT makes the comparison ignore case. A null
        // input becomes "".
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Adds document counts to the month buttons. These counts depend only on company, year and
     * month, so the direction, type, category, cost-center and search filters do not change them.
     */
    private void updateMonthLabels(int year) {
        Component[] comps = this.monthStrip.getComponents();
        // Guards the casts below, which assume the layout built by buildMonthStrip(): whole-year
        // button at index 0 and months at 1 to 12.
        if (comps.length >= 13) {
            String companyId = this.app.getActiveCompanyId();

            for(int m = 1; m <= 12; ++m) {
                int month = m;
                // Scans every document once per month. Example: with 3 March documents in the
                // chosen year, the March button reads "MAR · 3", while a month with no documents
                // shows only its name.
                long count = this.app.getAppData().documents.stream().filter((d) -> Objects.equals(companyId, d.companyId) && d.issueDate != null && d.issueDate.getYear() == year && d.issueDate.getMonthValue() == month).count();
                JToggleButton button = (JToggleButton)comps[m];
                button.setText(Month.of(m).getDisplayName(TextStyle.SHORT, new Locale("es", "ES")).toUpperCase() + (count > 0L ? " · " + count : ""));
            }

            // Counts only documents with an issue date in the chosen year. Undated documents
            // appear in the table but not in this total.
            long annual = this.app.getAppData().documents.stream().filter((d) -> Objects.equals(companyId, d.companyId) && d.issueDate != null && d.issueDate.getYear() == year).count();
            JToggleButton all = (JToggleButton)comps[0];
            all.setText("AÑO COMPLETO · " + annual);
        }
    }

    /**
     * Nineteen preferred widths in pixels, listed in the order of the model's columns.
     */
    private void setWidths() {
        int[] widths = new int[]{105, 88, 80, 115, 145, 115, 210, 90, 75, 90, 95, 110, 125, 145, 145, 180, 145, 220, 45};

        // The loop stops at whichever is shorter, the width array or the table's column count, so
        // a count mismatch cannot index past either one.
        for(int i = 0; i < widths.length && i < this.table.getColumnCount(); ++i) {
            this.table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

    }

    private void selectedChanged(ListSelectionEvent e) {
        // A mouse drag sends several adjusting events. Waiting for the final one stops the
        // inspector from being rebuilt for every intermediate row.
        if (!e.getValueIsAdjusting()) {
            this.updateInspector(this.selected());
        }

    }

    /**
     * Returns null when no row is selected or when no document in the app data has the ID shown in
     * that row.
     */
    private FinancialDocument selected() {
        int row = this.table.getSelectedRow();
        if (row < 0) {
            return null;
        } else {
            // The view row index is converted to the model index so that the lookup stays correct
            // if the table is sorted or filtered.
            int modelRow = this.table.convertRowIndexToModel(row);
            String id = String.valueOf(this.model.getValueAt(modelRow, 0));
            // A linear search by id over all documents. The first document with that id wins.
            return this.app.getAppData().documents.stream().filter((x) -> Objects.equals(x.id, id)).findFirst().orElse(null);
        }
    }

    /**
     * Writes the document into the four inspector tabs. The retention fields are added to the tax
     * tab only when isRetention() is true. Null text fields show as empty through safe(); dates,
     * enums and the number are concatenated as they are.
     */
    private void updateInspector(FinancialDocument d) {
        if (d == null) {
            this.clearInspector();
        } else {
            // A missing document type is shown as "DOCUMENTO" in the title.
            this.selectedTitle.setText((d.documentType == null ? "DOCUMENTO" : d.documentType) + " · " + d.number);
            this.general.setText("Fecha: " + d.issueDate + "\nSentido: " + d.direction + "\nTercero: " + d.partyDisplay() + "\nRUC/CI: " + d.partyTaxId() + "\nValidación: " + this.safe(d.validationStatus) + "\n\nDescripción:\n" + this.safe(d.description) + "\n\nCategoría: " + this.safe(d.category) + "\nSubcategoría: " + this.safe(d.subcategory) + "\nServicio/Producto: " + this.safe(d.productService) + "\nCentro de costo: " + this.safe(d.costCenter) + "\nObservación clasificación: " + this.safe(d.classificationNote));
            this.taxes.setText("Subtotal 0%: " + UiUtil.currencyFormat.format(d.subtotal0) + "\nSubtotal IVA: " + UiUtil.currencyFormat.format(d.subtotalTaxable) + "\nNo objeto: " + UiUtil.currencyFormat.format(d.subtotalNonTaxable) + "\nExento: " + UiUtil.currencyFormat.format(d.subtotalExempt) + "\nDescuento: " + UiUtil.currencyFormat.format(d.discount) + "\nIVA: " + UiUtil.currencyFormat.format(d.iva) + "\nTOTAL: " + UiUtil.currencyFormat.format(d.total) + (d.isRetention() ? "\n\nDocumento sustento: " + this.safe(d.modifiedDocument) + "\nValor retenido: " + UiUtil.currencyFormat.format(d.retentionAmount) : ""));
            this.flow.setText("Estado aprobación: " + d.approvalState + "\nVencimiento: " + d.dueDate + "\nForma de pago: " + this.safe(d.paymentMethod) + "\nDocumento modificado/sustento: " + this.safe(d.modifiedDocument) + "\n\nNota:\n" + this.safe(d.note));
            this.files.setText("Origen: " + d.source + "\nXML / archivo origen: " + this.safe(d.sourceFile) + "\nPDF / RIDE: " + this.safe(d.pdfFile) + "\nClave de acceso / autorización:\n" + this.safe(d.accessKey));
        }
    }

    /**
     * Restores the empty state shown when nothing is selected or no company is active.
     */
    private void clearInspector() {
        this.selectedTitle.setText("Seleccione un documento");
        this.general.setText("");
        this.taxes.setText("");
        this.flow.setText("");
        this.files.setText("");
    }

    private String safe(String v) {
        return v == null ? "" : v;
    }

    /**
     * Builds the right-click menu. Each item calls selected() when it is clicked, not when the
     * menu is built, and each action handles a null document by doing nothing.
     */
    private JPopupMenu contextMenu() {
        JPopupMenu menu = new JPopupMenu();
        this.addItem(menu, "Ver información completa", (e) -> this.showDocumentDialog(this.selected()));
        this.addItem(menu, "Editar / completar documento", (e) -> this.editSelectedDocument());
        this.addItem(menu, "Editar clasificación y observación", (e) -> this.classify());
        this.addItem(menu, "Crear tarea relacionada", (e) -> this.createTask());
        menu.addSeparator();
        this.addItem(menu, "Registrar cobro / pago", (e) -> this.registerCash());
        this.addItem(menu, "Ver retenciones asociadas", (e) -> this.showRetentions());
        menu.addSeparator();
        this.addItem(menu, "Copiar clave de acceso", (e) -> this.copyAccessKey());
        // Shows the stored source and PDF paths as plain text in a message box; the files
        // themselves are not opened.
        this.addItem(menu, "Ver archivos / origen", (e) -> {
            FinancialDocument d = this.selected();
            if (d != null) {
                UiUtil.showInfo(this, "Origen: " + d.sourceFile + "\nPDF: " + d.pdfFile);
            }

        });
        menu.addSeparator();
        // Exports what the table shows, meaning only the filtered rows, through ExcelExporter. A
        // null path is treated as a cancelled choice and shows nothing.
        this.addItem(menu, "Exportar vista a Excel", (e) -> {
            try {
                Path path = ExcelExporter.chooseAndExport(this, this.table, "FINAPP_DOCUMENTOS_TRIBUTARIOS");
                if (path != null) {
                    UiUtil.showInfo(this, "Excel generado: " + path);
                }
            } catch (Exception ex) {
                UiUtil.showError(this, ex);
            }

        });
        return menu;
    }

    private void addItem(JPopupMenu menu, String text, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        menu.add(item);
    }

    /**
     * Read-only view with more fields than the inspector, in a scrollable 720x540 dialog. The
     * non-taxable and exempt subtotals are combined into one line here.
     */
    private void showDocumentDialog(FinancialDocument d) {
        if (d != null) {
            JTextArea area = new JTextArea();
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setText("ID: " + d.id + "\nTipo: " + d.documentType + "\nFecha: " + d.issueDate + "\nSentido: " + d.direction + "\nNúmero: " + d.number + "\nTercero: " + d.partyDisplay() + "\nRUC/CI: " + d.partyTaxId() + "\nAutorización: " + this.safe(d.accessKey) + "\n\nSubtotal 0%: " + UiUtil.currencyFormat.format(d.subtotal0) + "\nSubtotal IVA: " + UiUtil.currencyFormat.format(d.subtotalTaxable) + "\nNo objeto/exento: " + UiUtil.currencyFormat.format(d.subtotalNonTaxable + d.subtotalExempt) + "\nIVA: " + UiUtil.currencyFormat.format(d.iva) + "\nTOTAL: " + UiUtil.currencyFormat.format(d.total) + "\n\nCategoría: " + this.safe(d.category) + "\nCentro costo: " + this.safe(d.costCenter) + "\nAprobación: " + d.approvalState + "\nFuente: " + d.source + "\nXML/origen: " + this.safe(d.sourceFile) + "\nPDF: " + this.safe(d.pdfFile) + "\n\nDescripción:\n" + this.safe(d.description) + "\n\nObservación:\n" + this.safe(d.note));
            JScrollPane pane = new JScrollPane(area);
            pane.setPreferredSize(new Dimension(720, 540));
            JOptionPane.showMessageDialog(this, pane, "Documento · " + d.number, JOptionPane.PLAIN_MESSAGE);
        }

    }

    /**
     * Opens the manual document dialog modally for a new document. Catalogs and rows are reloaded
     * only when the dialog reports a save.
     */
    private void newManual() {
        if (this.ensureCompany()) {
            ManualDocumentDialog dialog = new ManualDocumentDialog(SwingUtilities.getWindowAncestor(this), this.app);
            dialog.setVisible(true);
            if (dialog.isSaved()) {
                this.refreshCatalogs();
                this.refresh();
            }

        }
    }

    /**
     * Lets the user pick a folder, ZIP, XML or PDF and passes that one selection to
     * DocumentImportService off the UI thread.
     */
    private void chooseDocuments() {
        if (this.ensureCompany()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Seleccione carpeta, ZIP, XML o PDF");
            // Both files and folders, so a whole folder can be imported.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.runImport(() -> this.docImporter.importFile(chooser.getSelectedFile()));
            }

        }
    }

    /**
     * Lets the user pick one Excel file and passes it to GestionExcelImportService off the UI
     * thread.
     */
    private void chooseExcel() {
        if (this.ensureCompany()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Seleccione el reporte Excel de Documentos Tributarios de Gestión 360");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.runImport(() -> this.excelImporter.importFile(chooser.getSelectedFile()));
            }

        }
    }

    /**
     * Shows a wait cursor and runs the import action on a SwingWorker background thread. done()
     * then runs on the Swing event thread, so it may touch components.
     */
    private void runImport(DocumentsPage.ImportAction action) {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        (new SwingWorker<ImportResult, Void>() {
            @Override
            protected ImportResult doInBackground() throws Exception {
                // Any exception thrown here is stored by the worker and rethrown from get() in
                // done().
                return action.run();
            }

            @Override
            protected void done() {
                // The cursor is reset before get(), so it comes back even when the import failed.
                DocumentsPage.this.setCursor(Cursor.getDefaultCursor());

                try {
                    // get() wraps a background failure in an ExecutionException. The catch below
                    // unwraps it so the user sees the real cause.
                    ImportResult result = this.get();
                    DocumentsPage.this.refreshCatalogs();
                    DocumentsPage.this.refresh();
                    // At most the first 10 messages are listed below the summary, each starting
                    // with "- ".
                    String observations = result.messages.isEmpty() ? "" : "\n\nObservaciones:\n- " + String.join("\n- ", result.messages.stream().limit(10L).toList());
                    UiUtil.showInfo(DocumentsPage.this, result.toSummary() + observations);
                } catch (Exception ex) {
                    UiUtil.showError(DocumentsPage.this, ex.getCause() == null ? ex : ex.getCause());
                }

            }
        }).execute();
    }

    /**
     * Edits the selected document's category, subcategory, product/service, cost center and
     * internal note in a modal form. On OK it writes the values into the document, records an
     * audit entry, saves and reloads the table.
     */
    private void classify() {
        FinancialDocument d = this.selected();
        if (d != null) {
            // Category, subcategory and cost-center choices come from the active company's active
            // entries. The combos are editable, so a name that is not in the catalog can also be
            // typed in.
            JComboBox category = new JComboBox<>(this.app.getAppData().categories.stream().filter((x) -> x.active && Objects.equals(x.companyId, this.app.getActiveCompanyId())).map((x) -> x.name).toArray((size) -> new String[size]));
            category.setEditable(true);
            category.setSelectedItem(d.category);
            JComboBox subcategory = new JComboBox<>(this.app.getAppData().subcategories.stream().filter((x) -> x.active && Objects.equals(x.companyId, this.app.getActiveCompanyId())).map((x) -> x.name).toArray((size) -> new String[size]));
            subcategory.setEditable(true);
            subcategory.setSelectedItem(d.subcategory);
            JComboBox costCenter = new JComboBox<>(this.app.getAppData().costCenters.stream().filter((x) -> x.active && Objects.equals(x.companyId, this.app.getActiveCompanyId())).map((x) -> x.name).toArray((size) -> new String[size]));
            costCenter.setEditable(true);
            costCenter.setSelectedItem(d.costCenter);
            // Product/service choices are filtered by the document's own company, not the active
            // one, and the combo holds ProductService objects so that both id and name can be
            // stored.
            JComboBox service = new JComboBox<>(this.app.getAppData().productsServices.stream().filter((x) -> x.active && Objects.equals(x.companyId, d.companyId)).toArray((size) -> new ProductService[size]));
            // It starts with no selection, and the loop below selects the entry whose id equals
            // the document's productServiceId, if there is one.
            service.setSelectedIndex(-1);
            if (d.productServiceId != null) {
                for(int i = 0; i < service.getItemCount(); ++i) {
                    if (Objects.equals(((ProductService) service.getItemAt(i)).id, d.productServiceId)) {
                        service.setSelectedIndex(i);
                        break;
                    }
                }
            }

            JTextArea note = new JTextArea(d.classificationNote == null ? "" : d.classificationNote, 3, 30);
            JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
            form.add(new JLabel("Categoría"));
            form.add(category);
            form.add(new JLabel("Subcategoría"));
            form.add(subcategory);
            form.add(new JLabel("Servicio / producto"));
            form.add(service);
            form.add(new JLabel("Centro de costo"));
            form.add(costCenter);
            form.add(new JLabel("Observación interna"));
            form.add(new JScrollPane(note));
            if (UiUtil.showFormDialog(this, form, "Clasificar documento", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // Values are read from the editor so that typed text is used. A combo with no
                // selection or text yields String.valueOf(null), which is "null".
                d.category = String.valueOf(category.getEditor().getItem());
                d.subcategory = String.valueOf(subcategory.getEditor().getItem());
                d.costCenter = String.valueOf(costCenter.getEditor().getItem());
                // Only a real ProductService choice updates the fields. With nothing selected, the
                // document keeps its previous product/service.
                if (service.getSelectedItem() instanceof ProductService selectedService) {
                    d.productServiceId = selectedService.id;
                    d.productService = selectedService.name;
                }

                d.classificationNote = note.getText().trim();
                // The audit detail joins category, subcategory and product/service with " / ".
                this.app.recordAudit(d.companyId, "DOCUMENTO", d.id, "CLASIFICAR", d.category + " / " + d.subcategory + " / " + d.productService);
                this.app.save();
                this.refresh();
            }
        }
    }

    /**
     * Moves a received, non-retention document to the next approval state. Retentions and
     * documents that are not received only get an explanatory message.
     */
    private void advance() {
        FinancialDocument d = this.selected();
        if (d != null) {
            if (d.isRetention()) {
                UiUtil.showInfo(this, "Las retenciones se controlan por relación con el documento sustento, no por flujo de aprobación de gasto.");
            } else if (d.direction != Enums.Direction.RECIBIDO) {
                UiUtil.showInfo(this, "El flujo de aprobación se aplica a documentos recibidos / gastos.");
            } else {
                // The next state comes from ApprovalState.next(). The result is saved and then
                // shown by refresh().
                d.approvalState = d.approvalState.next();
                this.app.save();
                this.refresh();
            }
        }
    }

    /**
     * Records a collection for issued documents or a payment for any other direction, linked to
     * the selected document. Retentions are skipped without a message.
     */
    private void registerCash() {
        FinancialDocument d = this.selected();
        if (d != null && !d.isRetention()) {
            // The suggested value is the document total with two decimals and a dot separator: a
            // total of 112.5 becomes "112.50". Cancelling returns null and nothing is recorded.
            String value = JOptionPane.showInputDialog(this, "Valor del " + (d.direction == Enums.Direction.EMITIDO ? "cobro" : "pago") + ":", String.format(Locale.US, "%.2f", d.total));
            if (value != null) {
                try {
                    // A comma is turned into a dot so that "112,50" parses as 112.50. Any parse
                    // failure, or any later exception in this block, shows "Valor inválido.".
                    double amount = Double.parseDouble(value.replace(",", "."));
                    CashMovement m = new CashMovement();
                    // The id combines a "COB" or "PAG" prefix with a suffix from UniqueIdUtil. The
                    // movement is dated today.
                    m.id = UniqueIdUtil.withUniqueSuffix(d.direction == Enums.Direction.EMITIDO ? "COB" : "PAG");
                    m.companyId = d.companyId;
                    m.documentId = d.id;
                    m.type = d.direction == Enums.Direction.EMITIDO ? Enums.CashType.COBRO : Enums.CashType.PAGO;
                    m.date = LocalDate.now();
                    m.amount = amount;
                    // The movement is added to the app data before the paid check, so
                    // sumCashByType includes the amount just entered.
                    this.app.getAppData().cashMovements.add(m);
                    // A received document is marked as paid once its recorded payments cover the total (within a cent)
                    if (d.direction == Enums.Direction.RECIBIDO && this.app.sumCashByType(d.id, Enums.CashType.PAGO) >= d.total - 0.01) {
                        d.approvalState = Enums.ApprovalState.PAGADO;
                    }

                    this.app.save();
                    this.refresh();
                } catch (Exception ex) {
                    UiUtil.showInfo(this, "Valor inválido.");
                }

            }
        }
    }

    /**
     * Lists the company's retentions whose supporting document number matches the selected
     * document's number by digits, or reports that none were found.
     */
    private void showRetentions() {
        FinancialDocument d = this.selected();
        if (d != null) {
            // Retentions are matched by the digits of their supporting document number
            String invoiceDigits = d.number == null ? "" : d.number.replaceAll("\\D", "");
            // A number without digits on either side gives no match, since every string ends with "".
            List<FinancialDocument> retentions = this.app.getAppData().documents.stream()
                .filter((x) -> Objects.equals(x.companyId, d.companyId) && x.isRetention()
                    && x.modifiedDocument != null && !x.modifiedDocument.isBlank()
                    && !invoiceDigits.isEmpty() && !x.modifiedDocument.replaceAll("\\D", "").isEmpty()
                    && (x.modifiedDocument.replaceAll("\\D", "").endsWith(invoiceDigits)
                    || invoiceDigits.endsWith(x.modifiedDocument.replaceAll("\\D", ""))))
                .toList();
            // Example: invoice "001-002-000000123" gives the digits "001002000000123". A retention
            // whose supporting number has the digits "000000123" matches, because the invoice
            // digits end with it.
            if (retentions.isEmpty()) {
                UiUtil.showInfo(this, "No se encontraron retenciones relacionadas con " + d.number + ".");
            } else {
                StringBuilder b = new StringBuilder("Retenciones asociadas:\n\n");
                for(FinancialDocument r : retentions) {
                    b.append(r.number).append(" · ").append(r.issueDate).append(" · ")
                        .append(UiUtil.currencyFormat.format(r.total)).append(" · ").append(r.partyDisplay()).append("\n");
                }

                UiUtil.showInfo(this, b.toString());
            }
        }
    }

    /**
     * Opens the manual document dialog on the existing document. As with a new document, catalogs
     * and rows reload only when the dialog reports a save.
     */
    private void editSelectedDocument() {
        FinancialDocument document = this.selected();
        if (document != null) {
            ManualDocumentDialog dialog = new ManualDocumentDialog(SwingUtilities.getWindowAncestor(this), this.app, document);
            dialog.setVisible(true);
            if (dialog.isSaved()) {
                this.refreshCatalogs();
                this.refresh();
            }

        }
    }

    /**
     * Adds a NORMAL-priority task due tomorrow that is linked to the document by relatedType
     * "DOCUMENTO" and relatedId. It records an audit entry and saves. The table is not refreshed,
     * since tasks are not shown here.
     */
    private void createTask() {
        FinancialDocument d = this.selected();
        if (d != null) {
            TaskItem task = new TaskItem();
            // The id uses the prefix "TAR" with a suffix from UniqueIdUtil, as the cash movement
            // ids do.
            task.id = UniqueIdUtil.withUniqueSuffix("TAR");
            task.companyId = d.companyId;
            task.title = "Revisar " + d.documentType + " · " + d.number;
            task.description = "Documento: " + d.number + "\nTercero: " + d.partyDisplay() + "\nTotal: " + UiUtil.currencyFormat.format(d.total);
            task.priority = Enums.TaskPriority.NORMAL;
            task.dueDate = LocalDate.now().plusDays(1L);
            task.relatedType = "DOCUMENTO";
            task.relatedId = d.id;
            this.app.getAppData().tasks.add(task);
            this.app.recordAudit(d.companyId, "TAREA", task.id, "CREAR_DESDE_DOCUMENTO", d.number);
            this.app.save();
            UiUtil.showInfo(this, "Tarea creada y vinculada al documento.");
        }

    }

    /**
     * Puts the access key on the system clipboard as plain text. A missing or blank key does
     * nothing and shows no message.
     */
    private void copyAccessKey() {
        FinancialDocument d = this.selected();
        if (d != null && d.accessKey != null && !d.accessKey.isBlank()) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(d.accessKey), null);
        }
    }

    /**
     * Guards actions that need a company. When none is active it shows a message and returns
     * false, so the caller stops before opening any dialog.
     */
    private boolean ensureCompany() {
        if (!this.app.hasActiveCompany()) {
            UiUtil.showInfo(this, "Primero cree y seleccione una empresa o contribuyente.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The import body may throw checked exceptions, which Supplier does not allow. Those
     * exceptions reach the worker and are reported in done().
     */
    private interface ImportAction {
        ImportResult run() throws Exception;
    }
}
