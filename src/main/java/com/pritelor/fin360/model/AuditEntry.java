/*
 * One audit record of which user did which action on which entity of a company. The username is
 * stored next to userId, and when defaults to the moment the object is created.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class AuditEntry implements Serializable {
    private static final long serialVersionUID = 2L;

    public String id = "";
    public String companyId = "";
    public String userId = "";
    public String username = "";
    public LocalDateTime when = LocalDateTime.now();
    public String entityType = "";
    public String entityId = "";
    public String action = "";
    public String detail = "";

}
