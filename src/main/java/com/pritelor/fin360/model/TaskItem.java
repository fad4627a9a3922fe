/*
 * Serializable task record tied to a company, with status and priority enums and an optional link
 * to another record through relatedType and relatedId.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class TaskItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String companyId = "";
    public String title = "";
    public String description = "";
    public Enums.TaskStatus status = Enums.TaskStatus.PENDIENTE;
    public Enums.TaskPriority priority = Enums.TaskPriority.NORMAL;
    public LocalDate dueDate;
    /**
     * Set when the object is built; dueDate and closedAt start as null.
     */
    public LocalDateTime createdAt = LocalDateTime.now();
    public LocalDateTime closedAt;
    public String assignee = "";
    public String relatedType = "";
    public String relatedId = "";
    public String note = "";
}
