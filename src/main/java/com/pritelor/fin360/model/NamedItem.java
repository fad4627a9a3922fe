/*
 * Mutable serializable master record; the no-arg constructor leaves id and name null, while the
 * company and parent fields start empty and active starts true.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

/**
 * Elemento maestro reutilizable con nombre, empresa opcional y referencia a un elemento padre.
 */
public class NamedItem implements Serializable {

    private static final long serialVersionUID = 2L;

    public String id;
    public String name;
    public boolean active = true;
    public String companyId = "";
    public String parentName = "";
    public String parentId = "";

    public NamedItem() {
    }

    public NamedItem(String id, String name) {
        this.id = id;
        this.name = name;
    }


    /**
     * Assigns companyId exactly as given, so a null argument replaces the empty default.
     */
    public NamedItem(String id, String name, String companyId) {
        this.id = id;
        this.name = name;
        this.companyId = companyId;
    }

    @Override
    public String toString() {
        // A null name shows as an empty string.
        return name == null ? "" : name;
    }
}
