/*
 * Numbering settings for one emission point of an establishment and one document type. They hold
 * the next sequential to use, the environment and the RIDE templates for full and thermal output.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class EmissionPointConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String companyId = "";
    public String establishmentId = "";
    public String code = "001";
    public String documentCode = "01"; // 01 facturas, 07 retenciones
    public String environment = "PRUEBAS";
    public int nextSequential = 1;
    public boolean active = true;
    public String note = "";

    /** Plantilla RIDE de formato completo. */
    public String rideTemplateFullId = "";

    /** Plantilla para impresoras térmicas. */
    public String rideTemplateThermalId = "";
    /**
     * Example: code "002" with documentCode "07" gives "002 · Retención".
     */
    @Override public String toString() { return code + " · " + documentLabel(); }
    /**
     * Maps codes 03 to 07 to labels, and any other code, including "01" and unknown values, to
     * "Factura". documentCode must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    public String documentLabel() {
        return switch (documentCode) { case "03" -> "Liquidación de compra"; case "04" -> "Nota de crédito";
            case "05" -> "Nota de débito"; case "06" -> "Guía de remisión"; case "07" -> "Retención";
            default -> "Factura"; };
    }

}
