/*
 * Provides a page for creating and restoring database backups through the application service. The
 * folder field holds the target directory, and the choose button can overwrite it. Backup passes
 * the normalized folder path to the service. Restore asks for a zip file and then for confirmation
 * before calling the service. Failures are reported in an information dialog with the exception
 * message and are not rethrown.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class BackupRestorePage extends AbstractPage {
    /**
     * Shared by all three buttons: it is the backup target and the starting directory for both
     * file choosers.
     */
    private final JTextField folder = new JTextField();
    public BackupRestorePage(AppService app) {
        super(app, "Respaldo y restauraci\u00f3n", "Cree una copia de seguridad de la base activa o restaure una copia anterior.");
        // Only prefills the field; the user may type any other path before creating a backup.
        Path defaultFolder = Paths.get("C:\\EXAMPLECO\\FACTIVA360\\Respaldos"); folder.setText(defaultFolder.toString());
        JButton choose = Theme.secondaryButton("Elegir carpeta"); JButton backup = Theme.primaryButton("Crear respaldo ahora"); JButton restore = Theme.warningButton("Cargar base desde respaldo");
        // Directory-only selection keeps the field holding a folder. Cancelling the dialog leaves
        // the field unchanged.
        choose.addActionListener(e -> { JFileChooser chooser = new JFileChooser(folder.getText()); chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) folder.setText(chooser.getSelectedFile().getAbsolutePath()); });
        // The text is made absolute and normalized, so a relative entry resolves against the
        // working directory. Any exception, including an invalid path string, ends in the message
        // dialog.
        backup.addActionListener(e -> { try { Path created = app.createBackup(Paths.get(folder.getText()).toAbsolutePath().normalize()); UiUtil.showInfo(this, "Respaldo creado correctamente:\n" + created); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo crear el respaldo: " + ex.getMessage()); } });
        // There are two early returns, on a cancelled chooser and on a declined confirmation, so
        // the service is reached only after both are accepted. The zip filter is only a chooser
        // filter, and other file types can still be chosen.
        restore.addActionListener(e -> { JFileChooser chooser = new JFileChooser(folder.getText()); chooser.setFileFilter(new FileNameExtensionFilter("Respaldo EXAMPLECO (*.zip)", "zip")); if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return; Path source = chooser.getSelectedFile().toPath(); if (!UiUtil.confirm(this, "Se reemplazar\u00e1 la base activa con el respaldo seleccionado.\nEl sistema crear\u00e1 primero un respaldo de seguridad de la base actual.\n\n\u00bfContinuar?")) return; try { app.restoreBackup(source); UiUtil.showInfo(this, "Base restaurada correctamente. La informaci\u00f3n activa fue recargada desde el respaldo."); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo restaurar el respaldo: " + ex.getMessage()); } });
        // The store description is read once here, so the label does not change after a restore.
        javax.swing.JPanel card = UiUtil.formGrid("Carpeta de respaldos", folder, "Base activa", new JLabel(app.getStoreDescription()));
        javax.swing.JPanel full = Theme.createCard(new BorderLayout(10,10)); full.add(card, BorderLayout.NORTH); full.add(UiUtil.wrapPanel(choose,backup,restore), BorderLayout.SOUTH); add(full, BorderLayout.NORTH);
    }
    /**
     * Nothing is reloaded on refresh; the page holds no data beyond the folder field.
     */
    @Override public void refresh() { }
}
