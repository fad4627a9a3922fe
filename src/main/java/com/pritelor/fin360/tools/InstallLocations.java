package com.pritelor.fin360.tools;

import java.nio.file.Path;
import java.nio.file.Paths;

final class InstallLocations {
    private InstallLocations() {}

    /**
     * A non-blank pritelor.local.root system property overrides the fixed default.
     */
    static Path baseInstallDir() {
        String configured = System.getProperty("pritelor.local.root");
        if (configured != null && !configured.isBlank()) return Paths.get(configured).toAbsolutePath().normalize();
        return Paths.get("C:\\ACMESOFT\\FACTIVA360\\BaseCore").toAbsolutePath().normalize();
    }

    /**
     * Not affected by pritelor.local.root.
     */
    static Path maintenanceDir() {
        return Paths.get("C:\\ACMESOFT\\FACTIVA360\\Mantenimiento").toAbsolutePath().normalize();
    }
}
