/*
 * Fills message templates from an invoice and its company, then opens a prepared email or WhatsApp
 * message in an external program for the user to finish. Email goes to Thunderbird when the
 * workstation settings choose it. Otherwise, on Windows it goes to Outlook through a temporary
 * PowerShell script, and it falls back to the system mailto handler when that fails or on other
 * systems. WhatsApp goes to the desktop app through a whatsapp: URI or to WhatsApp Web in the
 * browser, after the phone is normalized to an international digit string. All members are static
 * and keep no state between calls.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.persistence.WorkstationSettings;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * Envío operativo de plantillas de correo y WhatsApp para documentos electrónicos.
 */
public final class CommunicationService {
    private CommunicationService() { }

    /**
     * Each placeholder is replaced literally at every occurrence, and a null template gives an
     * empty string. {TOTAL} uses US number format with two decimals, so a total of 12.5 becomes
     * $12.50. {FECHA} is String.valueOf of the issue date.
     */
    public static String fillTemplate(String template, ElectronicInvoice invoice, Company company) {
        String text = template == null ? "" : template;
        return text.replace("{CLIENTE}", orEmpty(invoice.customerName))
                .replace("{DOCUMENTO}", invoice.displayType() + " " + invoice.documentNumber())
                .replace("{TOTAL}", String.format(Locale.US, "$%.2f", invoice.total()))
                .replace("{CLAVE}", orEmpty(invoice.accessKey))
                .replace("{EMPRESA}", orEmpty(company.name))
                .replace("{FECHA}", String.valueOf(invoice.issueDate));
    }

    /**
     * Passes no workstation settings, which selects the default client path further down.
     */
    public static void sendEmail(ElectronicInvoice invoice, Company company, CommunicationConfig config, Path pdfPath) throws Exception {
        sendEmail(invoice, company, config, pdfPath, null);
    }

    /**
     * pdfPath is read as a folder: listAttachments takes at most two PDF or XML files from it, and
     * a path that is not a directory gives no attachments.
     */
    public static void sendEmail(ElectronicInvoice invoice, Company company, CommunicationConfig config, Path pdfPath, WorkstationSettings settings) throws Exception {
        sendEmail(invoice, company, config, listAttachments(pdfPath), settings);
    }

    public static void sendEmail(ElectronicInvoice invoice, Company company, CommunicationConfig config, List<Path> attachments, WorkstationSettings settings) throws Exception {
        String to = orEmpty(invoice.customerEmail);
        // A missing address is rejected before any template is filled or program launched.
        if (to.isBlank()) throw new IllegalArgumentException("El cliente no tiene correo configurado.");
        String subject = fillTemplate(config.emailSubject, invoice, company);
        String body = fillTemplate(config.emailBody, invoice, company);

        // Without settings the client is DEFAULT, and any value other than THUNDERBIRD
        // (case-insensitive) takes the Outlook or mailto path.
        String client = settings == null ? "DEFAULT" : settings.getEmailClient();
        if ("THUNDERBIRD".equalsIgnoreCase(client)) {
            String executable = settings.getThunderbirdPath();
            // The executable must exist as a regular file, so the user is pointed to the setting
            // instead of meeting a failure at process start.
            if (executable == null || executable.isBlank() || !Files.isRegularFile(Paths.get(executable))) {
                throw new IllegalArgumentException("Configure Thunderbird en Administración del propietario > Comunicaciones.");
            }
            // Attachments become file URIs joined by commas, the form of Thunderbird's compose
            // attachment field.
            String attach = attachments.stream().map(p -> p.toUri().toString()).reduce((a, b) -> a + "," + b).orElse("");
            // Each value sits inside single quotes, so safe() turns quotes and carriage returns
            // into spaces and newlines into literal \n to keep the whole argument intact.
            String composition = "to='" + safe(to) + "',subject='" + safe(subject) + "',body='" + safe(body) + "'"
                    + (attach.isBlank() ? "" : ",attachment='" + safe(attach) + "'");
            // The process is started and not awaited; the compose window stays with the user.
            new ProcessBuilder(executable, "-compose", composition).start();
            return;
        }

        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // Outlook is tried first on Windows; a false result from any script error or timeout falls
        // through to mailto.
        if (windows && sendViaOutlook(to, subject, body, attachments)) return;

        // The mailto URI carries no attachments. Subject and body are percent-encoded, and the
        // address is inserted with its whitespace removed.
        Desktop.getDesktop().mail(new URI("mailto:" + to.replaceAll("\\s+", "") + "?subject=" + urlEncode(subject) + "&body=" + urlEncode(body)));
    }

    /**
     * Passes no settings, which means desktop mode.
     */
    public static void sendWhatsApp(ElectronicInvoice invoice, Company company, CommunicationConfig config) throws Exception {
        sendWhatsApp(invoice, company, config, (WorkstationSettings) null);
    }

    public static void sendWhatsApp(ElectronicInvoice invoice, Company company, CommunicationConfig config, WorkstationSettings settings) throws Exception {
        String raw = orEmpty(invoice.customerPhone);
        if (raw.isBlank()) throw new IllegalArgumentException("El cliente no tiene WhatsApp configurado.");
        // Example: "099 123 4567" becomes 0991234567, then 593991234567 once the leading zero is
        // replaced by the country code.
        String phone = normalizePhone(raw, "593");
        // The check runs on the normalized form, so the example above passes with 12 digits.
        if (phone.length() < 10 || phone.length() > 15) throw new IllegalArgumentException("Número WhatsApp no válido: " + phone);

        String message = fillTemplate(config.whatsappBody, invoice, company);
        // Encoded once and reused by both the desktop and web URIs; the unencoded message is kept
        // for the clipboard fallback.
        String encoded = urlEncode(message);
        String mode = settings == null ? "DESKTOP" : settings.getWhatsappMode();
        if ("ASK".equalsIgnoreCase(mode)) {
            Object[] options = {"WhatsApp Desktop", "WhatsApp Web", "Cancelar"};
            int answer = JOptionPane.showOptionDialog(null,
                    "Enviar mensaje al " + phone,
                    "PRITELOR - WhatsApp", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
            // Closing the dialog returns -1 and counts as cancel, like the third button; both
            // return without error.
            if (answer < 0 || answer == 2) return;
            mode = answer == 1 ? "WEB" : "DESKTOP";
        }
        if ("WEB".equalsIgnoreCase(mode)) {
            openWhatsAppWeb(phone, encoded);
            return;
        }
        // Any mode other than WEB, including unknown values, tries the desktop app first.
        try {
            openWhatsAppDesktop(phone, encoded);
        } catch (Exception desktopError) {
            try {
                // The text is copied before the question, so it is at hand whichever way the user
                // answers.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(message), null);
            } catch (Exception ignored) {
                // Un fallo al copiar al portapapeles no detiene el envío.
            }
            int answer = JOptionPane.showConfirmDialog(null,
                    "No se pudo abrir WhatsApp Desktop.\n\n" +
                            "¿Desea abrir WhatsApp Web?\n\n" +
                            "El mensaje también fue copiado al portapapeles.",
                    "PRITELOR - WhatsApp",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Declining is reported as a failure that carries the desktop error as its cause.
            if (answer != JOptionPane.YES_OPTION) {
                throw new IllegalStateException("No se pudo abrir WhatsApp Desktop.", desktopError);
            }
            openWhatsAppWeb(phone, encoded);
        }
    }

    /**
     * Keeps only digits and strips any leading 00 pairs. A number already starting with the
     * country code is returned unchanged, and a leading zero followed by more digits is replaced
     * by the code. For 593, a bare nine-digit number gets the code prepended, and anything else is
     * returned as is. A null or blank code falls back to 593. Example: "00593 99 123 4567" loses
     * 00 and is returned as 593991234567.
     */
    private static String normalizePhone(String raw, String countryCode) {
        String cc = countryCode == null ? "593" : countryCode.replaceAll("\\D", "");
        if (cc.isBlank()) cc = "593";
        String digits = raw == null ? "" : raw.replaceAll("\\D", "");
        while (digits.startsWith("00")) digits = digits.substring(2);
        if (digits.startsWith(cc)) return digits;
        if (digits.startsWith("0") && digits.length() > 1) return cc + digits.substring(1);
        if ("593".equals(cc) && digits.length() == 9) return cc + digits;
        return digits;
    }

    /**
     * On Windows, rundll32 with url.dll FileProtocolHandler passes the URI to whatever handles the
     * whatsapp scheme; elsewhere the Desktop browse action is used. Only a failure to start or
     * browse raises an exception, which sendWhatsApp turns into the web offer.
     */
    private static void openWhatsAppDesktop(String phone, String encodedText) throws Exception {
        URI uri = URI.create("whatsapp://send?phone=" + phone + "&text=" + encodedText);
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        if (windows) {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            return;
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        throw new IllegalStateException("Este equipo no permite abrir WhatsApp Desktop.");
    }

    /**
     * Unlike the desktop path, an exception here reaches the caller of sendWhatsApp directly.
     */
    private static void openWhatsAppWeb(String phone, String encodedText) throws Exception {
        URI uri = URI.create("https://web.whatsapp.com/send?phone=" + phone + "&text=" + encodedText);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        throw new IllegalStateException("Este equipo no permite abrir enlaces externos.");
    }

    /**
     * CUSTOM returns the custom path when it is an existing file. CHROME, EDGE and FIREFOX build
     * install paths under Program Files, Program Files (x86) and, for Chrome, the local app data
     * folder, and return the first one that exists. Modes are compared case-sensitively, and an
     * unknown mode, a CUSTOM path that does not exist, or no match gives null.
     */
    private static String findBrowserExecutable(String browserMode, String customPath) {
        if ("CUSTOM".equals(browserMode) && customPath != null && !customPath.isBlank()) {
            if (Files.isRegularFile(Paths.get(customPath))) return customPath;
        }
        List<String> candidates = new ArrayList<>();
        String pf = System.getenv("ProgramFiles");
        String pf86 = System.getenv("ProgramFiles(x86)");
        String appData = System.getenv("LOCALAPPDATA");
        if ("CHROME".equals(browserMode)) {
            addCandidatePath(candidates, pf, "Google/Chrome/Application/chrome.exe");
            addCandidatePath(candidates, pf86, "Google/Chrome/Application/chrome.exe");
            addCandidatePath(candidates, appData, "Google/Chrome/Application/chrome.exe");
        }
        if ("EDGE".equals(browserMode)) {
            addCandidatePath(candidates, pf, "Microsoft/Edge/Application/msedge.exe");
            addCandidatePath(candidates, pf86, "Microsoft/Edge/Application/msedge.exe");
        }
        if ("FIREFOX".equals(browserMode)) {
            addCandidatePath(candidates, pf, "Mozilla Firefox/firefox.exe");
            addCandidatePath(candidates, pf86, "Mozilla Firefox/firefox.exe");
        }
        for (String candidate : candidates) {
            try {
                if (Files.isRegularFile(Paths.get(candidate))) return candidate;
            } catch (Exception ignored) {
                // Ruta inválida; se continúa con la siguiente alternativa.
            }
        }
        return null;
    }

    private static void addCandidatePath(List<String> candidates, String base, String relative) {
        if (base == null || base.isBlank()) return;
        // Splitting on / lets Paths.get join the parts with the platform separator.
        candidates.add(Paths.get(base, relative.split("/"))
                .toString());
    }


    /**
     * Sorting by path keeps the choice of two files stable between calls. An error while listing
     * leaves whatever was already added.
     */
    private static List<Path> listAttachments(Path folder) {
        ArrayList<Path> result = new ArrayList<>();
        try {
            if (folder == null || !Files.isDirectory(folder)) return result;
            try (var stream = Files.list(folder)) {
                stream.filter(Files::isRegularFile)
                        .filter(p -> {
                            String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.endsWith(".pdf") || name.endsWith(".xml");
                        })
                        .sorted()
                        .limit(2)
                        .forEach(result::add);
            }
        } catch (Exception ignored) {
            // La ausencia de adjuntos no debe impedir preparar el mensaje.
        }
        return result;
    }

    /**
     * Writes a PowerShell script that creates an Outlook mail item through COM, fills recipient,
     * subject, body and attachments, and displays it without sending. It then runs the script.
     * Success means exit code 0 within eight seconds; any exception, such as Outlook being absent,
     * gives false so the caller falls back to mailto.
     */
    private static boolean sendViaOutlook(String to, String subject, String body, List<Path> attachments) {
        Path script = null;
        try {
            script = Files.createTempFile("pritelor-mail-", ".ps1");
            StringBuilder ps = new StringBuilder();
            // Stop makes any COM error end the script with a nonzero exit code, which becomes
            // false below.
            ps.append("$ErrorActionPreference='Stop'\n");
            ps.append("$outlook=New-Object -ComObject Outlook.Application\n");
            ps.append("$mail=$outlook.CreateItem(0)\n");
            ps.append("$mail.To='").append(escapePowerShell(to)).append("'\n");
            ps.append("$mail.Subject='").append(escapePowerShell(subject)).append("'\n");
            // Each newline closes the quoted literal and concatenates [Environment]::NewLine,
            // keeping the assignment on one script line. Carriage returns are already stripped, so
            // a CRLF line break yields one newline.
            ps.append("$mail.Body='").append(escapePowerShell(body).replace("\n", "' + [Environment]::NewLine + '")).append("'\n");
            for (Path attachment : attachments) {
                ps.append("$null=$mail.Attachments.Add('")
                        .append(escapePowerShell(attachment.toAbsolutePath().toString()))
                        .append("')\n");
            }
            ps.append("$mail.Display()\n");
            Files.writeString(script, ps.toString(), StandardCharsets.UTF_8);
            // Bypass lets the unsigned temporary script run under any execution policy, and
            // NoProfile skips user profile scripts.
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.toString()).start();
            // A script still running after eight seconds counts as failure.
            return p.waitFor(8, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            // The temporary script is removed on every outcome, and a failed delete is ignored.
            if (script != null) {
                try { Files.deleteIfExists(script); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Doubling a quote is PowerShell's escape inside single-quoted strings.
     */
    private static String escapePowerShell(String value) {
        return orEmpty(value).replace("'", "''").replace("\r", "");
    }

    private static String safe(String value) { return orEmpty(value).replace("'", " ").replace("\r", " ").replace("\n", "\\n"); }
    /**
     * URLEncoder uses form encoding, where a space becomes +. Replacing + with %20 keeps spaces in
     * mailto and WhatsApp queries, and a literal plus was already encoded as %2B, so it is
     * untouched.
     */
    private static String urlEncode(String value) { return URLEncoder.encode(orEmpty(value), StandardCharsets.UTF_8).replace("+", "%20"); }
    private static String orEmpty(String value) { return value == null ? "" : value; }

}
