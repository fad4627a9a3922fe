/*
 * A per-company catalog entry for a debit note reason, linked by id to a product or service and
 * carrying a VAT profile code.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class DebitNoteReason implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String companyId = "";
    public String code = "";
    public String name = "";
    public String productServiceId = "";
    public String vatProfileCode = "";
    public String category = "";
    public boolean active = true;
    public String note = "";

    /**
     * Adds the "code · " prefix only when code is non-blank. With a blank code it returns name
     * unchanged, which may be null.
     */
    @Override
    public String toString() {
        return code != null && !code.isBlank() ? code + " · " + name : name;
    }

}
