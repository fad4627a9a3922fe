/*
 * Serializable cash session for one user at an emission point, recording opening, counted and
 * expected cash and a difference field, with the open time taken at construction.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class PosCashSession implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String emissionPointId = "";
    public String username = "";
    public LocalDateTime openedAt = LocalDateTime.now();
    public LocalDateTime closedAt = null;
    public double openingCash = 0;
    public double countedCash = 0;
    public double expectedCash = 0;
    public double difference = 0;
    public String status = "ABIERTA";
    public String note = "";

    /**
     * The session is open only while status is ABIERTA ignoring case and closedAt is still null,
     * so changing either one alone makes it closed.
     */
    public boolean open() {
        return "ABIERTA".equalsIgnoreCase(status) && closedAt == null;
    }
}
