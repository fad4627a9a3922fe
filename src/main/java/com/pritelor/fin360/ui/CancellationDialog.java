/*
 * Provides one confirmation dialog for cancelling either an invoice or a retention. The two public
 * entry points pass exactly one non-null document, and the private method branches on which one it
 * got. When the document's authorization state is AUTORIZADO, the form adds a confirmation
 * checkbox. Whether that box is ticked decides if the service records a completed cancellation or
 * a pending request. Parse and service errors are caught and shown as an error dialog.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.time.LocalDate;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Shared cancellation workflow used by both invoices and retentions. */
public final class CancellationDialog {
    /**
     * Static-only utility, so no instance is ever created.
     */
    private CancellationDialog() {
    }

    /**
     * Passes null for the retention, which makes the invoice drive every branch below.
     */
    public static void cancelInvoice(Component parent, AppService app,
                                     ElectronicInvoice invoice) {
        showCancellationDialog(parent, app, invoice, null);
    }

    /**
     * Passes null for the invoice, so the retention supplies the state and the cancel call.
     */
    public static void cancelRetention(Component parent, AppService app,
                                       ElectronicRetention retention) {
        showCancellationDialog(parent, app, null, retention);
    }

    /**
     * Exactly one of invoice and retention is expected to be non-null. If both were null, the
     * authorization check would throw a NullPointerException.
     */
    private static void showCancellationDialog(Component parent, AppService app,
                                               ElectronicInvoice invoice,
                                               ElectronicRetention retention) {
        // The comparison ignores case, and a null state counts as not authorized, because
        // equalsIgnoreCase returns false for null.
        boolean authorized = "AUTORIZADO".equalsIgnoreCase(
                invoice != null ? invoice.authorizationState
                        : retention.authorizationState);

        // Prefilled in ISO form because LocalDate.parse below accepts only that. An entry with
        // slashes instead of dashes throws inside the try block and is shown as an error.
        JTextField date = new JTextField(LocalDate.now().toString());
        JTextField reason = new JTextField();
        JTextField sriReference = new JTextField();
        JCheckBox confirmed = new JCheckBox(
                "Confirmo que la anulación fue completada ante el SRI");
        JTextArea notice = new JTextArea(authorized
                ? "Este comprobante fue autorizado por el SRI. Primero complete "
                        + "el procedimiento de anulación ante el SRI y registre "
                        + "aquí su confirmación. Puede registrar una solicitud "
                        + "pendiente. Esta acción conserva el XML y el historial."
                : "Se anulará el borrador local conservando su trazabilidad. "
                        + "Un envío sin respuesta debe consultarse antes de anular.");
        notice.setLineWrap(true);
        notice.setWrapStyleWord(true);
        notice.setEditable(false);
        notice.setRows(4);

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel("Fecha"));
        form.add(date);
        form.add(new JLabel("Motivo"));
        form.add(reason);
        form.add(new JLabel("Referencia SRI / observación"));
        form.add(sriReference);
        // The checkbox is shown only for authorized documents. For all others it stays unticked,
        // but the completion flag is still true.
        if (authorized) {
            form.add(new JLabel("Confirmación"));
            form.add(confirmed);
        }

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(notice, BorderLayout.NORTH);
        content.add(form, BorderLayout.CENTER);
        // Any choice other than OK, including closing the window, leaves without touching the
        // document.
        if (UiUtil.showFormDialog(parent, content, "Anular comprobante",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            if (invoice != null) {
                // The second argument is true unless the document is authorized and the box is
                // unticked. That one case is the one the message below reports as a pending
                // request.
                app.cancelInvoice(invoice, !authorized || confirmed.isSelected(),
                        LocalDate.parse(date.getText()), reason.getText().trim(),
                        sriReference.getText().trim());
            } else {
                app.cancelRetention(retention, !authorized || confirmed.isSelected(),
                        LocalDate.parse(date.getText()), reason.getText().trim(),
                        sriReference.getText().trim());
            }
            // Uses the same condition as the cancel call, so the message always matches the flag
            // that was sent.
            UiUtil.showInfo(parent,
                    authorized && !confirmed.isSelected()
                            ? "Solicitud pendiente registrada. Confirme aquí "
                                    + "cuando el SRI complete la anulación."
                            : "Anulación registrada; se conservaron los documentos originales.");
        } catch (Exception exception) {
            // Date parse failures and service exceptions both end here, and the document state is
            // left to the service.
            UiUtil.showError(parent, exception);
        }
    }
}
