/*
 * Derives a document's workflow stage from the free-text status, receiptState and
 * authorizationState fields of an invoice or retention, and answers which actions that stage
 * permits. Checks run in a fixed priority: cancellation first, then authorization, then receipt,
 * then substring matches on status. The first match wins.
 */
package com.pritelor.fin360.model;

public enum SriWorkflowState {
    ANULADO,
    ANULACION_PENDIENTE,
    NO_AUTORIZADO,
    BORRADOR,
    PREVALIDADO,
    SECUENCIAL_ASIGNADO,
    XML_GENERADO,
    VALIDADO_ESTRUCTURA,
    VALIDADO_XSD,
    FIRMADO,
    ENVIADO,
    ENVIO_INCIERTO,
    RECIBIDA,
    PENDIENTE_AUTORIZACION,
    AUTORIZADO,
    DEVUELTA,
    ERROR;

    /**
     * Null fields are harmless because equalsIgnoreCase with a null argument returns false.
     * Example: status ENVIADO with receiptState DEVUELTA gives DEVUELTA, because receipt is
     * checked before status text; status FIRMADO_ERROR gives ERROR.
     */
    public static SriWorkflowState from(ElectronicInvoice invoice) {
        if (invoice == null) return BORRADOR;
        if ("ANULADO".equalsIgnoreCase(invoice.status)) {
            return ANULADO;
        }
        if ("ANULACION_PENDIENTE".equalsIgnoreCase(invoice.status)) {
            return ANULACION_PENDIENTE;
        }
        if ("NO AUTORIZADO".equalsIgnoreCase(invoice.authorizationState)) {
            return NO_AUTORIZADO;
        }
        if ("AUTORIZADO".equalsIgnoreCase(invoice.authorizationState)) {
            return AUTORIZADO;
        }
        // A received receipt maps to PENDIENTE_AUTORIZACION; neither from method returns RECIBIDA.
        if ("RECIBIDA".equalsIgnoreCase(invoice.receiptState)) {
            return PENDIENTE_AUTORIZACION;
        }
        if ("DEVUELTA".equalsIgnoreCase(invoice.receiptState)) {
            return DEVUELTA;
        }
        String status = invoice.status == null ? "" : invoice.status.toUpperCase();
        if (status.contains("ERROR")) {
            return ERROR;
        }
        if (status.contains("ENVIO_INCIERTO")) {
            return ENVIO_INCIERTO;
        }
        if (status.contains("PENDIENTE_AUTORIZACION")) {
            return PENDIENTE_AUTORIZACION;
        }
        if (status.contains("ENVIADO")) {
            return ENVIADO;
        }
        if (status.contains("FIRMADO")) {
            return FIRMADO;
        }
        if (status.contains("VALIDADO_XSD")) {
            return VALIDADO_XSD;
        }
        // PREVALIDADO contains VALIDADO, so it is excluded here and handled by the later
        // PREVALIDADO check.
        if (status.contains("VALIDADO") && !status.contains("PREVALIDADO")) {
            return VALIDADO_ESTRUCTURA;
        }
        if (status.contains("XML_GENERADO")) {
            return XML_GENERADO;
        }
        if (status.contains("SECUENCIAL_ASIGNADO")) {
            return SECUENCIAL_ASIGNADO;
        }
        if (status.contains("PREVALIDADO")) {
            return PREVALIDADO;
        }
        return BORRADOR;
    }

    /**
     * Editing is open before a sequence is assigned and again after a return or an error.
     */
    public boolean editable() {
        return this == BORRADOR || this == PREVALIDADO || this == DEVUELTA || this == ERROR;
    }

    public boolean canAssignSequence() {
        return this == BORRADOR || this == PREVALIDADO;
    }

    public boolean canSend() {
        return this == FIRMADO;
    }

    /**
     * Uses the same priority order as the invoice mapping but without the two validation checks,
     * so a retention status that names only a validation stage falls through to later matches.
     */
    public static SriWorkflowState from(ElectronicRetention retention) {
        if (retention == null) return BORRADOR;
        if ("ANULADO".equalsIgnoreCase(retention.status)) return ANULADO;
        if ("ANULACION_PENDIENTE".equalsIgnoreCase(retention.status)) return ANULACION_PENDIENTE;
        if ("NO AUTORIZADO".equalsIgnoreCase(retention.authorizationState)) return NO_AUTORIZADO;
        if ("AUTORIZADO".equalsIgnoreCase(retention.authorizationState)) return AUTORIZADO;
        if ("RECIBIDA".equalsIgnoreCase(retention.receiptState)) return PENDIENTE_AUTORIZACION;
        if ("DEVUELTA".equalsIgnoreCase(retention.receiptState)) return DEVUELTA;
        String status = retention.status == null ? "" : retention.status.toUpperCase();
        if (status.contains("ERROR")) return ERROR;
        if (status.contains("ENVIO_INCIERTO")) return ENVIO_INCIERTO;
        if (status.contains("PENDIENTE_AUTORIZACION")) return PENDIENTE_AUTORIZACION;
        if (status.contains("ENVIADO")) return ENVIADO;
        if (status.contains("FIRMADO")) return FIRMADO;
        if (status.contains("XML_GENERADO")) return XML_GENERADO;
        if (status.contains("SECUENCIAL_ASIGNADO")) return SECUENCIAL_ASIGNADO;
        if (status.contains("PREVALIDADO")) return PREVALIDADO;
        return BORRADOR;
    }

    /**
     * Querying is allowed from any sent state, including an uncertain send, but not after
     * authorization or a return.
     */
    public boolean canConsultAuthorization() {
        return this == RECIBIDA || this == PENDIENTE_AUTORIZACION
                || this == ENVIO_INCIERTO
                || this == ENVIADO;
    }

    /**
     * Only AUTORIZADO counts as final; ANULADO and NO_AUTORIZADO return false.
     */
    public boolean finalState() {
        return this == AUTORIZADO;
    }
}
