/*
 * Per-company settings for sending documents by email and WhatsApp. They cover message templates
 * with brace placeholders such as {CLIENTE}, {TOTAL} and {CLAVE}, attachment flags, output modes,
 * SMTP connection data and a privacy switch.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class CommunicationConfig implements Serializable {
    private static final long serialVersionUID = 2L;

    public String companyId = "";
    public String defaultChannel = "AMBOS";
    public String emailSubject = "Comprobante {DOCUMENTO} - {EMPRESA}";
    public String emailBody = "Estimado/a {CLIENTE}, adjuntamos su comprobante {DOCUMENTO} por {TOTAL}. Clave de acceso: {CLAVE}.";
    public String whatsappBody = "Hola {CLIENTE}. Su comprobante {DOCUMENTO} por {TOTAL} ha sido generado. Clave de acceso: {CLAVE}.";
    public boolean includeRide = true;
    public boolean includeXml = true;
    public String emailOutput = "CLIENTE_LOCAL";
    public String smtpHost = "";
    /**
     * 587 is the usual SMTP submission port, and smtpTls defaults to true with it.
     */
    public int smtpPort = 587;
    public String smtpUser = "";
    public String smtpPasswordProtected = "";
    public boolean smtpTls = true;
    public String whatsappOutput = "WHATSAPP_WEB";
    public boolean respectPrivacyPreferences = true;

}
