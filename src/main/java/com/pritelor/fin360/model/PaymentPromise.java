/*
 * Serializable promise to pay an amount on promiseDate against one document of a company, starting
 * as PENDIENTE with a responsible person and a note; promiseDate stays null until it is set.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;

public class PaymentPromise implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String documentId = "";
    public LocalDate promiseDate;
    public double amount;
    public Enums.PromiseStatus status = Enums.PromiseStatus.PENDIENTE;
    public String responsible = "";
    public String note = "";
}
