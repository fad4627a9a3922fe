/*
 * Serializable retention tax code scoped by company, with name, percentage, optional validity
 * dates that are null when unset, a free-percentage flag and a normative reference.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;

public class RetentionTaxCatalogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String taxType = "RENTA";
    public String code = "";
    public String name = "";
    public double percentage = 0d;
    public LocalDate validFrom = null;
    public LocalDate validTo = null;
    public boolean active = true;
    public boolean freePercentage = false;
    public String note = "";
    public String normativeSource = "";
    public String sourceUrl = "";

    @Override
    public String toString() {
        // Formats (code) name and adds · pct% only when percentage is positive, so 2.75 adds ·
        // 2.75%; String.format here uses the default locale, so the decimal separator can vary.
        return "(" + code + ") " + name + (percentage > 0d ? " · " + String.format("%.2f", percentage) + "%" : "");
    }
}
