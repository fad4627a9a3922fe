/*
 * Serializable named print format scoped by company and establishment ids, for one document type
 * (FACTURA by default) and paper type (A4), holding local, foreign and alternate format names, a
 * template id, a default flag and the creation time.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class PrintFormatDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String establishmentId = "";
    public String documentType = "FACTURA";
    public String name = "";
    public String paperType = "A4";
    public String localFormatName = "";
    public String foreignFormatName = "";
    public String alternateFormatName = "";
    public String rideTemplateId = "";
    public boolean defaultFormat = false;
    public boolean active = true;
    public String note = "";
    public LocalDateTime createdAt = LocalDateTime.now();

    @Override
    public String toString() {
        // A null name prints as empty.
        return name == null ? "" : name;
    }
}
