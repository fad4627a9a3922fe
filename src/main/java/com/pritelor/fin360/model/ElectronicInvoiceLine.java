/*
 * One item row of an electronic document. The base comes from quantity, unit price and discount,
 * VAT and ICE are percentages of that base rounded to the cent, and total adds all three.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class ElectronicInvoiceLine implements Serializable {
    private static final long serialVersionUID = 1L;
    public String productServiceId = "";
    public String sourceReasonId = "";
    public String code = "";
    public String auxiliaryCode = "";
    public String description = "";
    public double quantity = 1;
    public double unitPrice = 0;
    public double discount = 0;
    public String vatProfileCode = "";
    public String vatRateId = "";
    public String ivaSriCode = "";
    public double ivaRate = 0;
    public boolean tourismVatApplied = false;
    public String tourismDecree = "";
    public String iceCode = "";
    public String iceDescription = "";
    public double iceRate = 0.0;

    /**
     * Floored at zero, so a discount larger than quantity × unitPrice gives base 0 and no tax.
     */
    public double base() { return Math.max(0, quantity * unitPrice - discount); }
    /**
     * The rate is a percentage, rounded half up to the cent: base 10.00 at 15 gives
     * round(150.0)/100 = 1.50, and base 0.10 at 15 gives round(1.5) = 2, which is 0.02. A negative
     * ivaRate is not clamped.
     */
    public double iva() { return Math.round(base() * ivaRate) / 100.0; }

    /**
     * ICE se calcula sobre la misma base de la fila; una tarifa negativa cuenta como cero.
     */
    public double ice() {
        return Math.round(base() * Math.max(0, iceRate)) / 100.0;
    }

    public double total() { return base() + iva() + ice(); }

}
