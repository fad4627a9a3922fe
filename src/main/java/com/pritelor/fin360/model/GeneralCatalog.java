/*
 * Serializable catalog header scoped by companyId, with flags for auxiliary codes, base catalog
 * and activity, plus the code and description used for a discount item.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class GeneralCatalog implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String code = "";
    public String name = "";
    public boolean includeAuxiliaryCodes = false;
    public boolean baseCatalog = false;
    public boolean active = true;
    public String discountItemCode = "DESCUENTO";
    public String discountItemDescription = "DESCUENTO COMERCIAL";

    @Override
    public String toString() {
        // Uses code when name is null or blank.
        return name == null || name.isBlank() ? code : name;
    }
}
