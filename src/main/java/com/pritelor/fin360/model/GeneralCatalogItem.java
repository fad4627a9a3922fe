/*
 * Serializable entry of a catalog, referenced by catalogId.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class GeneralCatalogItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String catalogId = "";
    public String code = "";
    public String name = "";
    public boolean active = true;

    @Override
    public String toString() {
        // Null parts count as empty and both are trimmed; a blank code shows the name, and a blank
        // name or one equal to the code ignoring case shows the code alone, so A1 with a1 gives
        // A1. Otherwise the result is code · name.
        String codeText = code == null ? "" : code.trim();
        String nameText = name == null ? "" : name.trim();
        if (codeText.isBlank()) return nameText;
        if (nameText.isBlank() || nameText.equalsIgnoreCase(codeText)) return codeText;
        return codeText + " · " + nameText;
    }
}
