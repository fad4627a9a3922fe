/*
 * Serializable company VAT rate with a validity range and an SRI percentage code.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Locale;

public class VatRate implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String companyId = "";
    public String profileCode = "";
    public String name = "";
    public String rateType = "VIGENTE";
    public double percentage = 0.0;
    public String sriPercentageCode = "";
    public LocalDate validFrom = null;
    public LocalDate validTo = null;
    public boolean active = true;
    public String note = "";
    /**
     * Locale.US keeps the dot decimal separator, so 15 prints as 15.00%; null parts print as the
     * text null.
     */
    @Override public String toString() { return rateType + " · " + profileCode + " · " + name + " · " + String.format(Locale.US, "%.2f%%", percentage); }
}
