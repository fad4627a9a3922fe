/*
 * Persists RUC lookup data as a properties file beside a tenant's database and later copies it
 * onto the tenant's Company. saveSnapshot runs right after a tenant is created in the selector,
 * and applySnapshot runs during bootstrap. Both find the file through getSnapshotPath. Both also
 * swallow I/O errors, so a missing or unreadable snapshot never stops creation or bootstrap.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.service.RucLookupService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class TenantSriSnapshot {

    private TenantSriSnapshot() {}

    /**
     * Resolves databasePath against the working directory and places the file in the folder
     * holding the database. A path of bases/t1/data.db gives
     * <cwd>/bases/t1/sri-profile.properties.
     */
    public static Path getSnapshotPath(TenantProfile profile) {
        return Paths.get(profile.databasePath)
                .toAbsolutePath()
                .normalize()
                .getParent()
                .resolve("sri-profile.properties");
    }

    public static void saveSnapshot(TenantProfile profile, RucLookupService.Result result) {
        if (profile == null || result == null) {
            return;
        }
        // Only non-blank values are written, so a missing key later means the lookup had no value.
        Properties properties = new Properties();
        putIfPresent(properties, "status", result.getEstado());
        putIfPresent(properties, "taxpayerType", result.getTipoContribuyente());
        putIfPresent(properties, "accounting", result.getObligadoContabilidad());
        putIfPresent(properties, "activity", result.getActividadEconomica());
        putIfPresent(properties, "retentionAgent", result.getAgenteRetencion());
        putIfPresent(properties, "regime", result.getRegimen());
        putIfPresent(properties, "address", result.getDireccion());
        putIfPresent(properties, "category", result.getCategoria());
        putIfPresent(properties, "taxpayerClass", result.getClaseContribuyente());
        putIfPresent(properties, "activityStart", result.getFechaInicio());
        putIfPresent(properties, "updateDate", result.getFechaActualizacion());
        putIfPresent(properties, "cessation", result.getFechaCese());
        // A null query time becomes "", which putIfPresent then drops.
        putIfPresent(properties, "queriedAt", result.getConsultedAt() == null ? "" : result.getConsultedAt().toString());
        try {
            Path path = getSnapshotPath(profile);
            // The database folder may not exist yet, so its directories are created before
            // writing.
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Datos obtenidos desde la consulta pública del RUC");
            }
        } catch (Exception ignored) {
        }
    }

    public static void applySnapshot(TenantProfile profile, Company company) {
        if (profile == null || company == null) {
            return;
        }
        Path path = getSnapshotPath(profile);
        if (!Files.isRegularFile(path)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (Exception ignored) {
            return;
        }
        // Each getProperty keeps the company's current value when the key is absent, so only keys
        // in the file overwrite.
        company.sriStatus = properties.getProperty("status", company.sriStatus);
        company.sriTaxpayerType = properties.getProperty("taxpayerType", company.sriTaxpayerType);
        company.sriAddress = properties.getProperty("address", company.sriAddress);
        company.sriMainActivity = properties.getProperty("activity", company.sriMainActivity);
        company.sriRegime = properties.getProperty("regime", company.sriRegime);
        company.sriCategory = properties.getProperty("category", company.sriCategory);
        company.sriTaxpayerClass = properties.getProperty("taxpayerClass", company.sriTaxpayerClass);
        company.sriActivityStartDate = properties.getProperty("activityStart", company.sriActivityStartDate);
        company.sriUpdateDate = properties.getProperty("updateDate", company.sriUpdateDate);
        company.sriCessationDate = properties.getProperty("cessation", company.sriCessationDate);
        company.sriLastQueryAt = properties.getProperty("queriedAt", company.sriLastQueryAt);

        // The matrix address is filled only when blank, unlike sriAddress above, which is
        // overwritten.
        String address = properties.getProperty("address", "");
        if ((company.matrixAddress == null || company.matrixAddress.isBlank()) && !address.isBlank()) {
            company.matrixAddress = address;
        }
        String accounting = properties.getProperty("accounting", "");
        if (!accounting.isBlank()) {
            // A value whose upper case contains SI or SÍ becomes SI and anything else becomes NO;
            // a blank value leaves the field unchanged.
            company.accountingObliged = accounting.toUpperCase().contains("SI") || accounting.toUpperCase().contains("SÍ") ? "SI" : "NO";
        }
        String retention = properties.getProperty("retentionAgent", "");
        if (!retention.isBlank()) {
            // Applies the same SI or SÍ test, giving a boolean.
            company.retentionAgent = retention.toUpperCase().contains("SI") || retention.toUpperCase().contains("SÍ");
        }
    }

    /**
     * Skips null and blank values so they never reach the file.
     */
    private static void putIfPresent(Properties properties, String key, String value) {
        if (value != null && !value.isBlank()) {
            properties.setProperty(key, value);
        }
    }
}
