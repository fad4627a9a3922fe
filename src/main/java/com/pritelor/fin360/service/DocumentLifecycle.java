/*
 * Classifies the transmission state of electronic invoices and retentions from their free-text
 * status fields, and maps service responses onto stored state values. Every comparison goes
 * through safe, which trims, upper-cases and turns null into an empty string, so " recibida"
 * matches RECIBIDA. Invoices and retentions are judged by the same private rules, applied to
 * fields of the same names.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;

import java.util.Locale;
import java.util.Set;

/**
 * Estado de transmision electronica de un comprobante.
 */
public final class DocumentLifecycle {
    private DocumentLifecycle() { }

    /**
     * Any annulment state, a final authorization answer, a received receipt, or one of the listed
     * statuses counts as sent. The authorization field is matched with NO AUTORIZADO (space),
     * while the status set holds NO_AUTORIZADO (underscore), the form toAuthorizationState
     * produces.
     */
    private static boolean hasSentState(String status, String receiptState, String authorizationState, String annulmentState) {
        return !safe(annulmentState).isBlank()
                || safe(authorizationState).equals("AUTORIZADO")
                || safe(authorizationState).equals("NO AUTORIZADO")
                || safe(receiptState).equals("RECIBIDA")
                || Set.of("ENVIADO", "ENVIO_INCIERTO", "RECIBIDA", "AUTORIZADO", "PENDIENTE_AUTORIZACION", "ANULADO", "ANULACION_PENDIENTE", "NO_AUTORIZADO").contains(safe(status));
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isInvoiceSent(ElectronicInvoice invoice) {
        // && binds tighter than ||, so a set sentAt on its own counts as sent unless the receipt
        // came back DEVUELTA or the status is BORRADOR_CORREGIDO.
        return invoice != null && (hasSentState(invoice.status, invoice.receiptState, invoice.authorizationState, invoice.cancellationState)
                || invoice.sentAt != null && !"DEVUELTA".equals(safe(invoice.receiptState)) && !"BORRADOR_CORREGIDO".equals(safe(invoice.status)));
    }

    public static boolean isRetentionSent(ElectronicRetention retention) {
        return retention != null && (hasSentState(retention.status, retention.receiptState, retention.authorizationState, retention.cancellationState)
                || retention.sentAt != null && !"DEVUELTA".equals(safe(retention.receiptState)) && !"BORRADOR_CORREGIDO".equals(safe(retention.status)));
    }

    private static boolean isAwaitingAuthorization(String accessKey, String annulmentState, String status, String receiptState, String authorizationState) {
        // An access key, no annulment and no final authorization answer are required. After that,
        // a transit status or a RECIBIDA receipt means still awaiting. Example: status "enviado"
        // with authorization "AUTORIZADO" gives false.
        if (safe(accessKey).isBlank() || !safe(annulmentState).isBlank() || Set.of("AUTORIZADO", "NO AUTORIZADO").contains(safe(authorizationState))) return false;
        return Set.of("ENVIADO", "ENVIO_INCIERTO", "RECIBIDA", "PENDIENTE_AUTORIZACION").contains(safe(status))
                || "RECIBIDA".equals(safe(receiptState));
    }

    public static boolean isInvoiceAwaitingAuthorization(ElectronicInvoice invoice) {
        return invoice != null && isAwaitingAuthorization(invoice.accessKey, invoice.cancellationState, invoice.status, invoice.receiptState, invoice.authorizationState);
    }

    public static boolean isRetentionAwaitingAuthorization(ElectronicRetention retention) {
        return retention != null && isAwaitingAuthorization(retention.accessKey, retention.cancellationState, retention.status, retention.receiptState, retention.authorizationState);
    }

    /**
     * Only true for documents where isInvoice holds, that are authorized and annulled by neither
     * the cancellation field nor the status.
     */
    public static boolean isActiveAuthorizedInvoice(ElectronicInvoice invoice) {
        return invoice != null && invoice.isInvoice()
                && "AUTORIZADO".equals(safe(invoice.authorizationState))
                && safe(invoice.cancellationState).isBlank()
                && !"ANULADO".equals(safe(invoice.status));
    }

    /**
     * Anything but the two known answers, including null or blank, becomes ENVIO_INCIERTO.
     */
    public static String toReceiptState(String state) {
        return switch (safe(state)) {
            case "RECIBIDA" -> "RECIBIDA";
            case "DEVUELTA" -> "DEVUELTA";
            default -> "ENVIO_INCIERTO";
        };
    }

    /**
     * NO AUTORIZADO is stored as NO_AUTORIZADO. Unknown answers become PENDIENTE_AUTORIZACION when
     * pending is true, else ENVIO_INCIERTO.
     */
    public static String toAuthorizationState(String state, boolean pending) {
        return switch (safe(state)) {
            case "AUTORIZADO" -> "AUTORIZADO";
            case "NO AUTORIZADO" -> "NO_AUTORIZADO";
            default -> pending ? "PENDIENTE_AUTORIZACION" : "ENVIO_INCIERTO";
        };
    }
}
