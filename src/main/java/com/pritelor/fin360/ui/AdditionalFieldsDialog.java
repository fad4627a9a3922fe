/*
 * Lets the user view and edit a caller-owned list of additional fields in a modal dialog, changing
 * that list in place. showAdditionalFields shows a read-only table over the list and rebuilds it
 * after each add, edit or remove. editAdditionalField writes a form back into a field only when
 * confirmed with a non-blank name, and copyAdditionalField gives a separate object holding a
 * field's five values.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.AdditionalFieldValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public final class AdditionalFieldsDialog {
    private AdditionalFieldsDialog() {}

    public static void showAdditionalFields(Component parent, List<AdditionalFieldValue> values) {
        // Cells are read-only so changes go only through the buttons, which change the list and
        // then rebuild the rows from it.
        var model = new DefaultTableModel(new String[]{"Nombre", "Valor", "XML SRI", "RIDE", "Solo interno"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        JTable table = new JTable(model);
        Theme.styleDataTable(table);
        // Clears and rebuilds every row from values in list order, keeping table row i matched to
        // list index i.
        Runnable refill = () -> {
            model.setRowCount(0);
            for (AdditionalFieldValue value : values) model.addRow(new Object[]{
                    value.name,
                    value.value,
                    value.sendToSri ? "Sí" : "No",
                    value.showOnRide ? "Sí" : "No",
                    value.internalOnly ? "Sí" : "No"
            });
        };
        refill.run();

        JButton add = Theme.primaryButton("+ Agregar");
        JButton edit = Theme.secondaryButton("Editar");
        JButton remove = Theme.dangerButton("Quitar");
        // A new field joins the list only when the form is confirmed with a name; cancelling
        // leaves the list untouched.
        add.addActionListener(event -> {
            AdditionalFieldValue value = new AdditionalFieldValue();
            if (editAdditionalField(parent, value)) { values.add(value); refill.run(); }
        });
        edit.addActionListener(event -> {
            int row = table.getSelectedRow();
            // convertRowIndexToModel maps the view row to a model row, which equals the list index
            // because refill adds rows in list order; with no selection the row is -1 and nothing
            // happens.
            if (row >= 0 && editAdditionalField(parent, values.get(table.convertRowIndexToModel(row)))) refill.run();
        });
        remove.addActionListener(event -> {
            int row = table.getSelectedRow();
            // Removes the selected field at once, without asking for confirmation.
            if (row >= 0) { values.remove(table.convertRowIndexToModel(row)); refill.run(); }
        });

        JTextArea note = new JTextArea("Los campos son libres. Marque si deben viajar al XML SRI, mostrarse en el RIDE o quedar solo para uso interno. Al generar XML se aplican los límites técnicos correspondientes.");
        note.setEditable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setBackground(Theme.workingBackground);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(note, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(UiUtil.wrapPanel(new Component[]{add, edit, remove}), BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(850, 430));
        // The buttons have already changed the list, so closing this dialog by any means keeps
        // those changes.
        JOptionPane.showMessageDialog(parent, panel, "Información adicional", JOptionPane.PLAIN_MESSAGE);
    }

    private static boolean editAdditionalField(Component parent, AdditionalFieldValue value) {
        JTextField name = new JTextField(value.name);
        JTextField data = new JTextField(value.value);
        JCheckBox sri = new JCheckBox("XML SRI", value.sendToSri);
        JCheckBox ride = new JCheckBox("RIDE", value.showOnRide);
        JCheckBox internal = new JCheckBox("Solo interno", value.internalOnly);
        JPanel scope = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        scope.add(sri); scope.add(ride); scope.add(internal);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel("Nombre")); form.add(name);
        form.add(new JLabel("Valor")); form.add(data);
        form.add(new JLabel("Destino")); form.add(scope);
        if (UiUtil.showFormDialog(parent, form, "Campo adicional", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        // A blank name abandons the edit without changing the field, even after OK.
        if (name.getText().trim().isBlank()) return false;
        value.name = name.getText().trim();
        value.value = data.getText().trim();
        value.internalOnly = internal.isSelected();
        // Internal-only takes precedence: when it is checked both destination flags are cleared,
        // so checking all three boxes saves only internalOnly as true.
        value.sendToSri = !value.internalOnly && sri.isSelected();
        value.showOnRide = !value.internalOnly && ride.isSelected();
        return true;
    }
    /**
     * Copies the five values into a new object, so edits to the copy's fields leave the source's
     * fields as they were.
     */
    public static AdditionalFieldValue copyAdditionalField(AdditionalFieldValue source) {
        AdditionalFieldValue value = new AdditionalFieldValue();
        value.name = source.name;
        value.value = source.value;
        value.sendToSri = source.sendToSri;
        value.showOnRide = source.showOnRide;
        value.internalOnly = source.internalOnly;
        return value;
    }
}
