package com.pritelor.fin360.tools;

import com.pritelor.fin360.AppLayout;

import java.nio.file.Path;
import java.nio.file.Paths;

final class InstallLocations {
    private InstallLocations() {}

    /**
     * A non-blank pritelor.local.root system property overrides the default, the program's own
     * AppLayout.baseCoreDir.
     */
    static Path baseInstallDir() {
        String configured = System.getProperty("pritelor.local.root");
        if (configured != null && !configured.isBlank()) return Paths.get(configured).toAbsolutePath().normalize();
        return AppLayout.baseCoreDir.toAbsolutePath().normalize();
    }

    /**
     * Not affected by pritelor.local.root.
     */
    static Path maintenanceDir() {
        return Paths.get("C:\\ACMESOFT\\FACTIVA360\\Mantenimiento").toAbsolutePath().normalize();
    }
}
