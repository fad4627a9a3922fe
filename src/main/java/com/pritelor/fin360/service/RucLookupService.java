/*
 * Looks up one RUC in the SRI taxpayer registry, or at the base URL set by the system property,
 * and returns a Result. lookup first reads the consolidated taxpayer record, which must carry a
 * legal name, and then the establishments record for the trade name and address. Both answers are
 * flattened by readJson, which keeps the first value seen for each field name.
 */
package com.pritelor.fin360.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the SRI's public taxpayer registry (catastro) for a RUC. The base URL comes from the system
 * property pritelor.sri.ruc.url; unset, the SRI's own service is used.
 */
public final class RucLookupService {
    /**
     * Used when the system property is unset. Trailing slashes of whichever base applies are
     * removed before the paths are appended.
     */
    static final String DEFAULT_BASE_URL = "https://srienlinea.sri.gob.ec/sri-catastro-sujeto-servicio-internet/rest";

    /** Every text is non-null; blank when the registry does not give it. */
    public record Result(String ruc, String legalName, String tradeName, String status, String taxpayerType,
                         String taxpayerClass, String category, String regime, String mainActivity,
                         String accountingObliged, String retentionAgentStatus, String address,
                         String activityStartDate, String updateDate, String cessationDate, LocalDateTime queriedAt) {
        /**
         * Tests the registry text after trimming and upper-casing it, so " si " and "SI" both give
         * true, while "NO" gives false.
         */
        public boolean retentionAgent() { return retentionAgentStatus.trim().toUpperCase(Locale.ROOT).startsWith("SI"); }
        /**
         * Shows only the legal name when the trade name is blank or equals it ignoring case.
         * Otherwise it shows the legal name followed by the trade name in parentheses.
         */
        public String displayName() {
            return tradeName.isBlank() || tradeName.equalsIgnoreCase(legalName) ? legalName : legalName + " (" + tradeName + ")";
        }
        /**
         * The getters below expose the same components under English names and, from
         * getRazonSocial on, under Spanish names. isRetentionAgent returns the derived flag, while
         * getAgenteRetencion returns the raw registry text.
         */
        public String getName() { return legalName; }
        public String getTradeName() { return tradeName; }
        public String getSriStatus() { return status; }
        public String getTaxpayerType() { return taxpayerType; }
        public String getTaxpayerClass() { return taxpayerClass; }
        public String getCategory() { return category; }
        public String getRegime() { return regime; }
        public String getMainActivity() { return mainActivity; }
        public String getAccountingObliged() { return accountingObliged; }
        public boolean isRetentionAgent() { return retentionAgent(); }
        public String getMatrixAddress() { return address; }
        public String getActivityStartDate() { return activityStartDate; }
        public String getUpdateDate() { return updateDate; }
        public String getCessationDate() { return cessationDate; }
        public LocalDateTime getLastQueryAt() { return queriedAt; }
        public String getRazonSocial() { return legalName; }
        public String getNombreComercial() { return tradeName; }
        public String getEstado() { return status; }
        public String getTipoContribuyente() { return taxpayerType; }
        public String getClaseContribuyente() { return taxpayerClass; }
        public String getCategoria() { return category; }
        public String getRegimen() { return regime; }
        public String getActividadEconomica() { return mainActivity; }
        public String getObligadoContabilidad() { return accountingObliged; }
        public String getAgenteRetencion() { return retentionAgentStatus; }
        public String getDireccion() { return address; }
        public String getFechaInicio() { return activityStartDate; }
        public String getFechaActualizacion() { return updateDate; }
        public String getFechaCese() { return cessationDate; }
        public LocalDateTime getConsultedAt() { return queriedAt; }
    }

    /**
     * All non-digits are removed first, so a RUC typed with dashes or spaces is accepted if
     * exactly 13 digits remain. Anything else is rejected before any request is made.
     */
    public Result lookup(String ruc) throws Exception {
        String number = ruc == null ? "" : ruc.replaceAll("\\D", "");
        if (!number.matches("\\d{13}")) throw new IllegalArgumentException("El RUC debe tener 13 dígitos.");
        String base = System.getProperty("pritelor.sri.ruc.url", DEFAULT_BASE_URL).replaceAll("/+$", "");
        Map<String, String> c;
        try {
            // A 404 for the taxpayer becomes an empty map, so it ends in the not-found error
            // below. Other IO failures propagate to the caller.
            c = readJson(fetch(base + "/ConsolidadoContribuyente/obtenerPorNumerosRuc?ruc=" + number));
        } catch (FileNotFoundException notFound) {
            c = Map.of();
        }
        // Also catches an answer whose razonSocial is missing or blank, which guarantees that the
        // legal name passed to Result is non-null.
        if (c.getOrDefault("razonSocial", "").isBlank()) {
            throw new IllegalStateException("RUC " + number + " no encontrado en el catastro del SRI.");
        }
        // The establishments give the trade name and the address; without them both stay empty.
        Map<String, String> e = Map.of();
        // Any IO failure here is ignored, 404 included. When several establishments are returned,
        // the first value found for each name is the one used.
        try {
            e = readJson(fetch(base + "/Establecimiento/consultarPorNumeroRuc?numeroRuc=" + number));
        } catch (IOException ignored) {
        }
        String taxpayerClass = c.getOrDefault("claseContribuyente", "");
        if (taxpayerClass.isBlank() && "SI".equalsIgnoreCase(c.get("contribuyenteEspecial"))) taxpayerClass = "CONTRIBUYENTE ESPECIAL";
        // Every other text uses getOrDefault with an empty string, which keeps the Result rule of
        // non-null texts. queriedAt is the local time of this call.
        return new Result(number, c.get("razonSocial"), e.getOrDefault("nombreFantasiaComercial", ""),
                c.getOrDefault("estadoContribuyenteRuc", ""), c.getOrDefault("tipoContribuyente", ""), taxpayerClass,
                c.getOrDefault("categoria", ""), c.getOrDefault("regimen", ""), c.getOrDefault("actividadEconomicaPrincipal", ""),
                c.getOrDefault("obligadoLlevarContabilidad", ""), c.getOrDefault("agenteRetencion", ""),
                e.getOrDefault("direccionCompleta", ""), c.getOrDefault("fechaInicioActividades", ""),
                c.getOrDefault("fechaActualizacion", ""), c.getOrDefault("fechaCese", ""), LocalDateTime.now());
    }

    /** A 404 comes out as FileNotFoundException. Also reads file: addresses. */
    static String fetch(String url) throws IOException {
        // openConnection picks its handler from the URL scheme, which is why file: addresses also
        // work. Connecting times out after 10 seconds and reading after 20, with a
        // SocketTimeoutException.
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Flattens JSON to field name -> text: nesting and arrays are walked through, the first
     * non-null value of a name wins.
     */
    static Map<String, String> readJson(String json) {
        // key holds the last string read outside a value position. value is true between a colon
        // and the token that follows it. The map keeps insertion order.
        Map<String, String> out = new LinkedHashMap<>();
        String key = null;
        boolean value = false;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
                    char t = json.charAt(i);
                    if (t == '\\' && i + 1 < json.length()) {
                        t = json.charAt(++i);
                        if (t == 'u' && i + 4 < json.length()) { t = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; }
                        else if (t == 'n') t = '\n';
                        else if (t == 't') t = '\t';
                        else if (t == 'r') t = '\r';
                    }
                    text.append(t);
                }
                // A string that follows a colon is stored, trimmed, under the current key unless
                // that key already has a value. Any other string becomes the new key.
                if (value && key != null) out.putIfAbsent(key, text.toString().trim());
                else key = text.toString();
                value = false;
            } else if (ch == ':') {
                value = true;
            } else if (ch == '{' || ch == '[' || ch == ',') {
                // Opening an object or an array, or reaching a comma, ends the value position, so
                // the next string read is taken as a key.
                value = false;
            } else if (value && !Character.isWhitespace(ch)) {
                int end = i;
                while (end < json.length() && ",}] \t\r\n".indexOf(json.charAt(end)) < 0) end++;
                String literal = json.substring(i, end);
                if (!literal.equals("null") && key != null) out.putIfAbsent(key, literal);
                value = false;
                // Steps back one character so the loop increment lands on the delimiter itself:
                // {"a":12,"b":null} yields a=12 and no entry for b.
                i = end - 1;
            }
        }
        return out;
    }
}
