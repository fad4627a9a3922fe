/*
 * Serializable establishment record with public mutable fields, linked to a company by companyId
 * and defaulting to code 001, type MATRIZ and active.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class Establishment implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String code = "001";
    public String commercialName = "";
    public String address = "";
    public String type = "MATRIZ";
    public String logoPath = "";
    public boolean active = true;

    @Override
    public String toString() {
        // Falls back to type when commercialName is null or blank, so a default instance prints
        // 001 · MATRIZ.
        return code + " · " + (commercialName == null || commercialName.isBlank() ? type : commercialName);
    }
}
