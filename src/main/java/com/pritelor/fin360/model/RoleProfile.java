/*
 * Serializable role record holding a name, flags and an insertion-ordered set of permission
 * strings; toString returns the name, so lists and combo boxes display it.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class RoleProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String name = "";
    public String description = "";
    public boolean active = true;
    public boolean systemRole = false;
    public Set<String> permissions = new LinkedHashSet<>();
    @Override public String toString() { return name; }
}
