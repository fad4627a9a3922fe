/*
 * A panel showing the workstation name and data store description as read-only fields, and the
 * receipts folder of the active company as an editable path. The buttons pick, open or save that
 * folder, create a backup, or restore one. Each action catches its own exception and shows the
 * message instead of propagating it. Only "Guardar ruta" stores the edited path, and it persists
 * the workstation settings at once.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OwnerStoragePanel extends JPanel {
    private final AppService app;

    public OwnerStoragePanel(AppService app) {
        this.app = app;
        setLayout(new BorderLayout(10, 10));
        setOpaque(false);
        build();
    }

    private void build() {
        JTextField dataRoot = new JTextField(app.getWorkstationSettings().getWorkstationName());
        JTextField backend = new JTextField(app.getStoreDescription());
        // The path is read once when the panel is built, so switching company afterwards does not
        // update this field.
        JTextField receipts = new JTextField(app.getWorkstationSettings().getCompanyDocumentsPath(app.getActiveCompanyId()).toString());
        dataRoot.setEditable(false);
        backend.setEditable(false);

        JButton choose = Theme.secondaryButton("Seleccionar carpeta");
        JButton openFolder = Theme.secondaryButton("Abrir");
        JButton saveReceiptPath = Theme.successButton("Guardar ruta");
        JButton backup = Theme.primaryButton("Crear respaldo");
        JButton restore = Theme.warningButton("Restaurar respaldo");

        choose.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Choosing a folder only fills the field. Nothing is stored until "Guardar ruta" is
            // pressed.
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) receipts.setText(fc.getSelectedFile().getAbsolutePath());
        });
        openFolder.addActionListener(e -> {
            try {
                Path p = Paths.get(receipts.getText());
                // A missing folder is created before the desktop opens it, so opening a newly
                // typed path does not fail for lack of the directory.
                Files.createDirectories(p);
                Desktop.getDesktop().open(p.toFile());
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });
        saveReceiptPath.addActionListener(e -> {
            try {
                // The path is made absolute and normalized, then created, before it is stored. If
                // creation fails, the exception skips the settings update and save, and the error
                // is shown.
                Path p = Paths.get(receipts.getText()).toAbsolutePath().normalize();
                Files.createDirectories(p);
                app.getWorkstationSettings().setCompanyDocumentsPath(app.getActiveCompanyId(), p);
                app.saveWorkstationSettings();
                UiUtil.showInfo(this, "Ruta guardada.");
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });
        backup.addActionListener(e -> {
            try {
                // The backup target is a fixed folder set here, not the receipts path in the
                // field.
                Path out = Paths.get("C:\\ExampleCo\\FACTIVA360\\Respaldos");
                UiUtil.showInfo(this, "Respaldo creado:\n" + app.createBackup(out));
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });
        restore.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            // Cancelling the file chooser or declining the confirmation returns before
            // restoreBackup is called, so the active data is untouched.
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            if (!UiUtil.confirm(this, "¿Restaurar el respaldo sobre la base activa?")) return;
            try {
                app.restoreBackup(fc.getSelectedFile().toPath());
                UiUtil.showInfo(this, "Respaldo restaurado.");
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        });

        JPanel top = UiUtil.formGrid(
                "Estación", dataRoot,
                "Proveedor de datos", backend,
                "Ruta de comprobantes", receipts);
        JPanel card = Theme.createCard(new BorderLayout(10, 10));
        card.add(UiUtil.constrainedWidth(top, 900), BorderLayout.NORTH);
        card.add(UiUtil.wrapPanel(new Component[]{choose, openFolder, backup, restore, saveReceiptPath}), BorderLayout.SOUTH);
        add(card, BorderLayout.CENTER);
    }
}
