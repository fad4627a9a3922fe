package com.pritelor.fin360.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.JobsFixture;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A backup of a tenant database, opened as App.openTenant opens it, restored and read after reopening. */
class HsqlDataStoreTest {
    @TempDir Path dir;

    @Test void restoredBackupBringsDataBack() {
        try (JobsFixture fx = new JobsFixture(dir)) {
            AppService app = fx.app;
            app.getActiveCompany().email = "antes@prueba.ec";
            app.save();
            // Restoring first writes a safety backup under the program's fixed (relative) folder; it is left alone.
            Path backup = app.createBackup(dir.resolve("respaldos"));
            app.getActiveCompany().email = "despues@prueba.ec";
            app.save();
            app.restoreBackup(backup);
            assertEquals("antes@prueba.ec", app.getActiveCompany().email);
            assertEquals("antes@prueba.ec", fx.reopen().getActiveCompany().email);
        }
    }
}
