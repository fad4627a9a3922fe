/*
 * Defines permission codes as string constants whose values equal their names, plus an ordered
 * catalogue that pairs each listed code with a group and a label. permissionCodes is derived from
 * listDefinitions, so a constant is reported there only once it has a PermissionDef entry. Of the
 * 37 constants, 35 are listed; ADMIN_ALL and DATA_CLEANUP are absent from the catalogue and so
 * from permissionCodes.
 */
package com.pritelor.fin360.security;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Permissions {
    /**
     * Absent from listDefinitions and therefore from permissionCodes.
     */
    public static final String ADMIN_ALL = "ADMIN_ALL";

    /**
     * Each value doubles as the code inside its PermissionDef, so changing a value changes what
     * permissionCodes returns.
     */
    public static final String DASHBOARD_VIEW = "DASHBOARD_VIEW";
    public static final String COMPANY_VIEW = "COMPANY_VIEW";
    public static final String COMPANY_EDIT = "COMPANY_EDIT";
    public static final String COMPANY_SELECT = "COMPANY_SELECT";
    public static final String CUSTOMER_VIEW = "CUSTOMER_VIEW";
    public static final String CUSTOMER_EDIT = "CUSTOMER_EDIT";
    public static final String CUSTOMER_PRIVACY = "CUSTOMER_PRIVACY";
    public static final String PRODUCT_VIEW = "PRODUCT_VIEW";
    public static final String PRODUCT_EDIT = "PRODUCT_EDIT";

    /**
     * These codes are listed under the group Documentos Tributarios.
     */
    public static final String TAXDOC_VIEW = "TAXDOC_VIEW";
    public static final String TAXDOC_IMPORT = "TAXDOC_IMPORT";
    public static final String TAXDOC_EDIT = "TAXDOC_EDIT";

    /**
     * Every EINVOICE_* code is listed under Facturación Electrónica, each document type with its
     * own emit permission.
     */
    public static final String EINVOICE_VIEW = "EINVOICE_VIEW";
    public static final String EINVOICE_INVOICE = "EINVOICE_INVOICE";
    public static final String EINVOICE_CREDIT_NOTE = "EINVOICE_CREDIT_NOTE";
    public static final String EINVOICE_DEBIT_NOTE = "EINVOICE_DEBIT_NOTE";
    public static final String EINVOICE_RETENTION = "EINVOICE_RETENTION";
    public static final String EINVOICE_PURCHASE_LIQUIDATION = "EINVOICE_PURCHASE_LIQUIDATION";
    public static final String EINVOICE_REMISSION_GUIDE = "EINVOICE_REMISSION_GUIDE";
    public static final String EINVOICE_SRI_SEND = "EINVOICE_SRI_SEND";

    /**
     * These codes are listed under Cartera y Pagos.
     */
    public static final String FINANCE_RECEIVABLES = "FINANCE_RECEIVABLES";
    public static final String FINANCE_COLLECTIONS = "FINANCE_COLLECTIONS";
    public static final String FINANCE_PAYABLES = "FINANCE_PAYABLES";
    public static final String FINANCE_PAYMENTS = "FINANCE_PAYMENTS";

    /**
     * These codes are listed under Bancos y Conciliación.
     */
    public static final String BANK_VIEW = "BANK_VIEW";
    public static final String BANK_IMPORT = "BANK_IMPORT";
    public static final String BANK_RECONCILE = "BANK_RECONCILE";

    /**
     * These codes, together with COMMUNICATIONS and HISTORY_VIEW, are listed under Gestión y
     * Comunicaciones.
     */
    public static final String TASKS_VIEW = "TASKS_VIEW";
    public static final String TASKS_EDIT = "TASKS_EDIT";
    public static final String COMMUNICATIONS = "COMMUNICATIONS";
    public static final String HISTORY_VIEW = "HISTORY_VIEW";

    public static final String MANAGEMENT_VIEW = "MANAGEMENT_VIEW";
    public static final String SRI_CONFIG = "SRI_CONFIG";
    public static final String CATALOG_CONFIG = "CATALOG_CONFIG";
    public static final String SECURITY_ADMIN = "SECURITY_ADMIN";
    /**
     * Like ADMIN_ALL, it has no PermissionDef, so permissionCodes omits it.
     */
    public static final String DATA_CLEANUP = "DATA_CLEANUP";

    private Permissions() {}

    /**
     * group is text shared by related entries and label describes the single permission; both are
     * Spanish display strings.
     */
    public record PermissionDef(String code, String group, String label) {}

    /**
     * Builds a new immutable list on each call in a fixed order, grouped by area. Adding a
     * permission to the catalogue needs both a constant and an entry here.
     */
    public static List<PermissionDef> listDefinitions() {
        return List.of(
                new PermissionDef(DASHBOARD_VIEW, "Inicio", "Ver dashboard"),
                new PermissionDef(COMPANY_VIEW, "Maestros", "Ver empresas"),
                new PermissionDef(COMPANY_EDIT, "Maestros", "Crear/editar empresas"),
                new PermissionDef(COMPANY_SELECT, "Maestros", "Seleccionar empresa de trabajo"),
                new PermissionDef(CUSTOMER_VIEW, "Maestros", "Ver clientes"),
                new PermissionDef(CUSTOMER_EDIT, "Maestros", "Crear/editar clientes"),
                new PermissionDef(CUSTOMER_PRIVACY, "Maestros", "Gestionar privacidad y preferencias del cliente"),
                new PermissionDef(PRODUCT_VIEW, "Maestros", "Ver productos/servicios"),
                new PermissionDef(PRODUCT_EDIT, "Maestros", "Crear/editar productos/servicios"),
                new PermissionDef(TAXDOC_VIEW, "Documentos Tributarios", "Ver documentos tributarios"),
                new PermissionDef(TAXDOC_IMPORT, "Documentos Tributarios", "Importar XML/PDF/Excel"),
                new PermissionDef(TAXDOC_EDIT, "Documentos Tributarios", "Clasificar/editar documentos"),
                new PermissionDef(EINVOICE_VIEW, "Facturación Electrónica", "Ver módulo electrónico"),
                new PermissionDef(EINVOICE_INVOICE, "Facturación Electrónica", "Emitir facturas"),
                new PermissionDef(EINVOICE_CREDIT_NOTE, "Facturación Electrónica", "Emitir notas de crédito"),
                new PermissionDef(EINVOICE_DEBIT_NOTE, "Facturación Electrónica", "Emitir notas de débito"),
                new PermissionDef(EINVOICE_RETENTION, "Facturación Electrónica", "Emitir retenciones"),
                new PermissionDef(EINVOICE_PURCHASE_LIQUIDATION, "Facturación Electrónica", "Emitir liquidaciones de compra"),
                new PermissionDef(EINVOICE_REMISSION_GUIDE, "Facturación Electrónica", "Emitir guías de remisión"),
                new PermissionDef(EINVOICE_SRI_SEND, "Facturación Electrónica", "Firmar/enviar/autorizar en SRI"),
                new PermissionDef(FINANCE_RECEIVABLES, "Cartera y Pagos", "Cartera / CxC"),
                new PermissionDef(FINANCE_COLLECTIONS, "Cartera y Pagos", "Cobros"),
                new PermissionDef(FINANCE_PAYABLES, "Cartera y Pagos", "Gastos / CxP"),
                new PermissionDef(FINANCE_PAYMENTS, "Cartera y Pagos", "Pagos"),
                new PermissionDef(BANK_VIEW, "Bancos y Conciliación", "Ver bancos"),
                new PermissionDef(BANK_IMPORT, "Bancos y Conciliación", "Importar movimientos bancarios"),
                new PermissionDef(BANK_RECONCILE, "Bancos y Conciliación", "Conciliar / desconciliar"),
                new PermissionDef(TASKS_VIEW, "Gestión y Comunicaciones", "Ver tareas"),
                new PermissionDef(TASKS_EDIT, "Gestión y Comunicaciones", "Crear/editar/cerrar tareas"),
                new PermissionDef(COMMUNICATIONS, "Gestión y Comunicaciones", "Plantillas y medios de comunicación"),
                new PermissionDef(HISTORY_VIEW, "Gestión y Comunicaciones", "Historial / auditoría"),
                new PermissionDef(MANAGEMENT_VIEW, "Reportes y Análisis", "Reportes y proyecciones"),
                new PermissionDef(SRI_CONFIG, "Configuración y Seguridad", "Configurar SRI, establecimientos y puntos de emisión"),
                new PermissionDef(CATALOG_CONFIG, "Configuración y Seguridad", "Configurar catálogos e IVA"),
                new PermissionDef(SECURITY_ADMIN, "Configuración y Seguridad", "Administrar usuarios")
        );
    }

    /**
     * Returns a fresh, mutable LinkedHashSet that keeps definition order, with DASHBOARD_VIEW
     * first and SECURITY_ADMIN last; a repeated code would keep only its first position.
     */
    public static Set<String> permissionCodes() {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        listDefinitions().forEach(p -> set.add(p.code()));
        return set;
    }
}
