/*
 * Runs as a standalone Swing tool that backs up and then deletes the database of one registered
 * tenant or of every tenant, leaving the master store in place. resetDatabases opens the master
 * store under the install root, asks the user to pick a target and confirm twice, then validates,
 * backs up and zips each target into a timestamped maintenance folder. Tenant records and folders
 * are removed only after every backup succeeds. Any exception ends the run in an error dialog, and
 * the master store is shut down whenever it was opened.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class TenantDatabaseReset {
    private TenantDatabaseReset() {}

    public static void main(String[] args) {
        // Swing components must be built on the event dispatch thread, so all the work is queued
        // there instead of running on the main thread.
        SwingUtilities.invokeLater(TenantDatabaseReset::resetDatabases);
    }

    private static void resetDatabases() {
        // Set before any dialog is shown so every message pane in this run uses the 13-point font.
        UIManager.put("OptionPane.messageFont", new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13));
        Path installRoot = InstallLocations.baseInstallDir();
        // The root may come from the pritelor.local.root property; when it is not a directory the
        // tool returns before the try, so there is no store to shut down.
        if (!Files.isDirectory(installRoot)) {
            JOptionPane.showMessageDialog(null,
                    "No se encontró una instalación local de FACTIVA 360 en:\n" + installRoot,
                    "ACMESOFT · Reset BD", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Declared outside the try so the finally block can shut it down; it stays null if the
        // constructor throws.
        MasterLocalStore masterStore = null;
        try {
            masterStore = new MasterLocalStore(installRoot.resolve("master").resolve("pritelor-master"));
            List<TenantProfile> tenants = masterStore.listTenants();
            if (tenants.isEmpty()) {
                JOptionPane.showMessageDialog(null,
                        "No existen contribuyentes registrados. No hay bases que reiniciar.",
                        "ACMESOFT · Reset BD", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // A copy, so the extra string entry can be added while tenants itself stays the target
            // list for the all-tenants choice.
            List<Object> choices = new ArrayList<>(tenants);
            choices.add("TODOS LOS CONTRIBUYENTES");
            JComboBox<Object> combo = new JComboBox<>(choices.toArray());
            // Tenant entries show as tax ID and name, using the trade name unless it is null or
            // blank, when the company name is used instead; the string entry shows as itself.
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof TenantProfile tenant) {
                        String name = tenant.tradeName == null || tenant.tradeName.isBlank() ? tenant.companyName : tenant.tradeName;
                        setText(tenant.taxId + " · " + name);
                    } else {
                        setText(String.valueOf(value));
                    }
                    return this;
                }
            });

            JPanel panel = new JPanel(new BorderLayout(8, 8));
            panel.add(new JLabel("Seleccione el contribuyente cuya base desea reiniciar:"), BorderLayout.NORTH);
            panel.add(combo, BorderLayout.CENTER);
            JLabel note = new JLabel("<html>La licencia, los usuarios maestros y la configuración general de la instalación se conservarán.</html>");
            note.setForeground(new Color(80, 80, 80));
            panel.add(note, BorderLayout.SOUTH);

            // Anything but OK, including closing the window, ends the run before anything is
            // written.
            if (JOptionPane.showConfirmDialog(null, panel, "ACMESOFT FACTIVA 360 · Seleccionar contribuyente",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;

            Object selected = combo.getSelectedItem();
            // A selection that is not a TenantProfile can only be the appended string, which
            // targets every tenant.
            List<TenantProfile> targets = selected instanceof TenantProfile one ? List.of(one) : tenants;
            // Repeats the renderer's naming rule for the confirmation text; the all-tenants label
            // carries the count, so three tenants give "(3)".
            String label = selected instanceof TenantProfile one
                    ? one.taxId + " · " + (one.tradeName == null || one.tradeName.isBlank() ? one.companyName : one.tradeName)
                    : "TODOS LOS CONTRIBUYENTES (" + tenants.size() + ")";

            int confirm = JOptionPane.showConfirmDialog(null,
                    "Contribuyente seleccionado:\n" + label
                            + "\n\nSe generará un respaldo automático antes de eliminar la base seleccionada.\n"
                            + "La licencia y los usuarios maestros NO se eliminarán.\n\n"
                            + "Asegúrese de cerrar FACTIVA 360 antes de continuar.\n\n"
                            + "¿Desea reiniciar esta base?",
                    "ACMESOFT FACTIVA 360 · Confirmar reset", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) return;

            // Names one backup folder per run after the current time to the second, as Reset_
            // followed by the pattern's digits.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path backupDir = InstallLocations.maintenanceDir().resolve("Reset_" + stamp);
            Files.createDirectories(backupDir);
            StringBuilder report = new StringBuilder("ACMESOFT FACTIVA 360 · RESET BD\nFecha: ")
                    .append(LocalDateTime.now()).append("\nRaíz: ").append(installRoot).append("\n\n");

            // This first pass only backs up: a failed check or backup throws to the catch before
            // any record or folder is deleted, though backups already written for earlier tenants
            // stay in the folder.
            for (TenantProfile tenant : targets) {
                Path dbFile = Paths.get(tenant.databasePath).toAbsolutePath().normalize();
                // Checked before the backup so a record pointing at an unexpected path stops the
                // whole run with a SecurityException.
                Path tenantDir = validateTenantPath(tenant, dbFile);
                HsqlDataStore store = new HsqlDataStore(dbFile);
                // shutdown runs in finally so the store opened for the backup is closed even when
                // createBackup throws, before its folder is zipped and later deleted.
                try {
                    store.createBackup(backupDir.resolve("BD_" + safe(tenant.taxId)));
                } finally {
                    store.shutdown();
                }
                // safe turns the tax ID and company name into characters usable in a file name.
                Path zip = backupDir.resolve("CONTRIBUYENTE_" + safe(tenant.taxId) + "_" + safe(tenant.companyName) + ".zip");
                zipTenantFolder(tenantDir, zip);
                report.append(tenant.taxId).append(" | ").append(tenant.companyName).append(" | ").append(tenantDir).append("\n");
            }

            // Records are removed before any folder; the all-tenants choice calls deleteAllTenants
            // instead of deleting each target by id.
            if (selected instanceof TenantProfile one) masterStore.deleteTenant(one.id); else masterStore.deleteAllTenants();
            masterStore.checkpoint();
            for (TenantProfile tenant : targets) {
                // Deletes the parent folder of each database file, the same folder
                // validateTenantPath checked in the first pass.
                deleteRecursively(Paths.get(tenant.databasePath).toAbsolutePath().normalize().getParent());
            }
            // Written only after all deletions, so a report ending in Resultado: OK marks a
            // finished run; CREATE with TRUNCATE_EXISTING replaces any earlier file of that name.
            Files.writeString(backupDir.resolve("RESET_REALIZADO.txt"),
                    report.append("\nResultado: OK\n").toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            JOptionPane.showMessageDialog(null,
                    "Reset completado correctamente.\n\n"
                            + "Bases eliminadas: " + targets.size() + "\n"
                            + "Licencia y usuarios maestros: CONSERVADOS\n"
                            + "Respaldos: " + backupDir,
                    "ACMESOFT · Reset BD", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Shows only the innermost cause, as reduced by describeThrowable.
            JOptionPane.showMessageDialog(null,
                    "No se completó el reset.\n\n" + describeThrowable(e)
                            + "\n\nRevise que FACTIVA 360 esté completamente cerrado.",
                    "ACMESOFT · Reset BD", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Also runs on the early returns for an empty tenant list and for cancelled dialogs.
            if (masterStore != null) masterStore.shutdown();
        }
    }

    /**
     * Stores each regular file under tenantDir as an entry named by its path relative to it, with
     * forward slashes as zip names use, skipping names ending in .lck or .log; folders get no
     * entries of their own, so empty ones are not kept.
     */
    private static void zipTenantFolder(Path tenantDir, Path zipFile) throws IOException {
        Files.createDirectories(zipFile.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile));
             java.util.stream.Stream<Path> paths = Files.walk(tenantDir)) {
            for (Path source : paths.filter(Files::isRegularFile).toList()) {
                String name = tenantDir.relativize(source).toString().replace('\\', '/');
                if (name.endsWith(".lck") || name.endsWith(".log")) continue;
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(source, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Guards a destructive delete. The file must be named pritelor-tenant (case-insensitive), and its
     * folder must not be a filesystem root. The folder name must start with "<id>_" and contain
     * the tax ID's digits. For example, id "12" and taxId "0990-01" give "099001": "12_099001"
     * passes, but "120_099001" fails.
     */
    private static Path validateTenantPath(TenantProfile tenant, Path databaseFile) {
        if (tenant == null || databaseFile == null) throw new SecurityException("Registro de contribuyente inválido.");
        Path fileName = databaseFile.getFileName();
        Path tenantDir = databaseFile.getParent();
        if (fileName == null || !"pritelor-tenant".equalsIgnoreCase(fileName.toString())) throw new SecurityException("Nombre de base no autorizado: " + databaseFile);
        if (tenantDir == null || tenantDir.getParent() == null) throw new SecurityException("Ruta de base demasiado amplia para un reset seguro: " + databaseFile);
        String dirName = tenantDir.getFileName() == null ? "" : tenantDir.getFileName().toString();
        String id = tenant.id == null ? "" : tenant.id.trim();
        String ruc = tenant.taxId == null ? "" : tenant.taxId.replaceAll("\\D", "");
        // A blank id, or a tax ID with no digits, fails even when the folder name would otherwise
        // match.
        if (id.isBlank() || ruc.isBlank() || !dirName.startsWith(id + "_") || !dirName.contains(ruc)) {
            throw new SecurityException("La carpeta no coincide con el contribuyente registrado: " + databaseFile);
        }
        return tenantDir;
    }

    /**
     * Reverse natural order puts each child path before its parent, so contents are removed before
     * the folders that hold them; a null or missing target does nothing.
     */
    private static void deleteRecursively(Path target) throws IOException {
        if (target == null || !Files.exists(target)) return;
        try (java.util.stream.Stream<Path> paths = Files.walk(target)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    /**
     * Each run of characters other than letters, digits, dot, underscore and hyphen becomes one
     * underscore, so "Foo & Co." gives "Foo_Co."; null gives an empty string.
     */
    private static String safe(String value) {
        return (value == null ? "" : value).replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /**
     * Follows getCause to the innermost throwable, stopping when a cause is its own cause, and
     * reports its simple class name with its message, or with toString when the message is null.
     */
    private static String describeThrowable(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getClass().getSimpleName() + ": " + (root.getMessage() == null ? root.toString() : root.getMessage());
    }
}
