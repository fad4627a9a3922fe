/*
 * Contract for stores that can write a backup to a given path and later restore their data from
 * one.
 */
package com.pritelor.fin360.persistence;

import java.io.IOException;
import java.nio.file.Path;

public interface BackupCapableDataStore {
    Path createBackup(Path backupPath) throws IOException;

    void restoreBackup(Path backupPath) throws IOException;
}
