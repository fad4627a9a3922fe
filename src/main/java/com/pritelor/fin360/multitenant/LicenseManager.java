/*
 * Turns a signed key=value license text into a Parsed record, or throws IllegalArgumentException
 * with a message for the user. parseForInstallation splits the text into fields and removes
 * SIGNATURE. It checks PRODUCT, rebuilds a sorted canonical text and verifies it as SHA256withRSA
 * against the embedded public keys, all before reading any business field. Only after the
 * signature passes does it check the required values, the optional date window and the optional
 * installation binding. The second key is tried only when the signed TYPE field is TEST.
 */
package com.pritelor.fin360.multitenant;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Valida licencias firmadas de PRITELOR FACTIVA 360. La firma se valida con una
 * llave pública embebida en la aplicación.
 */
public final class LicenseManager {

    /**
     * Must match the PRODUCT field exactly, including case; any other value is rejected before the
     * signature is checked.
     */
    public static final String PRODUCT_CODE = "PRITELOR_CONTROL_FINANCIERO_360";

    /**
     * Base64 X.509 public key, tried first for every license whatever its TYPE.
     */
    private static final String PRIMARY_PUBLIC_KEY = """
            MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxUIzJ6xlp54arO1d/GujneeNHjXbxHrYr9XeZPKkDPOCAXinI0Z/VuOe1S8/C+yj0M4JHJfokcryiLj7fPUWMpTnPixUrIQfi8FgXHFaPtqqzW11kVQRRz9XDTHv/y9VrSE7z7/McmEm540nZbnZrOkjotloVnwrTpDxgdFHC6jmUSsk8rfbjBAopXcoADrBrk34lFS02fPCVZpnnEhHDnRAUVjpzYlSuanOTsFvB/jAuFxn43sz7oQnQJ3lKP02NNqWu3DzLK+mEQBr8PRTLYYOHUwCcnfEqlY4OFfoFQL8HjhYotBbn++xvteqUK7A+FoxAeXaSKwuQZh29XGgfDsjPF0k6iToVZW9vhJCepbWMpDLlvWWhlEJbug3T1uusL8ZDYFJk7YA5Nb7uAkcT8asPThZ7cd1D8pQDTAKvIVKgRYU9hB5piKl/70RlwgglLopnqpmXvIHRvg2Ws49kr8V3tVWU5yEaG3AVXW8maNhzU5ci1nHMME0TnMbigOLAgMBAAE=""";

    /**
     * Fallback key, consulted only after the primary key fails.
     */
    private static final String LEGACY_PUBLIC_KEY = """
            MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw0v9Grq2DbVCCHZJIl0hA5Xe1DNcIq6X1HLqLeIVsxtYjLEugEP4ORFMap5lAjWGYZL+mv4BiuXPicyBvS3VUfzWhQdQqEqGGL8Efz7uSFNpYGYnftkmSP/yBDMoNdw/2lIkTXuJSB9Z4neFsYtIzMQzERIlnoJzsD4lnyDCv/Ztky1fGH2bGJzdCl43b2BXFBTdf5VRoTBHdxNaGm/ooXPV9EWUMYgdmfWx9YJWBr6lfujJfHrXJWBGXD5zi1RkCZcMEWjr9awe9cT+7IRUfbP2CmdsOBve9SFq76C7759KHwvq0BWn1GsCZZpL2bOy4sN7ted1/jjtG6BI8Zjm2wIDAQAB""";

    private LicenseManager() {
    }

    /**
     * Runs the same checks as parseForInstallation but passes no installation to compare, so an
     * INSTALLATION_ID in the license is returned without being enforced.
     */
    public static Parsed parse(String content) {
        return parseForInstallation(content, null);
    }

    public static Parsed parseForInstallation(String content, String currentInstallationId) {
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("La licencia está vacía.");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Carriage returns are dropped so CRLF and LF files yield the same fields.
        for (String line : content.replace("\r", "").split("\n")) {
            String trimmed = line.trim();
            // Blank lines and lines starting with # are ignored and take no part in the signed
            // text.
            if (trimmed.isBlank() || trimmed.startsWith("#")) {
                continue;
            }
            int idx = trimmed.indexOf('=');
            // Skips lines with no '=' or with nothing before it. Only the first '=' splits, so
            // A=b=c gives key A and value b=c; a repeated key keeps its last value.
            if (idx < 1) {
                continue;
            }
            fields.put(trimmed.substring(0, idx).trim(), trimmed.substring(idx + 1).trim());
        }
        // Removing SIGNATURE before canonicalizing keeps the signature out of the bytes it signs;
        // every other parsed field, known or not, stays in them.
        String signature = fields.remove("SIGNATURE");
        if (signature == null || signature.isBlank()) {
            throw new IllegalArgumentException("La licencia no contiene firma digital.");
        }
        if (!PRODUCT_CODE.equals(fields.get("PRODUCT"))) {
            throw new IllegalArgumentException("La licencia no corresponde a PRITELOR FACTIVA 360.");
        }
        String canonical = canonicalize(fields);
        // TYPE defaults to COMERCIAL when absent and is compared ignoring case, so type=test also
        // enables the legacy key; TYPE itself is part of the canonical text being verified.
        verifySignature(canonical, signature, "TEST".equalsIgnoreCase(fields.getOrDefault("TYPE", "COMERCIAL")));

        String licenseId = requireValue(fields, "LICENSE_ID");
        String customer = requireValue(fields, "CUSTOMER");
        String edition = requireValue(fields, "EDITION");
        // requireInt clamps negative counts to 0.
        int maxContributors = requireInt(fields, "MAX_CONTRIBUTORS");
        int maxDocuments = requireInt(fields, "DOCUMENTS_PER_CONTRIBUTOR");
        int grace = requireInt(fields, "CORRECTIVE_GRACE");
        LocalDate validFrom = parseOptionalDate(fields, "VALID_FROM");
        LocalDate validUntil = parseOptionalDate(fields, "VALID_UNTIL");
        // Both bounds are inclusive: the license is accepted on VALID_FROM and on VALID_UNTIL, and
        // rejected from the day after VALID_UNTIL. A blank or missing date leaves that side open.
        if (validFrom != null && LocalDate.now().isBefore(validFrom)) {
            throw new IllegalArgumentException("La licencia todavía no está vigente. Vigente desde: " + validFrom);
        }
        if (validUntil != null && LocalDate.now().isAfter(validUntil)) {
            throw new IllegalArgumentException("La licencia venció el " + validUntil + ".");
        }
        // Recomputes the same TYPE test used for signature verification.
        boolean test = "TEST".equalsIgnoreCase(fields.getOrDefault("TYPE", "COMERCIAL"));
        // A missing INSTALLATION_ID becomes an empty string.
        String licensedInstallationId = fields.getOrDefault("INSTALLATION_ID", "").trim();
        // The binding is enforced only when both IDs are non-blank, so a license without
        // INSTALLATION_ID is accepted on any installation. The comparison ignores case and trims
        // the current ID.
        if (currentInstallationId != null && !currentInstallationId.isBlank()
                && !licensedInstallationId.isBlank() && !licensedInstallationId.equalsIgnoreCase(currentInstallationId.trim())) {
            throw new IllegalArgumentException("La licencia pertenece a otra instalación.\n\nID de esta instalación: "
                    + currentInstallationId + "\nID de la licencia: " + licensedInstallationId);
        }
        // rawText keeps the whole trimmed input, including the SIGNATURE line and # comments.
        return new Parsed(licenseId, customer, edition, maxContributors, maxDocuments, grace, test,
                validFrom, validUntil, licensedInstallationId, content.trim());
    }

    /**
     * Values arrive already trimmed by the parser; a missing or blank value produces a 'Falta'
     * message naming the key.
     */
    private static String requireValue(Map<String, String> fields, String key) {
        String value = fields.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta " + key + " en la licencia.");
        }
        return value;
    }

    /**
     * A missing key keeps requireValue's message. Non-numeric text, or a number outside the int
     * range such as 99999999999, becomes 'Valor inválido', and -5 becomes 0.
     */
    private static int requireInt(Map<String, String> fields, String key) {
        try {
            return Math.max(0, Integer.parseInt(requireValue(fields, key)));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Valor inválido para " + key + ".");
        }
    }

    /**
     * Expects ISO yyyy-MM-dd as LocalDate.parse accepts it. A blank or missing value returns null,
     * which parseForInstallation treats as no limit.
     */
    private static LocalDate parseOptionalDate(Map<String, String> fields, String key) {
        String value = fields.get(key);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Fecha inválida para " + key + ".");
        }
    }

    /**
     * The signer must produce these exact bytes: keys sorted in String natural order (uppercase
     * before lowercase), each written as key=value plus a newline, including after the last.
     * Example: PRODUCT=P and CUSTOMER=C give CUSTOMER=C, newline, PRODUCT=P, newline.
     */
    private static String canonicalize(Map<String, String> fields) {
        StringBuilder builder = new StringBuilder();
        new TreeMap<>(fields).forEach((key, value) -> builder.append(key).append('=').append(value).append('\n'));
        return builder.toString();
    }

    /**
     * Returns normally on success and throws one generic message for every failure, so the caller
     * cannot tell a wrong key from a corrupt signature.
     */
    private static void verifySignature(String canonical, String signatureBase64, boolean allowLegacy) {
        if (verifyRsaSignature(PRIMARY_PUBLIC_KEY, canonical, signatureBase64)) {
            return;
        }
        // La llave anterior solo se acepta para licencias de tipo TEST.
        if (allowLegacy && verifyRsaSignature(LEGACY_PUBLIC_KEY, canonical, signatureBase64)) {
            return;
        }
        throw new IllegalArgumentException("La firma de la licencia no es válida.");
    }

    /**
     * Any failure (undecodable Base64, unparsable key, wrong signature length or a mismatch)
     * yields false rather than an exception. The canonical text is verified as UTF-8 bytes.
     */
    private static boolean verifyRsaSignature(String publicKeyBase64, String canonical, String signatureBase64) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(canonical.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Result of a successful parse. The get-prefixed methods and the documentLimit, testLicense
     * and rawLicense aliases each return a component unchanged.
     */
    public record Parsed(String licenseId, String customer, String edition, int maxContributors,
                         int maxDocumentsPerContributor, int correctiveGrace, boolean test,
                         LocalDate validFrom, LocalDate validUntil, String installationId, String rawText) {

        public String getLicenseId() {
            return licenseId;
        }

        public String getCustomer() {
            return customer;
        }

        public String getEdition() {
            return edition;
        }

        public int getMaxContributors() {
            return maxContributors;
        }

        public int getMaxDocumentsPerContributor() {
            return maxDocumentsPerContributor;
        }

        public int documentLimit() { return maxDocumentsPerContributor; }

        public int getCorrectiveGrace() {
            return correctiveGrace;
        }

        public boolean isTest() {
            return test;
        }

        public boolean testLicense() { return test; }

        public LocalDate getValidFrom() {
            return validFrom;
        }

        public LocalDate getValidUntil() {
            return validUntil;
        }

        public String getInstallationId() {
            return installationId;
        }

        public String getRawText() {
            return rawText;
        }

        public String rawLicense() { return rawText; }
    }
}
