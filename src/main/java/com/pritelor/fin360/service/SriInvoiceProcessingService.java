/*
 * Drives one electronic document through the SRI pipeline: ownership and configuration checks,
 * prevalidation, sequential assignment, access key and XML generation, validation, XAdES-BES
 * signing, submission to reception, and polling for authorization. Each stage stamps a status on
 * the invoice and calls appService.save() before moving on. A rerun therefore skips any artifact
 * already present (sequential, unsigned XML, signed XML) instead of regenerating it. Once
 * DocumentLifecycle reports the invoice as sent or awaiting authorization, calls only query
 * authorization with the same access key through checkAuthorization. Outcomes come back as a
 * Result, and the certificate password array is zeroed when the processing block finishes.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.einvoice.AccessKeyService;
import com.pritelor.fin360.einvoice.RidePdfRenderer;
import com.pritelor.fin360.einvoice.SriAuthorizedXml;
import com.pritelor.fin360.einvoice.SriCertificationClient;
import com.pritelor.fin360.einvoice.SriElectronicDocumentXmlGenerator;
import com.pritelor.fin360.einvoice.SriInvoiceValidator;
import com.pritelor.fin360.einvoice.XadesBesSigner;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SriInvoiceProcessingService {
    /**
     * Progressive outcome flags (number taken, received by SRI, authorized), plus a short status
     * code and a human-readable message.
     */
    public record Result(boolean sequentialAssigned, boolean received, boolean authorized,
                         String status, String message) {
        /**
         * Bean-style getters alongside the record accessors; checkAuthorization's callers read
         * isAuthorized through them.
         */
        public boolean isSequentialAssigned() { return sequentialAssigned; }
        public boolean isReceived() { return received; }
        public boolean isAuthorized() { return authorized; }
        public String getStatus() { return status; }
        public String getMessage() { return message; }
    }

    private final AppService appService;
    /**
     * One client per service instance, shared by the reception call in processInvoice and the
     * authorization queries in checkAuthorization.
     */
    private final SriCertificationClient certificationClient = new SriCertificationClient();

    public SriInvoiceProcessingService(AppService appService) {
        this.appService = appService;
    }

    /**
     * Returns rather than throws for anything raised inside the try block: such exceptions become
     * an ERROR Result and are appended to sriMessages. The caller's password array is overwritten
     * with '\0' in the finally block, so it cannot be reused afterwards.
     */
    public Result processInvoice(ElectronicInvoice invoice, Path certificatePath,
                                 char[] certificatePassword) {
        Company company = appService.getActiveCompany();
        if (invoice == null || company == null) {
            return new Result(false, false, false, "ERROR", "No existe empresa/documento activo.");
        }
        // Objects.equals tolerates null ids, so two null ids count as the same company.
        if (!Objects.equals(invoice.companyId, company.id)) {
            return new Result(false, false, false, "ERROR", "El comprobante pertenece a otra empresa.");
        }

        try {
            // An already authorized invoice short-circuits with every flag true and no network
            // call.
            if ("AUTORIZADO".equalsIgnoreCase(invoice.authorizationState)) {
                return new Result(true, true, true, "AUTORIZADO", "El comprobante ya está autorizado.");
            }
            boolean mustOnlyConsultSriAndMustNeverResend =
                    DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice);
            // Here only the authorization query runs; nothing is regenerated, signed or
            // resubmitted.
            if (mustOnlyConsultSriAndMustNeverResend) return checkAuthorization(invoice, company);
            // A sent invoice that is not awaiting authorization is refused, with flags rebuilt
            // from the stored sequential and receiptState.
            if (DocumentLifecycle.isInvoiceSent(invoice)) {
                return new Result(invoice.sequential > 0, "RECIBIDA".equalsIgnoreCase(invoice.receiptState), false,
                        invoice.status, "El comprobante está bloqueado para reenvío. Consulte autorización con la misma clave.");
            }

            appService.validateCreditNote(invoice);
            SriCompanyConfig sri = appService.getSriConfig(company.id);
            // The config object is filled with invoice-specific addresses and codes before the
            // validator and the XML generator read it.
            sri.matrixAddress = appService.getMatrixAddress(company);
            sri.establishment = invoice.establishment;
            sri.emissionPoint = invoice.emissionPoint;
            // Takes the first active establishment of this company whose code matches the invoice.
            // Inactive rows and rows of other companies are ignored, and no match throws, which
            // the outer catch turns into ERROR.
            Establishment establishment = appService.getAppData().establishments.stream()
                    .filter(item -> Objects.equals(item.companyId, company.id)
                            && Objects.equals(item.code, invoice.establishment) && item.active)
                    .findFirst().orElse(null);
            if (establishment == null) {
                throw new IllegalArgumentException("Establecimiento " + invoice.establishment + " no configurado/activo.");
            }
            EmissionPointConfig emissionPointConfig = appService.findEmissionPointConfig(
                    invoice.establishment, invoice.emissionPoint, invoice.sriDocumentCode());
            if (emissionPointConfig == null) {
                throw new IllegalArgumentException("Punto de emisión " + invoice.emissionPoint
                        + " no configurado para " + invoice.displayType() + ".");
            }
            // The SecurityException is also caught below and reported as an ERROR Result, not
            // propagated.
            if (!appService.isEmissionPointAllowed(emissionPointConfig)) {
                throw new SecurityException("El punto de emisión no está asignado a su usuario.");
            }
            sri.establishmentAddress = establishment.address;
            // The environment is fixed only while neither sequential nor key exists, so retries
            // keep the environment already baked into the access key.
            if (invoice.sequential <= 0 && blank(invoice.accessKey)) {
                // Solo un comprobante sin secuencial ni clave toma el ambiente actual.
                invoice.environment = appService.getSriEnvironment();
            }
            appService.applyProviderFieldToInvoice(invoice);

            // Nothing has been assigned yet, so a prevalidation failure returns all flags false.
            // It keeps the errors pipe-joined in sriMessages and newline-joined in the message.
            List<String> objectErrors = SriInvoiceValidator.validateObject(invoice, company, sri);
            if (!objectErrors.isEmpty()) {
                invoice.sriMessages = "PREVALIDACIÓN: " + String.join(" | ", objectErrors);
                appService.save();
                return new Result(false, false, false, "PREVALIDACION", String.join("\n", objectErrors));
            }

            // Monthly limits are checked before a number is consumed. Saving PREVALIDADO before
            // drawing the number, and SECUENCIAL_ASIGNADO right after, persists the number before
            // any later step can fail.
            if (invoice.sequential <= 0) {
                appService.checkMonthlyLimitsOn(invoice.sriDocumentCode(), invoice.total(), invoice.issueDate);
                appService.assignInvoiceIssuer(invoice);
                invoice.status = "PREVALIDADO";
                appService.save();
                invoice.sequential = appService.nextFiscalSequential(
                        invoice.establishment, invoice.emissionPoint, invoice.sriDocumentCode());
                invoice.status = "SECUENCIAL_ASIGNADO";
                appService.recordAudit(company.id, "COMPROBANTE_ELECTRONICO", invoice.id,
                        "ASIGNAR_SECUENCIAL", invoice.displayType() + " · " + invoice.documentNumber()
                                + " · " + invoice.environment);
                appService.save();
            }

            // Key and XML are produced together only when no unsigned XML exists, so an invoice
            // with XML keeps its original key. The key is built from the invoice, the issuer RUC
            // and the stored environment.
            if (blank(invoice.xmlUnsigned)) {
                invoice.accessKey = AccessKeyService.buildInvoiceAccessKey(
                        invoice, sri.issuerRuc, invoice.environment);
                invoice.xmlUnsigned = SriElectronicDocumentXmlGenerator.generate(invoice, company, sri);
                invoice.status = "XML_GENERADO";
                appService.getDocumentStorage().invoiceStageXmlPath(
                        invoice, company, DocumentStorageService.Stage.GENERADO, invoice.xmlUnsigned);
                appService.save();
            }

            // The path is relative to the working directory. If the schema file is absent,
            // validation receives null and the status becomes VALIDADO_ESTRUCTURA instead of
            // VALIDADO_XSD.
            Path xsd = Paths.get("config", "sri", "xsd", SriElectronicDocumentXmlGenerator.schemaFileName(invoice));
            List<String> xmlErrors = SriInvoiceValidator.validateXml(
                    invoice, company, sri, invoice.xmlUnsigned,
                    Files.isRegularFile(xsd) ? xsd : null);
            if (!xmlErrors.isEmpty()) {
                invoice.sriMessages = "VALIDACIÓN: " + String.join(" | ", xmlErrors);
                appService.save();
                // The sequential flag is true here because the number was already taken at this
                // point.
                return new Result(true, false, false, "VALIDACION", String.join("\n", xmlErrors));
            }
            invoice.status = Files.isRegularFile(xsd) ? "VALIDADO_XSD" : "VALIDADO_ESTRUCTURA";
            appService.save();

            // Signing happens only when no signed XML exists. A missing certificate file or an
            // empty password returns FIRMA_PENDIENTE without throwing, and the status stays at the
            // validated value.
            if (blank(invoice.xmlSigned)) {
                if (certificatePath == null || !Files.isRegularFile(certificatePath)) {
                    return new Result(true, false, false, "FIRMA_PENDIENTE",
                            "No se encuentra el certificado P12/PFX configurado.");
                }
                if (certificatePassword == null || certificatePassword.length == 0) {
                    return new Result(true, false, false, "FIRMA_PENDIENTE", "No existe clave del certificado.");
                }
                invoice.xmlSigned = XadesBesSigner.sign(invoice.xmlUnsigned, certificatePath, certificatePassword);
                // The fresh signature is verified before it is stored to disk and saved; failure
                // throws into the outer catch.
                if (!XadesBesSigner.verify(invoice.xmlSigned)) {
                    throw new IllegalStateException("La firma generada no supera la verificación local.");
                }
                invoice.status = "FIRMADO";
                appService.getDocumentStorage().invoiceStageXmlPath(
                        invoice, company, DocumentStorageService.Stage.FIRMADO, invoice.xmlSigned);
                appService.save();
            }

            // A partir de este punto no se reemplaza el XML ni la clave.
            if (!XadesBesSigner.verify(invoice.xmlSigned)) {
                throw new IllegalStateException("Firma XML inválida localmente.");
            }
            // ENVIADO and sentAt are persisted before the network call, so the record shows the
            // submission attempt even if the call never returns.
            appService.getDocumentStorage().invoiceStageXmlPath(
                    invoice, company, DocumentStorageService.Stage.ENVIADO, invoice.xmlSigned);
            invoice.status = "ENVIADO";
            invoice.sentAt = LocalDateTime.now();
            appService.save();

            SriCertificationClient.SriResponse reception;
            // Any exception from reception (network or SOAP) is treated as an uncertain send. It
            // is audited and saved as ENVIO_INCIERTO and not retried here.
            try {
                reception = certificationClient.validate(invoice.xmlSigned, invoice.environment);
            } catch (Exception networkOrSoapError) {
                invoice.status = "ENVIO_INCIERTO";
                invoice.sriMessages = networkOrSoapError.getMessage();
                appService.recordAudit(invoice.companyId, "COMPROBANTE_ELECTRONICO", invoice.id,
                        "ENVIO_INCIERTO", networkOrSoapError.getMessage());
                appService.save();
                return new Result(true, false, false, "ENVIO_INCIERTO",
                        "No existe confirmación clara del envío. No se reenviará automáticamente; "
                                + "consulte autorización con la misma clave.\n" + networkOrSoapError.getMessage());
            }
            // The raw reception status, XML and messages are stored, and the lifecycle status is
            // mapped from the reception status.
            invoice.receiptState = reception.getStatus();
            invoice.receiptXml = reception.getXml();
            invoice.sriMessages = reception.getMessages();
            invoice.status = DocumentLifecycle.toReceiptState(reception.getStatus());
            appService.getDocumentStorage().invoiceStageNamedXmlPath(
                    invoice, company, DocumentStorageService.Stage.RECIBIDO,
                    "recepcion_response.xml", reception.getXml());
            appService.recordAudit(invoice.companyId, "COMPROBANTE_ELECTRONICO", invoice.id,
                    "SRI_RECEPCION_" + invoice.environment,
                    reception.getStatus() + " · " + reception.getMessages());
            appService.save();

            // Any reception status other than RECIBIDA (case-insensitive) ends the flow here
            // without polling authorization.
            if (!"RECIBIDA".equalsIgnoreCase(reception.getStatus())) {
                // Ante un secuencial ya registrado se consulta primero la misma clave. Si no
                // consta autorizada, se ajusta el próximo secuencial local y este comprobante
                // se conserva.
                String normalizedSriMessage = orEmpty(reception.getMessages()).toUpperCase(Locale.ROOT);
                // Matching runs on the upper-cased messages, so "Identificador: 45" and
                // "IDENTIFICADOR: 45" both hit. The same key is queried first; only if it is not
                // authorized is the local counter synced and the conflict recorded.
                if (normalizedSriMessage.contains("IDENTIFICADOR: 45")
                        || normalizedSriMessage.contains("ERROR SECUENCIAL REGISTRADO")) {
                    Result existingAuthorization = checkAuthorization(invoice, company);
                    if (existingAuthorization.isAuthorized()) return existingAuthorization;
                    int localProvisionalNext = appService.syncSequentialWithSri(invoice);
                    invoice.status = "SECUENCIAL_CONFLICTO";
                    invoice.sriMessages = reception.getMessages()
                            + " | Próximo secuencial local sugerido: "
                            + String.format(Locale.ROOT, "%09d", localProvisionalNext);
                    appService.save();
                    return new Result(true, false, false, "SECUENCIAL_CONFLICTO",
                            "El SRI informa que el secuencial " + invoice.documentNumber()
                                    + " ya está registrado. Se consultó la misma clave y no consta autorizado. "
                                    + "El sistema ajustó el próximo secuencial local a "
                                    + String.format(Locale.ROOT, "%09d", localProvisionalNext)
                                    + ". Este comprobante se conserva para trazabilidad; genere uno nuevo con el siguiente secuencial.");
                }
                // Other rejections return the mapped status with the raw SRI status and messages.
                return new Result(true, false, false, invoice.status,
                        "SRI: " + reception.getStatus() + "\n" + reception.getMessages());
            }

            // Four authorization queries with sleeps of 1.2, 2.2 and 3.5 seconds between them and
            // none after the last, so at most 6.9 seconds of waiting. An interrupt restores the
            // flag and stops polling early.
            long[] waits = {1_200L, 2_200L, 3_500L};
            for (int attempt = 0; attempt < 1 + waits.length; attempt++) {
                Result authorization = checkAuthorization(invoice, company);
                if (authorization.isAuthorized()) return authorization;
                if (attempt < waits.length) {
                    try {
                        Thread.sleep(waits[attempt]);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // Reaching here means reception was RECIBIDA but no query returned AUTORIZADO.
            invoice.status = "PENDIENTE_AUTORIZACION";
            appService.save();
            return new Result(true, true, false, "PENDIENTE_AUTORIZACION",
                    "Comprobante recibido por SRI; autorización todavía pendiente. "
                            + "El sistema conservará la misma clave y secuencial.");
        } catch (Exception e) {
            // Appends with " | " when earlier messages exist. The flags reflect what was persisted
            // before the failure.
            invoice.sriMessages = (blank(invoice.sriMessages) ? "" : invoice.sriMessages + " | ") + e.getMessage();
            appService.save();
            return new Result(invoice.sequential > 0, "RECIBIDA".equalsIgnoreCase(invoice.receiptState),
                    false, "ERROR", e.getMessage());
        } finally {
            // Runs after every path inside the try, including successful signing and early
            // returns.
            if (certificatePassword != null) {
                // Borra la clave del certificado de memoria.
                java.util.Arrays.fill(certificatePassword, '\0');
            }
        }
    }

    /**
     * Requires an access key, otherwise it returns SIN_CLAVE without a network call. It stores
     * every authorization field, appends messages with a space, and maps the status with the
     * receipt flag. It writes the response XML and audits before branching.
     */
    private Result checkAuthorization(ElectronicInvoice invoice, Company company) {
        if (blank(invoice.accessKey)) {
            return new Result(invoice.sequential > 0, "RECIBIDA".equalsIgnoreCase(invoice.receiptState),
                    false, "SIN_CLAVE", "No existe clave de acceso para consultar.");
        }
        try {
            SriCertificationClient.SriResponse authorization =
                    certificationClient.authorize(invoice.accessKey, invoice.environment);
            invoice.authorizationState = authorization.getStatus();
            invoice.authorizationXml = authorization.getXml();
            invoice.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(authorization.getXml());
            invoice.authorizationNumber = SriAuthorizedXml.authorizationNumber(authorization.getXml());
            invoice.authorizationDate = parseAuthorizationDate(authorization.getXml());
            invoice.sriMessages = (orEmpty(invoice.sriMessages) + " "
                    + orEmpty(authorization.getMessages())).trim();
            invoice.status = DocumentLifecycle.toAuthorizationState(
                    authorization.getStatus(), "RECIBIDA".equalsIgnoreCase(invoice.receiptState));
            appService.getDocumentStorage().invoiceStageNamedXmlPath(
                    invoice, company, DocumentStorageService.Stage.AUTORIZADO,
                    "autorizacion_response.xml", authorization.getXml());
            appService.recordAudit(invoice.companyId, "COMPROBANTE_ELECTRONICO", invoice.id,
                    "SRI_AUTORIZACION_" + invoice.environment,
                    invoice.displayType() + " · " + authorization.getStatus());
            // On AUTORIZADO, a failure in restoreInvoice or in RIDE rendering is swallowed.
            // integrateInvoiceIntoReceivables is not wrapped locally, so its exceptions reach the
            // catch below.
            if ("AUTORIZADO".equalsIgnoreCase(authorization.getStatus())) {
                try {
                    new DocumentRecoveryService(appService).restoreInvoice(invoice, false);
                } catch (Exception ignored) {
                    // Un fallo al restaurar no revierte la autorización.
                }
                appService.integrateInvoiceIntoReceivables(invoice);
                try {
                    RideTemplate activeRide = appService.defaultRideTemplateFor(invoice);
                    var outputPath = appService.getDocumentStorage().ridePath(invoice, company);
                    // The establishment for the RIDE is resolved through the emission point
                    // config's establishmentId rather than the invoice's establishment code.
                    RidePdfRenderer.renderRide(invoice, company, appService.getSriConfig(company.id),
                            appService.findEstablishment(appService.findEmissionPointConfig(
                                    invoice.establishment, invoice.emissionPoint, invoice.sriDocumentCode()).establishmentId),
                            activeRide, outputPath);
                    if (activeRide != null) appService.recordRideIssue(invoice, activeRide);
                } catch (Exception ignored) {}
            } else {
                // appService.save() is called in this method only on the non-authorized branch.
                appService.save();
            }
            // The first two flags are set to true whenever a response arrives, regardless of the
            // stored receiptState.
            return new Result(true, true, "AUTORIZADO".equalsIgnoreCase(authorization.getStatus()),
                    invoice.status, authorization.getStatus() + " · " + authorization.getMessages());
        } catch (Exception e) {
            // Any failure is reported as PENDIENTE_AUTORIZACION, which processInvoice's poll loop
            // treats as not yet authorized and retries.
            return new Result(true, "RECIBIDA".equalsIgnoreCase(invoice.receiptState), false,
                    "PENDIENTE_AUTORIZACION", e.getMessage());
        }
    }

    /**
     * Returns the trimmed text of the first fechaAutorizacion element, with or without a namespace
     * prefix or attributes. For example "<ns:fechaAutorizacion> X </ns:fechaAutorizacion>" yields
     * "X". Null input or no match yields "".
     */
    private static String parseAuthorizationDate(String xml) {
        if (xml == null) return "";
        Matcher matcher = Pattern.compile("<(?:\\w+:)?fechaAutorizacion[^>]*>([^<]+)</")
                .matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Whitespace-only strings count as blank, just like null.
     */
    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static String orEmpty(String value) { return value == null ? "" : value; }
}
