/*
 * Groups the enum types used by the model records. Only ApprovalState has behavior: a linear
 * approval flow that next advances one step at a time.
 */
package com.pritelor.fin360.model;

public final class Enums {
    private Enums() {}

    public enum Direction { EMITIDO, RECIBIDO, DESCONOCIDO }
    public enum SourceType { XML, PDF_ONLY, XML_PDF, GESTION_EXCEL, MANUAL }
    public enum ApprovalState {
        IMPORTADO_VALIDAR, SOLICITADO, REVISADO, APROBADO, PROGRAMADO, PAGADO, ANULADO;

        /**
         * Advances one step from IMPORTADO_VALIDAR to PAGADO. PAGADO and ANULADO return
         * themselves, so repeated calls stop there, and next never leads to ANULADO.
         */
        public ApprovalState next() {
            return switch (this) {
                case IMPORTADO_VALIDAR -> SOLICITADO;
                case SOLICITADO -> REVISADO;
                case REVISADO -> APROBADO;
                case APROBADO -> PROGRAMADO;
                case PROGRAMADO -> PAGADO;
                case PAGADO, ANULADO -> this;
            };
        }

        /**
         * Replaces underscores with spaces, so IMPORTADO_VALIDAR prints as "IMPORTADO VALIDAR".
         * valueOf still needs the underscored name(), not this text.
         */
        @Override public String toString() { return name().replace('_', ' '); }
    }
    public enum ReconciliationStatus { PENDIENTE, POSIBLE_COINCIDENCIA, CONCILIADO, REVISAR, IGNORAR }
    public enum CashType { COBRO, PAGO, COMPENSACION_CREDITO, DEVOLUCION_CLIENTE }
    public enum PlanType { INGRESO, GASTO }
    public enum Frequency { UNICO, MENSUAL, ANUAL }
    public enum TaskStatus { PENDIENTE, EN_PROCESO, EN_ESPERA, CERRADA, CANCELADA }
    public enum TaskPriority { BAJA, NORMAL, ALTA, CRITICA }
    public enum PromiseStatus { PENDIENTE, CUMPLIDA, INCUMPLIDA, CANCELADA }
}
