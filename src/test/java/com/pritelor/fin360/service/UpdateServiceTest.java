/*
 * Writes release manifests as JSON files in a temporary directory and passes their file URIs to
 * UpdateService.newerRelease along with the running version. The test checks that only a newer
 * version yields a Manifest.
 */
package com.pritelor.fin360.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UpdateServiceTest {
    @TempDir
    Path dir;

    private String manifest(String version) throws Exception {
        Path file = dir.resolve("factiva360-" + version + ".json");
        // downloadUrl is relative, and the test expects it to be resolved against the manifest's
        // own location.
        Files.writeString(file, "{\"version\": \"" + version + "\", \"downloadUrl\": \"descargas.html\", \"notes\": \"Notas " + version + "\"}");
        return file.toUri().toString();
    }

    @Test
    void newerManifestVersionIsOfferedAndSameOneIsNot() throws Exception {
        // R1.10.0 is offered while R1.9.1 is not, which a plain string comparison could not give
        // because "10" sorts before "9"; the version parts must be compared as numbers.
        UpdateService.Manifest newer = UpdateService.newerRelease(manifest("R1.10.0"), UpdateService.CURRENT_VERSION);
        assertNotNull(newer);
        assertEquals("R1.10.0", newer.version());
        assertEquals(dir.resolve("descargas.html"), Path.of(URI.create(newer.downloadUrl())));
        assertEquals("Notas R1.10.0", newer.notes());
        assertNull(UpdateService.newerRelease(manifest("R1.9.1"), UpdateService.CURRENT_VERSION));
        assertNull(UpdateService.newerRelease(manifest("R1.8.9"), UpdateService.CURRENT_VERSION));
    }
}
