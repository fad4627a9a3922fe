/*
 * Checks a signed license text and turns it into an Admin360License. parseLicense expects a header
 * line followed by payload= and signature= lines, decodes both from Base64 and verifies the
 * Ed25519 signature over the decoded payload bytes before reading anything from them. It then
 * reads attributes from the payload, which may be JSON-like or key=value lines, and applies
 * product, state, installation, expiry, quota and operation rules. The first failing rule throws
 * IllegalArgumentException with a user-facing Spanish message; problems with the key or the
 * signature engine throw IllegalStateException instead.
 */
package com.pritelor.fin360.multitenant;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verificador del formato oficial de licencias firmadas por PRITELOR Admin 360.
 *
 * <p>El cliente solo contiene la clave p\u00fablica Ed25519 del emisor; la clave privada
 * no forma parte de FACTIVA 360.</p>
 */
public final class Admin360LicenseVerifier {

    /**
     * Must equal the first line of the text after trimming; the comparison is case-sensitive.
     */
    public static final String FORMAT_HEADER = "PRITELOR-LICENSE-V1";
    /**
     * The signed product attribute must match this value, ignoring case.
     */
    public static final String PRODUCT_CODE = "PRITELOR_CONTROL_FINANCIERO_360";

    /**
     * Clave p\u00fablica Ed25519 oficial utilizada por PRITELOR Admin 360.
     * La clave privada correspondiente no forma parte de esta aplicaci\u00f3n.
     */
    private static final String PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEAApxMx/PLXv8SSUeilgG9X6eYxlX4Gbe3q5pS92cDgHo=";

    /**
     * Identificador de integridad en hexadecimal expuesto por getIntegrityHash().
     */
    public static final String INTEGRITY_HASH =
            "65ace8d74e5c410c27ac49e4f4775efe86c36fa17d17fa8476c51ed1207b6f89";

    /**
     * Override consulted before the embedded constant; volatile, so a key set through setPublicKey
     * is visible to threads that verify afterwards.
     */
    private static volatile PublicKey publicKey;

    private Admin360LicenseVerifier() {}

    /**
     * Package-private hooks; after clearPublicKey, verification decodes the embedded constant
     * again on every call.
     */
    static void setPublicKey(PublicKey key) { publicKey = key; }
    static void clearPublicKey() { publicKey = null; }

    /**
     * Looks only at the embedded constant being non-blank; it does not consult the override or
     * parse the key.
     */
    public static boolean isPublicKeyConfigured() {
        return !PUBLIC_KEY_BASE64.isBlank();
    }

    public static String getIntegrityHash() {
        return INTEGRITY_HASH;
    }

    /**
     * A null or blank installationId skips the installation match, and a null today falls back to
     * LocalDate.now().
     */
    public static Admin360License parseLicense(String licenseText, String installationId, LocalDate today) {
        if (licenseText == null || licenseText.isBlank()) {
            throw new IllegalArgumentException("El archivo de licencia est\u00e1 vac\u00edo.");
        }
        // Removing carriage returns makes Windows line endings split the same way, and trim drops
        // leading blank lines, so the header must be the first non-blank line.
        String normalized = licenseText.replace("\r", "").trim();
        String[] lines = normalized.split("\n");
        if (lines.length < 3 || !FORMAT_HEADER.equals(lines[0].trim())) {
            throw new IllegalArgumentException("Formato de licencia no reconocido. Seleccione un archivo .scglic emitido por PRITELOR Admin 360.");
        }
        String payloadBase64 = "";
        String signatureBase64 = "";
        // Lines without '=' or starting with '=' are skipped, keys ignore case, and a repeated key
        // keeps its last value; only the first '=' splits, so Base64 padding survives, e.g.
        // "payload=YWJj==" gives key payload and value "YWJj==".
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            int separator = line.indexOf('=');
            if (separator < 1) continue;
            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            if ("payload".equals(key)) payloadBase64 = value;
            else if ("signature".equals(key)) signatureBase64 = value;
        }
        if (payloadBase64.isBlank()) {
            throw new IllegalArgumentException("La licencia no contiene payload firmado.");
        }
        if (signatureBase64.isBlank()) {
            throw new IllegalArgumentException("La licencia no contiene firma digital.");
        }
        byte[] payloadBytes = decodeBase64(payloadBase64, "payload");
        byte[] signatureBytes = decodeBase64(signatureBase64, "firma");
        // The signature is checked on the decoded bytes before any attribute is parsed, so no
        // unsigned content influences the result.
        verifySignature(payloadBytes, signatureBytes);

        // Trimming matters because parseAttributes picks the format from the first character.
        String canonicalPayload = new String(payloadBytes, StandardCharsets.UTF_8).trim();
        Map<String, String> attributes = parseAttributes(canonicalPayload);

        // Keys are tried in the given order, each matched ignoring case.
        String product = getRequiredAttribute(attributes, "product", "product_code", "PRODUCT");
        if (!PRODUCT_CODE.equalsIgnoreCase(product)) {
            throw new IllegalArgumentException("La licencia corresponde a otro producto: " + product + ".");
        }
        // A missing state is treated as ACTIVA; only ACTIVA or ACTIVE, in any case, pass.
        String state = getAttribute(attributes, "license_state", "status", "state");
        if (state.isBlank()) state = "ACTIVA";
        if (!("ACTIVA".equalsIgnoreCase(state) || "ACTIVE".equalsIgnoreCase(state))) {
            throw new IllegalArgumentException("La licencia no est\u00e1 activa. Estado: " + state + ".");
        }

        // The signed installation id is required even when the caller passes no id to compare
        // against.
        String authorizedInstallation = getAttribute(attributes, "device_id", "installation_id", "installationId");
        if (authorizedInstallation.isBlank()) {
            throw new IllegalArgumentException("La licencia no contiene identificador de instalaci\u00f3n firmado.");
        }
        if (installationId != null && !installationId.isBlank()
                && !installationId.equalsIgnoreCase(authorizedInstallation)) {
            throw new IllegalArgumentException("La licencia fue emitida para otra instalaci\u00f3n.\n\n"
                    + "Esta instalaci\u00f3n: " + installationId + "\n"
                    + "Licencia: " + authorizedInstallation);
        }

        // Both dates are optional and only the end date is enforced; a reference date equal to the
        // end date still passes, and a start date in the future is not rejected here.
        LocalDate periodStart = getDateAttribute(attributes, "period_start", "valid_from", "start_date", "starts_on");
        LocalDate periodEnd = getDateAttribute(attributes, "period_end", "valid_until", "end_date", "expires_on", "expiration_date");
        LocalDate referenceDate = today == null ? LocalDate.now() : today;
        if (periodEnd != null && referenceDate.isAfter(periodEnd)) {
            throw new IllegalArgumentException("La licencia venci\u00f3 el " + periodEnd + ".");
        }

        // Negative numbers are clamped to 0 by getIntAttribute, so a required value of -5 fails
        // with the "mayor que cero" message; max_devices and revision become 1 when absent or
        // zero, and corrective_grace stays 0.
        int maxContributors = getPositiveIntAttribute(attributes, "max_contributors", true);
        int defaultDocumentLimit = getPositiveIntAttribute(attributes, "default_document_limit", true);
        int maxDevices = getPositiveIntAttribute(attributes, "max_devices", false);
        if (maxDevices <= 0) maxDevices = 1;
        int correctiveGrace = getIntAttribute(attributes, "corrective_grace");
        int revision = getIntAttribute(attributes, "revision");
        if (revision <= 0) revision = 1;

        String licenseId = getAttribute(attributes, "license_id", "licenseId", "id");
        if (licenseId.isBlank()) {
            throw new IllegalArgumentException("La licencia no contiene un identificador \u00fanico de licencia.");
        }
        String clientId = getAttribute(attributes, "client_id", "customer_id", "clientId");
        String customer = getAttribute(attributes, "customer", "client_name", "customer_name");
        String packageCode = getAttribute(attributes, "package_code", "plan", "package");
        String edition = getAttribute(attributes, "edition", "edicion");
        // Edition falls back to the package code, then to PROFESIONAL; the license type becomes
        // DEMO only when the package code is DEMO, otherwise COMERCIAL.
        if (edition.isBlank()) edition = packageCode.isBlank() ? "PROFESIONAL" : packageCode;
        String licenseType = getAttribute(attributes, "license_type", "type");
        if (licenseType.isBlank()) licenseType = "DEMO".equalsIgnoreCase(packageCode) ? "DEMO" : "COMERCIAL";

        String periodId = getAttribute(attributes, "period_id", "license_period_id", "subscription_period_id");
        // Spelling variants are mapped to fixed codes, and a renewal or extension cannot pass
        // without a signed period id.
        String operation = normalizeOperation(getAttribute(attributes, "operation", "operation_type", "license_operation"));
        if (operation.isBlank()) operation = "NO_INFORMADA";
        if (("RENOVACION".equals(operation) || "AMPLIACION".equals(operation)) && periodId.isBlank()) {
            throw new IllegalArgumentException("Admin 360 no incluy\u00f3 period_id firmado. No es posible aplicar una renovaci\u00f3n o ampliaci\u00f3n con seguridad.");
        }

        // Hashed over the decoded payload bytes, not the Base64 text or the whole file.
        String payloadHash = sha256Hex(payloadBytes);
        // The attribute map is handed out as a read-only view, keeping the order in which keys
        // were found.
        return new Admin360License(
                licenseId, clientId, customer, product, packageCode, edition, state, licenseType,
                revision, maxContributors, defaultDocumentLimit, maxDevices, correctiveGrace,
                authorizedInstallation, periodId, periodStart, periodEnd, operation, payloadHash,
                normalized, Collections.unmodifiableMap(attributes));
    }

    private static void verifySignature(byte[] payloadBytes, byte[] signatureBytes) {
        // Reading the volatile field once keeps a concurrent clearPublicKey from changing the key
        // between the null check and its use.
        PublicKey key = publicKey;
        if (key == null) {
            if (PUBLIC_KEY_BASE64.isBlank()) {
                throw new IllegalStateException("Falta la clave p\u00fablica Ed25519 aut\u00e9ntica del emisor de PRITELOR Admin 360. "
                        + "La licencia oficial no puede verificarse todav\u00eda. Consulte AJUSTES_REQUERIDOS_ADMIN360_4.5.18.md.");
            }
            try {
                // The embedded key is X.509 SubjectPublicKeyInfo bytes; any decoding failure is
                // reported as IllegalStateException, separating configuration faults from bad
                // licenses.
                KeyFactory factory = KeyFactory.getInstance("Ed25519");
                key = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_BASE64)));
            } catch (Exception ex) {
                throw new IllegalStateException("La clave p\u00fablica Ed25519 integrada no es v\u00e1lida.", ex);
            }
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payloadBytes);
            // A false result means the payload or signature does not match the key; a malformed
            // signature that makes verify throw instead ends in the generic catch.
            if (!verifier.verify(signatureBytes)) {
                throw new IllegalArgumentException("La firma Ed25519 de la licencia no es v\u00e1lida. "
                        + "El archivo pudo ser alterado o no fue emitido por el emisor autorizado.");
            }
        } catch (IllegalArgumentException ex) {
            // Rethrown unchanged so the generic catch below does not turn a rejected license into
            // an IllegalStateException.
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo verificar la firma Ed25519.", ex);
        }
    }

    private static Map<String, String> parseAttributes(String payload) {
        Map<String, String> values = new LinkedHashMap<>();
        // A payload starting with "{" is read with a regex; anything else is read as key=value
        // lines.
        if (payload.startsWith("{")) {
            // Each match is a quoted key, a colon, then either a quoted string allowing backslash
            // escapes or a bare token ending at a comma, brace or whitespace; nested objects are
            // not tracked, so their inner pairs land in the same flat map.
            Matcher matcher = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*(?:\\\"((?:\\\\.|[^\\\"])*)\\\"|([^,}\\s]+))").matcher(payload);
            while (matcher.find()) {
                // Only \" and \\ are unescaped; other sequences such as \n stay as written.
                // Example: {"max_devices": 3, "customer": "A \"B\""} yields max_devices=3 and
                // customer=A "B".
                String value = matcher.group(2) != null
                        ? matcher.group(2).replace("\\\"", "\"").replace("\\\\", "\\")
                        : matcher.group(3);
                // A null value, quoted or bare and in any case, is skipped; a key seen again
                // overwrites the earlier value.
                if (value != null && !"null".equalsIgnoreCase(value)) values.put(matcher.group(1), value);
            }
        } else {
            for (String line : payload.replace("\r", "").split("\n")) {
                String clean = line.trim();
                // Blank lines and lines starting with # are skipped, and lines without '=' or
                // starting with '=' are ignored.
                if (clean.isBlank() || clean.startsWith("#")) continue;
                int separator = clean.indexOf('=');
                if (separator > 0) values.put(clean.substring(0, separator).trim(),
                        clean.substring(separator + 1).trim());
            }
        }
        // Applies to both formats: a payload with nothing readable is rejected.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("El payload firmado no contiene atributos legibles.");
        }
        return values;
    }

    private static String normalizeOperation(String value) {
        // Upper-casing first turns a lowercase ó into Ó, so the replace covers both. Example:
        // "renovación" becomes RENOVACION, "Inicial" becomes EMISION, an unknown word comes back
        // upper-cased, and null gives "".
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('Ó', 'O');
        if (clean.startsWith("RENOV")) return "RENOVACION";
        if (clean.startsWith("AMPL")) return "AMPLIACION";
        if (clean.startsWith("EMI") || clean.startsWith("INICIAL")) return "EMISION";
        return clean;
    }

    private static String getRequiredAttribute(Map<String, String> attributes, String... keys) {
        String value = getAttribute(attributes, keys);
        if (value.isBlank()) throw new IllegalArgumentException("Falta el atributo firmado " + keys[0] + ".");
        return value;
    }

    /**
     * The outer loop over keys makes an earlier alias win over a later one whatever the map order;
     * blank values are skipped so the next alias is tried, and "" is returned when none matches.
     */
    private static String getAttribute(Map<String, String> attributes, String... keys) {
        for (String key : keys) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isBlank()) {
                    return entry.getValue().trim();
                }
            }
        }
        return "";
    }

    private static int getPositiveIntAttribute(Map<String, String> attributes, String key, boolean required) {
        int value = getIntAttribute(attributes, key);
        if (required && value <= 0) throw new IllegalArgumentException("El atributo " + key + " debe ser mayor que cero.");
        return value;
    }

    /**
     * A blank value gives 0; text that is not an integer, including decimals or values beyond int
     * range such as 2147483648, throws IllegalArgumentException.
     */
    private static int getIntAttribute(Map<String, String> attributes, String key) {
        String value = getAttribute(attributes, key);
        if (value.isBlank()) return 0;
        try { return Math.max(0, Integer.parseInt(value)); }
        catch (Exception ex) { throw new IllegalArgumentException("Valor inv\u00e1lido para " + key + "."); }
    }

    private static LocalDate getDateAttribute(Map<String, String> attributes, String... keys) {
        String value = getAttribute(attributes, keys);
        if (value.isBlank()) return null;
        // Only the first ten characters are parsed as an ISO date, so a value with a time after
        // the date keeps just the date part, while a shorter or differently ordered value fails.
        try { return LocalDate.parse(value.substring(0, Math.min(10, value.length()))); }
        catch (Exception ex) { throw new IllegalArgumentException("Fecha inv\u00e1lida para " + keys[0] + ": " + value); }
    }

    private static byte[] decodeBase64(String value, String label) {
        IllegalArgumentException last = null;
        // The standard alphabet is tried first, then the URL-safe one; the error is thrown only
        // when both fail.
        for (Base64.Decoder decoder : new Base64.Decoder[]{Base64.getDecoder(), Base64.getUrlDecoder()}) {
            try { return decoder.decode(value); }
            catch (Exception ex) { last = new IllegalArgumentException("El " + label + " no est\u00e1 codificado correctamente en Base64."); }
        }
        throw last;
    }

    static String sha256Hex(byte[] bytes) {
        try {
            // Produces lowercase hex, two digits per byte, 64 characters in all; any exception
            // from the digest is wrapped as IllegalStateException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
