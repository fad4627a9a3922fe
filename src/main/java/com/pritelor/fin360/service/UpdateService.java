package com.pritelor.fin360.service;

import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.ui.UiUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Reads the update manifest (JSON with version, downloadUrl and notes) at the address in
 * updates.manifest.url and offers the download page when it names a newer version.
 */
public final class UpdateService {
    static final String CURRENT_VERSION = "R1.9.1";
    private static final long DAY_SECONDS = 24 * 60 * 60;

    private UpdateService() {}

    record Manifest(String version, String downloadUrl, String notes) {}

    /**
     * The automatic check (manual false) runs only when enabled and at most once a day, and says
     * something only when there is a newer version. The manual one always reports.
     */
    public static void checkForUpdates(Component parent, WorkstationSettings settings, boolean manual) {
        long now = Instant.now().getEpochSecond();
        if (!manual && (!settings.isAutoUpdateEnabled() || now - settings.getLastUpdateCheckEpoch() < DAY_SECONDS)) return;
        settings.setLastUpdateCheckEpoch(now);
        try { settings.save(); } catch (IOException ignored) { }
        String manifestUrl = settings.getManifestUrl();
        new SwingWorker<Manifest, Void>() {
            @Override
            protected Manifest doInBackground() throws Exception {
                return newerRelease(manifestUrl, CURRENT_VERSION);
            }

            @Override
            protected void done() {
                Manifest release;
                try {
                    release = get();
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    if (manual) UiUtil.showMessage(parent, "No se pudo buscar actualizaciones en " + manifestUrl + ".\n\n"
                            + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
                    return;
                }
                if (release == null) {
                    if (manual) UiUtil.showInfo(parent, "FACTIVA 360 está actualizado (versión " + CURRENT_VERSION + ").");
                    return;
                }
                Object[] options = {"Abrir página de descarga", "Más tarde"};
                int choice = JOptionPane.showOptionDialog(parent, "Hay una nueva versión de FACTIVA 360: " + release.version()
                                + " (instalada: " + CURRENT_VERSION + ")." + (release.notes().isBlank() ? "" : "\n\n" + release.notes()),
                        "Actualización disponible", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                if (choice != 0) return;
                try {
                    Desktop.getDesktop().browse(URI.create(release.downloadUrl()));
                } catch (Exception browserError) {
                    UiUtil.showMessage(parent, "No se pudo abrir el navegador. Descargue la actualización desde:\n" + release.downloadUrl());
                }
            }
        }.execute();
    }

    /** The manifest's release when it is newer than current, else null. A relative downloadUrl is resolved against the manifest's address. */
    static Manifest newerRelease(String manifestUrl, String current) throws Exception {
        Map<String, String> manifest = RucLookupService.readJson(RucLookupService.fetch(manifestUrl));
        String version = manifest.getOrDefault("version", "");
        if (version.isBlank()) throw new IOException("El manifiesto no indica la versión.");
        if (compareVersions(version, current) <= 0) return null;
        String download = URI.create(manifestUrl).resolve(manifest.getOrDefault("downloadUrl", "")).toString();
        return new Manifest(version, download, manifest.getOrDefault("notes", ""));
    }

    /** Compares the numbers in the versions one by one, so R1.10.0 is newer than R1.9.1. */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
