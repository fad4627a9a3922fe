/*
 * Looks up a RUC by calling RucLookupService on a background worker while a modal progress dialog
 * blocks the application. On success it hands the result to the caller's consumer and shows a
 * summary. On failure it shows the root cause's message and offers to open the official public
 * lookup page in the browser.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.RucLookupService;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class RucLookupUi {
    private RucLookupUi() {}

    public static void lookupRuc(Component parent,
                                 JTextField rucField,
                                 Consumer<RucLookupService.Result> onSuccess) {
        // Non-digits are stripped first, so "123-456-7890123" becomes "1234567890123" and passes
        // the 13-digit check.
        String ruc = rucField.getText().replaceAll("\\D", "");
        if (!ruc.matches("\\d{13}")) {
            UiUtil.showMessage(parent, "Ingrese un RUC de 13 dígitos antes de consultar.");
            return;
        }

        Window owner = SwingUtilities.getWindowAncestor(parent);
        JDialog wait = new JDialog(owner, "Consultar RUC · SRI", Dialog.ModalityType.APPLICATION_MODAL);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setString("Consultando información pública del SRI…");
        wait.add(bar);
        wait.setSize(440, 120);
        UiUtil.centerDialog(wait, parent);
        // The wait dialog cannot be closed by the user; only done() disposes it, once the lookup
        // ends.
        wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        SwingWorker<RucLookupService.Result, Void> worker = new SwingWorker<>() {
            @Override
            protected RucLookupService.Result doInBackground() throws Exception {
                return new RucLookupService().lookup(ruc);
            }

            @Override
            protected void done() {
                // The dialog is disposed before any message box, so the modal wait dialog is gone
                // when the result or error appears.
                wait.dispose();
                try {
                    RucLookupService.Result result = get();
                    onSuccess.accept(result);
                    UiUtil.showMessage(parent, "Consulta RUC completada.\n\n"
                            + result.displayName() + "\nEstado: "
                            + result.status() + "\nTipo: " + result.taxpayerType());
                } catch (Exception e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    Object[] opts = {"Cerrar", "Abrir consulta oficial"};
                    int op = JOptionPane.showOptionDialog(parent,
                            "No se pudo completar automáticamente la consulta del RUC.\n\n"
                                    + (cause.getMessage() == null ? cause.toString()
                                    : cause.getMessage()),
                            "Consulta RUC · SRI", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, opts, opts[0]);
                    // Index 1 is "Abrir consulta oficial"; closing the box returns -1 and does
                    // nothing.
                    if (op == 1) {
                        try {
                            Desktop.getDesktop().browse(URI.create(
                                    "https://srienlinea.sri.gob.ec/facturacion-internet/consultas/publico/ruc-datos2.jspa?ruc="
                                            + ruc));
                        } catch (Exception browserError) {
                            UiUtil.showMessage(parent, "No se pudo abrir el navegador: "
                                    + browserError.getMessage());
                        }
                    }
                }
            }
        };
        // The worker must start before setVisible, because showing a modal dialog blocks here
        // until done() disposes it. Started afterwards, it would never run.
        worker.execute();
        Theme.styleComponent(wait);
        wait.setVisible(true);
    }
}
