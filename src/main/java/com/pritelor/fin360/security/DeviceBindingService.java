/*
 * Ties an installation to the machine it runs on. It keeps two values in WorkstationSettings: a
 * SHA-256 fingerprint of a hardware identifier, and a seal hashed from a constant seed, the
 * installation id and that fingerprint. ensureBound is the entry point. On first run it records
 * both values and saves. On later runs it rejects a seal inconsistent with the stored fingerprint,
 * then a fingerprint that differs from the current machine's. The hardware identifier comes from
 * the Windows MachineGuid, then /etc/machine-id, then a mix of host name, processor identifier and
 * home folder.
 */
package com.pritelor.fin360.security;

import com.pritelor.fin360.persistence.WorkstationSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;

public final class DeviceBindingService {
    private static final String BINDING_SEED = "ACME|FACTIVA360|R1.8.3|DEVICE-BINDING|2026";

    private DeviceBindingService() {
    }

    /**
     * getInstallationId runs first, so the seal is computed over the same id that is stored. A
     * blank fingerprint or seal counts as unbound and both are rewritten, and a failed save
     * surfaces as IllegalStateException.
     */
    public static void ensureBound(WorkstationSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Configuración de estación requerida.");
        }
        String installationId = settings.getInstallationId();
        String deviceFingerprint = computeDeviceFingerprint();
        String storedFingerprint = settings.getBindingFingerprint();
        String storedSeal = settings.getBindingSeal();
        String expectedSeal = computeBindingSeal(installationId, deviceFingerprint);

        if (storedFingerprint.isBlank() || storedSeal.isBlank()) {
            settings.setBindingFingerprint(deviceFingerprint);
            settings.setBindingSeal(expectedSeal);
            try {
                settings.save();
            } catch (Exception ex) {
                throw new IllegalStateException("No se pudo registrar la vinculación de esta instalación.", ex);
            }
            return;
        }

        // The stored seal must match the stored fingerprint, otherwise the file was edited.
        String expectedStoredSeal = computeBindingSeal(installationId, storedFingerprint);
        // Changing installation.id alone also fails here, because the seal covers the id as well
        // as the fingerprint.
        if (!constantTimeEquals(storedSeal, expectedStoredSeal)) {
            throw new SecurityException("La protección local de la instalación fue alterada. Contacte a ACME para reactivar FACTIVA 360.");
        }
        // A consistent seal whose fingerprint differs from this machine's means the settings came
        // from another device.
        if (!constantTimeEquals(storedFingerprint, deviceFingerprint) || !constantTimeEquals(storedSeal, expectedSeal)) {
            throw new SecurityException("Esta copia de FACTIVA 360 pertenece a otro equipo. Solicite a ACME una activación para esta instalación.");
        }
    }

    /**
     * Hashes a fixed prefix plus the trimmed hardware id, giving 64 lowercase hex characters.
     */
    public static String computeDeviceFingerprint() {
        String hardwareId = collectHardwareId();
        if (hardwareId == null || hardwareId.isBlank()) {
            throw new IllegalStateException("No se pudo identificar de forma estable este equipo.");
        }
        return sha256Hex("FACTIVA360|HW|" + hardwareId.trim());
    }

    /**
     * Null parts hash as empty strings and surrounding spaces are dropped, so only the trimmed
     * values affect the seal.
     */
    static String computeBindingSeal(String installationId, String deviceFingerprint) {
        String normalizedInstallationId = installationId == null ? "" : installationId.trim();
        String normalizedFingerprint = deviceFingerprint == null ? "" : deviceFingerprint.trim();
        return sha256Hex(BINDING_SEED + "|" + normalizedInstallationId + "|" + normalizedFingerprint);
    }

    /**
     * Each source is tagged with its origin, so the same raw text from different sources hashes
     * differently. In the fallback, a host name lookup that throws leaves that field empty.
     */
    private static String collectHardwareId() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String machineGuid = readWindowsMachineGuid();
            if (!machineGuid.isBlank()) {
                return "WIN|" + machineGuid;
            }
        }

        String machineId = readFileTrimmed("/etc/machine-id");
        if (!machineId.isBlank()) {
            return "UNIX|" + machineId;
        }

        String hostName = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
        }
        String processorId = System.getenv().getOrDefault("PROCESSOR_IDENTIFIER", "");
        return "FALLBACK|" + hostName + "|" + processorId + "|" + System.getProperty("user.home", "");
    }

    /**
     * Runs reg query and scans its merged output for the MachineGuid line. Any exception or
     * missing line yields an empty string, and the process is destroyed in every case.
     */
    private static String readWindowsMachineGuid() {
        Process process = null;
        try {
            process = new ProcessBuilder(
                    "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v", "MachineGuid"
            ).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase(Locale.ROOT).startsWith("machineguid")) {
                        // Columns are separated by two or more spaces, so name, type and data give
                        // at least three parts and the data is the last one.
                        String[] parts = line.split("\\s{2,}");
                        if (parts.length >= 3) {
                            return parts[parts.length - 1].trim();
                        }
                    }
                }
            }
            process.waitFor();
        } catch (Exception ignored) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }

    /**
     * Returns empty on any read error or when the path is not a regular file.
     */
    private static String readFileTrimmed(String path) {
        try {
            Path file = Paths.get(path);
            if (Files.isRegularFile(file)) {
                return Files.readString(file, StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32 digest bytes give 64 characters.
     */
    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Null never matches; MessageDigest.isEqual compares the UTF-8 bytes without stopping at the
     * first difference.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
