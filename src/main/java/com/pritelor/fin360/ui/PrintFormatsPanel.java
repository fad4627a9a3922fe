/*
 * Swing panel that lists print format definitions for documents and lets the user create, edit,
 * duplicate, seed, enable or disable them, and pick a default. Each action changes the shared list
 * in app.data() and calls app.save(). Most actions then call refresh(), which rebuilds the table
 * from app.listPrintFormats(). Table rows map back to stored objects through the ID in column 0.
 * The default flag is kept unique per company, document type and establishment. The panel also
 * exports and imports RideTemplate files with the .scgttride extension for the RIDE designer.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.PrintFormatDefinition;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.RideTemplateIO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class PrintFormatsPanel extends JPanel {

    private final AppService app;
    /**
     * Column 0 must stay the ID because selected() reads it back to find the object; column 9
     * (Estado) is the one given a custom renderer in refresh().
     */
    private final DefaultTableModel model = UiUtil
            .tableModel(new String[]{"ID", "Documento", "Nombre", "Establecimiento", "Papel", "Formato local", "Formato exterior", "Alternativo", "Predet.", "Estado"});
    private final JTable table = new JTable(model);

    public PrintFormatsPanel(AppService app) {
        super(new BorderLayout(8, 8));
        this.app = app;
        setOpaque(false);
        JButton add = Theme.primaryButton("+ Nuevo formato");
        JButton edit = Theme.secondaryButton("Editar");
        JButton duplicate = Theme.secondaryButton("Duplicar");
        JButton seed = Theme.secondaryButton("Crear formatos base");
        JButton export = Theme.secondaryButton("Exportar al Diseñador");
        JButton importar = Theme.successButton("Importar desde Diseñador");
        JButton pub = Theme.successButton("Predeterminado");
        JButton toggle = Theme.warningButton("Activar / desactivar");
        add.addActionListener(e -> edit(null));
        // With no row selected, Editar does nothing and shows no message.
        edit.addActionListener(e -> { PrintFormatDefinition p = selected(); if (p != null) edit(p); });
        duplicate.addActionListener(e -> duplicate());
        seed.addActionListener(e -> seed());
        export.addActionListener(e -> exportRide());
        importar.addActionListener(e -> importRide());
        pub.addActionListener(e -> setDefault());
        toggle.addActionListener(e -> {
            // Toggle flips active on the object returned by selected(), then persists and redraws
            // without a confirmation dialog or audit entry.
            PrintFormatDefinition p = selected();
            if (p != null) {
                p.active = !p.active;
                app.save();
                refresh();
            }
        });
        add(UiUtil.toolbar(new Component[]{add, edit, duplicate, seed, export, importar, pub, toggle}), BorderLayout.NORTH);
        add(UiUtil.scroll(table), BorderLayout.CENTER);
        refresh();
    }

    public void refresh() {
        // Clearing the rows first makes refresh() a full rebuild, so calling it repeatedly never
        // duplicates rows.
        model.setRowCount(0);
        for (PrintFormatDefinition p : app.listPrintFormats()) {
            model.addRow(new Object[]{p.id, p.documentType, p.name, est(p.establishmentId), p.paperType,
                p.localFormatName, p.foreignFormatName, p.alternateFormatName, p.defaultFormat ? "Sí" : "No", p.active ? "Activo" : "Inactivo"});
        }
        // The renderer is set again after every rebuild.
        UiUtil.setColumnRenderer(table, 9);
    }

    private PrintFormatDefinition selected() {
        int r = table.getSelectedRow();
        if (r < 0) {
            return null;
        }
        // The view index is converted to a model index so the right row is still found when the
        // table is sorted or filtered. The ID cell is turned into a String for the lookup.
        return app.findPrintFormat(String.valueOf(model.getValueAt(table.convertRowIndexToModel(r), 0)));
    }

    private void edit(PrintFormatDefinition original) {
        boolean nuevo = original == null;
        // Edits are made on a copy, so Cancel or failed validation leaves the stored object
        // unchanged.
        PrintFormatDefinition p = nuevo ? new PrintFormatDefinition() : copy(original);
        if (nuevo) {
            p.id = com.pritelor.fin360.ids.UniqueIdUtil.withUniqueSuffix("FMT");
            p.companyId = app.getActiveCompanyId();
        }
        JTextField name = new JTextField(p.name), local = new JTextField(p.localFormatName), foreign = new JTextField(p.foreignFormatName), alternate = new JTextField(p.alternateFormatName), note = new JTextField(p.note);
        JComboBox<String> doc = new JComboBox<>(new String[]{"FACTURA", "LIQUIDACION_COMPRA", "NOTA_CREDITO", "NOTA_DEBITO", "GUIA_REMISION", "RETENCION", "PROFORMA", "RECIBO_COBRO", "RECIBO_PAGO", "ESTADO_CUENTA"});
        // If documentType is not one of the listed values, setSelectedItem leaves the combo on its
        // first item, FACTURA.
        doc.setSelectedItem(p.documentType);
        JComboBox<String> papel = new JComboBox<>(new String[]{"A4", "CARTA", "MEDIA_HOJA", "TERMICA_80", "TERMICA_100", "PERSONALIZADO"});
        papel.setSelectedItem(p.paperType);
        JComboBox<Object> establecimiento = new JComboBox<>();
        establecimiento.addItem("TODOS");
        for (Establishment e : app.listEstablishments()) {
            establecimiento.addItem(e);
        }
        if (!p.establishmentId.isBlank()) {
            for (int i = 1; i < establecimiento.getItemCount(); i++) {
                if (((Establishment) establecimiento.getItemAt(i)).id.equals(p.establishmentId)) {
                    establecimiento.setSelectedIndex(i);
                }
            }
        }
        JComboBox<Object> ride = new JComboBox<>();
        ride.addItem("SIN PLANTILLA RIDE");
        for (RideTemplate r : app.listRideTemplates(app.getActiveCompanyId())) {
            ride.addItem(r);
        }
        if (!p.rideTemplateId.isBlank()) {
            // Index 0 is the "no template" string, so the loop starts at 1 and casts only
            // RideTemplate items.
            for (int i = 1; i < ride.getItemCount(); i++) {
                if (((RideTemplate) ride.getItemAt(i)).id.equals(p.rideTemplateId)) {
                    ride.setSelectedIndex(i);
                }
            }
        }
        JCheckBox activo = new JCheckBox("Activo", p.active), predet = new JCheckBox("Predeterminado", p.defaultFormat);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 7));
        form.add(new JLabel("Tipo documento"));
        form.add(doc);
        form.add(new JLabel("Nombre visible *"));
        form.add(name);
        form.add(new JLabel("Establecimiento"));
        form.add(establecimiento);
        form.add(new JLabel("Tipo de impresión"));
        form.add(papel);
        form.add(new JLabel("Nombre/formato local"));
        form.add(local);
        form.add(new JLabel("Nombre/formato exterior"));
        form.add(foreign);
        form.add(new JLabel("Formato alternativo 3"));
        form.add(alternate);
        form.add(new JLabel("Plantilla RIDE asociada"));
        form.add(ride);
        form.add(new JLabel("Estado"));
        form.add(UiUtil.wrapPanel(activo, predet));
        form.add(new JLabel("Observación"));
        form.add(note);
        form.setPreferredSize(new Dimension(760, 540));
        // Any result other than OK discards the dialog and writes nothing.
        if (UiUtil.showFormDialog(this, form, nuevo ? "Nuevo formato" : "Editar formato", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        if (name.getText().trim().isBlank()) {
            UiUtil.showMessage(this, "Nombre requerido.");
            return;
        }
        p.documentType = String.valueOf(doc.getSelectedItem());
        p.name = name.getText().trim();
        p.establishmentId = establecimiento.getSelectedItem() instanceof Establishment e ? e.id : "";
        p.paperType = String.valueOf(papel.getSelectedItem());
        p.localFormatName = local.getText().trim();
        p.foreignFormatName = foreign.getText().trim();
        p.alternateFormatName = alternate.getText().trim();
        p.rideTemplateId = ride.getSelectedItem() instanceof RideTemplate r ? r.id : "";
        p.active = activo.isSelected();
        p.defaultFormat = predet.isSelected();
        p.note = note.getText().trim();
        // Only one default per company, document type and establishment
        if (p.defaultFormat) {
            for (PrintFormatDefinition e : app.data().printFormats) {
                // The entry with the same id is skipped. In edit mode that is the original, which
                // is replaced just below anyway.
                if (Objects.equals(e.companyId, p.companyId) && Objects.equals(e.documentType, p.documentType) && Objects.equals(e.establishmentId, p.establishmentId) && !Objects.equals(e.id, p.id)) {
                    e.defaultFormat = false;
                }
            }
        }
        if (nuevo) {
            app.data().printFormats.add(p);
        } else {
            // The stored original is swapped in place for the edited copy, so the list order is
            // kept.
            int i = app.data().printFormats.indexOf(original);
            if (i >= 0) {
                app.data().printFormats.set(i, p);
            }
        }
        // The audit entry records the entity type, id, CREAR or EDITAR, and a "type · name"
        // summary such as "FACTURA · Factura A4".
        app.recordAudit(p.companyId, "FORMATO_IMPRESION", p.id, nuevo ? "CREAR" : "EDITAR", p.documentType + " · " + p.name);
        app.save();
        refresh();
    }

    private void duplicate() {
        PrintFormatDefinition p = selected();
        if (p == null) {
            return;
        }
        // The copy keeps the establishment, paper and linked RIDE template. Only the id and name
        // change, and the default flag is cleared so the copy cannot break the one-default rule.
        // No audit entry is written.
        PrintFormatDefinition c = copy(p);
        c.id = com.pritelor.fin360.ids.UniqueIdUtil.withUniqueSuffix("FMT");
        c.name = p.name + " - COPIA";
        c.defaultFormat = false;
        app.data().printFormats.add(c);
        app.save();
        refresh();
    }

    private void setDefault() {
        PrintFormatDefinition p = selected();
        if (p == null) {
            return;
        }
        // This clears every format in the same company, document type and establishment group,
        // including p itself. The next line then marks only p as the default.
        for (PrintFormatDefinition e : app.data().printFormats) {
            if (Objects.equals(e.companyId, p.companyId) && Objects.equals(e.documentType, p.documentType) && Objects.equals(e.establishmentId, p.establishmentId)) {
                e.defaultFormat = false;
            }
        }
        p.defaultFormat = true;
        app.save();
        refresh();
    }

    private void seed() {
        String com = app.getActiveCompanyId();
        // For each document type, a base format is created only when the active company has no
        // format of that type at all. For example, if the company already has FACTURA formats, the
        // other nine types are created. Each gets an A4 default such as "NORVIA NOTA CREDITO A4"
        // with local name "NORVIA_NOTA_CREDITO_A4".
        for (String doc : new String[]{"FACTURA", "LIQUIDACION_COMPRA", "NOTA_CREDITO", "NOTA_DEBITO", "GUIA_REMISION", "RETENCION", "PROFORMA", "RECIBO_COBRO", "RECIBO_PAGO", "ESTADO_CUENTA"}) {
            if (app.data().printFormats.stream().noneMatch(p -> Objects.equals(p.companyId, com) && doc.equals(p.documentType))) {
                PrintFormatDefinition p = new PrintFormatDefinition();
                p.id = UniqueIdUtil.withUniqueSuffix("FMT");
                p.companyId = com;
                p.documentType = doc;
                p.name = "NORVIA " + doc.replace('_', ' ') + " A4";
                p.paperType = "A4";
                p.localFormatName = "NORVIA_" + doc + "_A4";
                p.defaultFormat = true;
                app.data().printFormats.add(p);
            }
        }
        app.save();
        refresh();
    }

    private void exportRide() {
        PrintFormatDefinition p = selected();
        if (p == null) {
            UiUtil.showMessage(this, "Seleccione un formato.");
            return;
        }
        RideTemplate t = null;
        // An existing link is resolved by matching the stored template id. A link to a template
        // that is no longer present falls through to creating a new one.
        if (p.rideTemplateId != null && !p.rideTemplateId.isBlank()) {
            t = app.data().rideTemplates.stream().filter(x -> java.util.Objects.equals(x.id, p.rideTemplateId)).findFirst().orElse(null);
        }
        if (t == null) {
            // A new draft, inactive template is created, linked to the format and saved before the
            // file chooser opens, so the link persists even if the user cancels the export.
            t = new RideTemplate();
            t.id = com.pritelor.fin360.ids.UniqueIdUtil.withUniqueSuffix("RIDE");
            t.companyId = app.getActiveCompanyId();
            t.documentCode = docCode(p.documentType);
            t.name = p.name + " · RIDE";
            t.paperType = "A4";
            t.publishState = "BORRADOR";
            t.active = false;
            app.data().rideTemplates.add(t);
            p.rideTemplateId = t.id;
            app.save();
        }
        JFileChooser ch = new JFileChooser();
        // The suggested file name replaces every character outside letters, digits, underscore and
        // hyphen, so "Factura A4" becomes "Factura_A4.scgttride".
        ch.setSelectedFile(new java.io.File(p.name.replaceAll("[^A-Za-z0-9_-]", "_") + ".scgttride"));
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            Path file = ch.getSelectedFile().toPath();
            // The extension check ignores case, so "x.SCGTTRIDE" is kept as is while "x" becomes
            // "x.scgttride".
            if (!file.toString().toLowerCase(java.util.Locale.ROOT).endsWith(".scgttride")) {
                file = java.nio.file.Paths.get(file + ".scgttride");
            }

            // The layout is ensured first and the data is saved again, so the exported file and
            // the stored template hold the same design.
            RideVisualDesignerDialog.ensureLayout(t);
            app.save();
            RideTemplateIO.save(file, t);

            UiUtil.showMessage(this, "Formato exportado para el Diseñador RIDE:\n" + file + "\n\nDiseño visual incluido y listo para editar.");
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    private void importRide() {
        // The selection is read before the file dialog opens. An import with no row selected only
        // adds the template without linking it to any format.
        PrintFormatDefinition selected = selected();
        JFileChooser ch = new JFileChooser();
        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            RideTemplate incoming = RideTemplateIO.load(ch.getSelectedFile().toPath());
            // The imported template gets a fresh id and the active company, so it cannot clash
            // with an existing template. It is forced to an inactive draft named "Copia de ... -
            // BORRADOR".
            incoming.id = com.pritelor.fin360.ids.UniqueIdUtil.withUniqueSuffix("RIDE");
            incoming.companyId = app.getActiveCompanyId();
            incoming.name = "Copia de " + incoming.name + " - BORRADOR";
            incoming.publishState = "BORRADOR";
            incoming.active = false;
            app.data().rideTemplates.add(incoming);
            if (selected != null) {
                // The selected format is relinked to the draft, loses its default flag and gets a
                // suffix on its name. Any previously linked template stays in the list untouched.
                selected.rideTemplateId = incoming.id;
                selected.defaultFormat = false;
                selected.name = selected.name + " · BORRADOR IMPORTADO";
            }
            app.save();
            refresh();
            UiUtil.showMessage(this, "Formato importado como BORRADOR. El formato publicado anterior no fue reemplazado.");
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    private static String docCode(String type) {
        // A null type is treated as empty, so it falls to the default. For example, RETENCION
        // gives "07", while PROFORMA or an unknown type gives "01".
        return switch (type == null ? "" : type) {
            case "LIQUIDACION_COMPRA" ->
                "03";
            case "NOTA_CREDITO" ->
                "04";
            case "NOTA_DEBITO" ->
                "05";
            case "GUIA_REMISION" ->
                "06";
            case "RETENCION" ->
                "07";
            default ->
                "01";
        };
    }

    private String est(String id) {
        // A null or blank id means the format applies to all establishments. An id with no
        // matching establishment is shown raw; otherwise the cell shows "code · commercialName".
        if (id == null || id.isBlank()) {
            return "TODOS";
        }
        Establishment e = app.findEstablishment(id);
        return e == null ? id : e.code + " · " + e.commercialName;
    }

    private static PrintFormatDefinition copy(PrintFormatDefinition p) {
        // Copies every field, including id and createdAt, so an edited copy keeps the original's
        // identity when it replaces the original. Callers that need a new record, like
        // duplicate(), overwrite the id afterwards.
        PrintFormatDefinition c = new PrintFormatDefinition();
        c.id = p.id;
        c.companyId = p.companyId;
        c.establishmentId = p.establishmentId;
        c.documentType = p.documentType;
        c.name = p.name;
        c.paperType = p.paperType;
        c.localFormatName = p.localFormatName;
        c.foreignFormatName = p.foreignFormatName;
        c.alternateFormatName = p.alternateFormatName;
        c.rideTemplateId = p.rideTemplateId;
        c.defaultFormat = p.defaultFormat;
        c.active = p.active;
        c.note = p.note;
        c.createdAt = p.createdAt;
        return c;
    }
}
