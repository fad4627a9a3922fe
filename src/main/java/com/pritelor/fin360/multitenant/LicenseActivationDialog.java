/*
 * Shows a Swing dialog through which a workstation installs a license into MasterLocalStore. It
 * displays the workstation name and installation id from WorkstationSettings, can copy that id or
 * save a request file, and loads a license file into an editable text area. On OK, text starting
 * with the signed header goes through Admin360LicenseVerifier.parseLicense and then
 * store.applyAdmin360License, while any other text goes through
 * LicenseManager.parseForInstallation and store.applyParsedLicense. ensureLicensed skips the
 * dialog entirely when the store's active license is active on store.trustedToday().
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.ui.Theme;
import com.pritelor.fin360.ui.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class LicenseActivationDialog {

    private LicenseActivationDialog() {}

    public static boolean ensureLicensed(MasterLocalStore store) {
        // Uses the settings stored at their default location.
        return ensureLicensedWithSettings(store, WorkstationSettings.forDefaultLocation());
    }

    public static boolean ensureLicensedWithSettings(MasterLocalStore store, WorkstationSettings settings) {
        // No dialog when the active license is active on the store's trusted date; otherwise the
        // dialog opens with no parent window.
        if (store.getActiveLicense().isActiveOn(store.trustedToday())) return true;
        return showActivationDialogWithSettings(store, null, true, settings);
    }

    public static boolean showActivationDialog(MasterLocalStore store, Component parent, boolean mandatory) {
        return showActivationDialogWithSettings(store, parent, mandatory,
                WorkstationSettings.forDefaultLocation());
    }

    public static boolean showActivationDialogWithSettings(MasterLocalStore store, Component parent,
                                                           boolean mandatory, WorkstationSettings settings) {
        // A null settings argument falls back to the default location.
        if (settings == null) settings = WorkstationSettings.forDefaultLocation();
        // Read once and captured by the copy, request and validation steps, so all of them use the
        // same id.
        String installationId = settings.getInstallationId();
        String device = settings.getWorkstationName();

        JTextArea txtLicense = new JTextArea(9, 62);
        txtLicense.setLineWrap(true);
        txtLicense.setWrapStyleWord(true);

        MasterLicense current = store.getActiveLicense();
        // The header reports the current license summary when the store says it is active,
        // otherwise an activation prompt.
        JLabel status = new JLabel(current.isActive()
                ? "Licencia actual: " + current.getSummary()
                : "FACTIVA 360 requiere activación.");
        status.setForeground(Theme.mutedText);

        JTextField txtProduct = new JTextField("PRITELOR FACTIVA 360");
        txtProduct.setEditable(false);
        JTextField txtDevice = new JTextField(device);
        txtDevice.setEditable(false);
        JTextField txtInstallation = new JTextField(installationId);
        txtInstallation.setEditable(false);

        JButton btnCopy = Theme.secondaryButton("Copiar ID de instalación");
        btnCopy.addActionListener(e -> {
            // A null owner means no callback when another program later replaces the clipboard
            // content.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(installationId), null);
            UiUtil.showInfo(parent, "ID de instalación copiado.\n\n" + installationId);
        });

        JButton btnRequest = Theme.primaryButton("Generar solicitud para Admin 360");
        btnRequest.addActionListener(e -> saveLicenseRequest(parent, installationId, device));

        JButton btnLoad = Theme.successButton("Cargar licencia .scglic");
        // Loading only fills the text area, replacing what it held; validation waits for OK, and a
        // read error leaves the text as it was.
        btnLoad.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Seleccionar licencia PRITELOR");
            chooser.setFileFilter(new FileNameExtensionFilter(
                    "Licencia PRITELOR Admin 360 (*.scglic, *.scgttlic)", "scglic", "scgttlic"));
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                try {
                    txtLicense.setText(Files.readString(
                            chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8));
                    // The caret moves to the start so the header line is visible after loading a
                    // long file.
                    txtLicense.setCaretPosition(0);
                } catch (Exception ex) {
                    UiUtil.showInfo(parent, "No se pudo leer la licencia: " + ex.getMessage());
                }
            }
        });

        JPanel topForm = new JPanel(new GridBagLayout());
        // One constraints object is shared; addFormRow raises gridy before each row, so the first
        // form row sits at 1.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 3, 3, 3);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;
        g.gridy = 0;
        addFormRow(topForm, g, "Producto", txtProduct, null);
        addFormRow(topForm, g, "Equipo", txtDevice, null);
        addFormRow(topForm, g, "ID de instalación", txtInstallation, btnCopy);

        g.gridx = 1;
        g.gridwidth = 2;
        g.weightx = 1;
        JLabel installationHint = new JLabel("Este ID se registra en Admin 360. La licencia oficial debe venir firmada para esta instalación.");
        installationHint.setForeground(Theme.mutedText);
        topForm.add(installationHint, g);

        JPanel buttonsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttonsRow.add(btnRequest);
        buttonsRow.add(btnLoad);

        // The root panel is built once and shown again on every retry, so pasted or loaded text
        // survives a failed attempt.
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel north = new JPanel(new BorderLayout(6, 6));
        north.add(status, BorderLayout.NORTH);
        north.add(topForm, BorderLayout.CENTER);
        north.add(buttonsRow, BorderLayout.SOUTH);
        root.add(north, BorderLayout.NORTH);
        root.add(new JScrollPane(txtLicense), BorderLayout.CENTER);
        JLabel formatLabel = new JLabel("Formato oficial de licencia: .scglic emitido por PRITELOR Admin 360.");
        formatLabel.setForeground(Theme.mutedText);
        root.add(formatLabel, BorderLayout.SOUTH);

        // The dialog reopens after every failed attempt, so it ends only on success or cancel.
        // Cancel returns false: nothing was applied.
        while (true) {
            if (UiUtil.showFormDialog(parent, root,
                    "Licencia · PRITELOR FACTIVA 360", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            try {
                String input = txtLicense.getText() == null ? "" : txtLicense.getText().trim();
                // Thrown rather than shown directly so blank input takes the same catch path and
                // the dialog reopens.
                if (input.isBlank()) throw new IllegalArgumentException("Cargue un archivo de licencia antes de continuar.");
                // Routing is by exact, case-sensitive prefix after trimming; everything else is
                // treated as a legacy license.
                if (input.startsWith("PRITELOR-LICENSE-V1")) {
                    // Verification uses the store's trusted date and this installation id, so a
                    // license for another installation or one already expired never reaches the
                    // store.
                    Admin360License parsed = Admin360LicenseVerifier.parseLicense(
                            input, installationId, store.trustedToday());
                    store.applyAdmin360License(parsed, true);
                    MasterLicense refreshed = store.getActiveLicense();
                    // The license is stored but not active on the trusted date, for example when
                    // its period starts later; the dialog ends with false even though the license
                    // was saved.
                    if (!refreshed.isActiveOn(store.trustedToday())) {
                        UiUtil.showInfo(parent, "La licencia fue registrada correctamente, pero su periodo todavía no está vigente.\n"
                                + "Inicio: " + parsed.getPeriodStart() + "\nNo se asignaron cupos anticipadamente.");
                        return false;
                    }
                    UiUtil.showInfo(parent, "Licencia oficial de Admin 360 aplicada correctamente.\n\n"
                            + refreshed.getSummary() + "\nInstalación: " + installationId);
                    return true;
                }
                // Legacy text is parsed against the same installation id and, when accepted,
                // reported as running in compatibility mode.
                store.applyParsedLicense(LicenseManager.parseForInstallation(input, installationId), true);
                UiUtil.showInfo(parent, "Licencia anterior válida instalada.\n\n"
                        + "Esta licencia funciona en modo de compatibilidad y debe migrarse a un archivo .scglic emitido por Admin 360.");
                return true;
            } catch (Exception ex) {
                UiUtil.showInfo(parent, getErrorMessage(ex));
            }
        }
    }

    /**
     * The outer message wins; the deepest cause's message is used only when it is null or blank.
     * Example: an IllegalStateException with the message "No se pudo verificar la firma Ed25519."
     * shows that text, not its cause's.
     */
    private static String getErrorMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) message = root.getMessage();
        return message == null ? "No se pudo validar la licencia." : message;
    }

    /**
     * Label in column 0 without stretch, field in column 1 taking the extra width, optional action
     * in column 2; the constraints stay modified, so callers reset what they need afterwards.
     */
    private static void addFormRow(JPanel panel, GridBagConstraints g, String label,
                                   JComponent field, JComponent action) {
        g.gridy++;
        g.gridx = 0;
        g.gridwidth = 1;
        g.weightx = 0;
        panel.add(new JLabel(label), g);
        g.gridx = 1;
        g.weightx = 1;
        panel.add(field, g);
        if (action != null) {
            g.gridx = 2;
            g.weightx = 0;
            panel.add(action, g);
        }
    }

    private static void saveLicenseRequest(Component parent, String installationId, String deviceName) {
        // The request repeats the verifier's product code and sends the installation id as
        // device_id, the attribute parseLicense later compares with this installation; the request
        // date comes from the local clock, not the store's trusted date.
        String content = "PRITELOR-LICENSE-REQUEST-V1\n"
                + "product=PRITELOR_CONTROL_FINANCIERO_360\n"
                + "device_id=" + installationId + "\n"
                + "computer_name=" + deviceName + "\n"
                + "app_version=1.9.1\n"
                + "request_date=" + LocalDate.now() + "\n";
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Guardar solicitud para Admin 360");
        // The suggested file name carries the installation id so requests from different
        // workstations can be told apart.
        chooser.setSelectedFile(new File("SOLICITUD_FACTIVA360_" + installationId + ".scgreq"));
        // Cancelling the save dialog writes nothing and shows no message.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        try {
            Files.writeString(chooser.getSelectedFile().toPath(), content, StandardCharsets.UTF_8);
            UiUtil.showInfo(parent, "Solicitud generada correctamente.\n\nImpórtela en Admin 360 o copie el ID de instalación para emitir la licencia oficial.");
        } catch (Exception ex) {
            UiUtil.showInfo(parent, "No se pudo generar la solicitud: " + ex.getMessage());
        }
    }
}
