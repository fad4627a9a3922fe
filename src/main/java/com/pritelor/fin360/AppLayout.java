/*
 * Fixes the on-disk layout under one root, with a BaseCore, a Contribuyentes and a Respaldos
 * folder. It moves data into that layout from two older ones: a per-user legacy folder and a
 * contribuyentes folder inside BaseCore. prepareLayout runs before any store opens: it copies what
 * it finds into a timestamped folder under Respaldos, then copies the master store, settings file
 * and tenant folders into place, and writes a marker so later launches skip this. Files already
 * present in the new layout are never overwritten, and no source is deleted. syncStores then has
 * the master store relocate tenant paths from the old roots, and comprobantesDir derives each
 * tenant's documents folder from its database path.
 */
package com.pritelor.fin360;

import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

/**
 * Estructura fija de PRITELOR.
 *
 * C:\SCGTT\FACTIVA360\BaseCore\master
 * C:\SCGTT\FACTIVA360\Contribuyentes\{contribuyente}
 * C:\SCGTT\FACTIVA360\Respaldos
 *
 * La migración preserva los datos existentes. No borra las rutas anteriores.
 */
public final class AppLayout {

    /**
     * Fixed root from which every other path here derives; App can override only the settings and
     * master root, through a system property.
     */
    public static final Path appRoot = Paths.get("C:\\SCGTT\\FACTIVA360");
    public static final Path baseCoreDir = appRoot.resolve("BaseCore");
    public static final Path tenantsDir = appRoot.resolve("Contribuyentes");
    public static final Path backupsDir = appRoot.resolve("Respaldos");

    /**
     * Second precision, so a run at 14:05:09 names its backup folder with the eight-digit date
     * followed by _140509.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private AppLayout() {
    }

    public static LayoutResult prepareLayout() throws IOException {
        Files.createDirectories(appRoot);
        Files.createDirectories(baseCoreDir);
        Files.createDirectories(tenantsDir);
        Files.createDirectories(backupsDir);

        // Under LOCALAPPDATA when that variable is set and non-blank, otherwise under the user's
        // home directory.
        Path legacyRoot = defaultRoot();
        Path interimTenants = baseCoreDir.resolve("contribuyentes");
        boolean hasLegacy = hasLegacyLayout(legacyRoot);
        boolean hasInterim = Files.isDirectory(interimTenants);
        // With nothing older to migrate, migrated is false, but the legacy root is still reported
        // so syncStores can relocate paths that point there.
        if (!hasLegacy && !hasInterim) {
            return new LayoutResult(legacyRoot, false);
        }

        // The marker makes migration a once-only step; later launches return here, before any
        // backup is made.
        Path marker = baseCoreDir.resolve(".migration-r191-layout-complete");
        if (Files.exists(marker)) {
            return new LayoutResult(legacyRoot, false);
        }

        Path backup = backupsDir.resolve("Migracion_R191_" + timestampFormat.format(LocalDateTime.now()));
        Files.createDirectories(backup);

        // Backups are taken before anything is copied into the new layout, so they reflect the
        // sources as they were found.
        if (hasLegacy) {
            migrateLegacy(legacyRoot, backup.resolve("legacy"));
        }
        if (hasInterim) {
            copyTenantDirs(interimTenants, backup.resolve("interim-contribuyentes"));
        }

        // The master store and settings are copied only while BaseCore has no master store, so one
        // already in the new layout is kept as is.
        if (hasLegacy && !hasMasterStore(baseCoreDir)) {
            Path legacyMaster = legacyRoot.resolve("master");
            if (Files.isDirectory(legacyMaster)) {
                copyTree(legacyMaster, baseCoreDir.resolve("master"), false);
            }
            Path legacyProperties = legacyRoot.resolve("workstation.properties");
            if (Files.isRegularFile(legacyProperties) && !Files.exists(baseCoreDir.resolve("workstation.properties"))) {
                Files.copy(legacyProperties, baseCoreDir.resolve("workstation.properties"), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        if (hasLegacy) {
            // Legacy tenants are copied first. Because existing files are skipped, a file present
            // in both sources keeps its legacy copy, and the interim copy only fills gaps.
            copyTenantDirs(legacyRoot.resolve("contribuyentes"), tenantsDir);
        }
        if (hasInterim) {
            copyTenantDirs(interimTenants, tenantsDir);
        }

        // Written last, so a failure in any earlier step leaves no marker and the whole migration
        // runs again on the next launch.
        Files.writeString(marker,
                "Estructura R1.9.1 aplicada. Fecha: " + LocalDateTime.now(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return new LayoutResult(legacyRoot, true);
    }

    public static void syncStores(MasterLocalStore masterStore, Path legacyRoot) {
        // A null store makes this a no-op; a null legacy root skips only the first relocation, and
        // BaseCore relocation and the bases root are always applied.
        if (masterStore == null) return;
        if (legacyRoot != null) {
            masterStore.relocateTenants(legacyRoot, appRoot);
        }
        masterStore.relocateTenants(baseCoreDir, appRoot);
        masterStore.setBasesRoot(tenantsDir);
    }

    public static Path comprobantesDir(TenantProfile tenant) {
        // A missing profile or a blank path falls back to a shared SIN_CONTRIBUYENTE folder
        // instead of failing.
        if (tenant == null || tenant.databasePath == null || tenant.databasePath.isBlank()) {
            return tenantsDir.resolve("SIN_CONTRIBUYENTE").resolve("Comprobantes");
        }
        Path dbPath = Paths.get(tenant.databasePath).toAbsolutePath().normalize();
        return dbPath.getParent().resolve("Comprobantes");
    }

    public static void bindTenantPath(TenantProfile tenant, Path databasePath) {
        // Sin operación.
    }

    private static Path defaultRoot() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Paths.get(localAppData, "PRITELOR", "ControlFinanciero360_PRUEBAS_COMERCIALES").toAbsolutePath().normalize();
        }
        return Paths.get(System.getProperty("user.home"), ".pritelor", "control-financiero-360-pruebas-comerciales").toAbsolutePath().normalize();
    }

    private static boolean hasLegacyLayout(Path root) {
        // A legacy layout needs the folder to exist and to hold either a master store or a
        // contribuyentes subfolder.
        return root != null && Files.isDirectory(root) && (hasMasterStore(root) || Files.isDirectory(root.resolve("contribuyentes")));
    }

    private static boolean hasMasterStore(Path root) {
        Path master = root.resolve("master");
        if (!Files.isDirectory(master)) return false;
        try (Stream<Path> files = Files.list(master)) {
            // A master folder counts only if it holds a file whose name starts with
            // "pritelor-master."; a listing error is treated as no store.
            return files.anyMatch(path -> path.getFileName().toString().startsWith("pritelor-master."));
        } catch (Exception ex) {
            return false;
        }
    }

    private static void migrateLegacy(Path legacyRoot, Path backupRoot) throws IOException {
        Path legacyMaster = legacyRoot.resolve("master");
        if (Files.exists(legacyMaster)) {
            copyTree(legacyMaster, backupRoot.resolve("master"), false);
        }
        // copyTenantDirs returns at once, creating nothing, when the source folder is absent.
        copyTenantDirs(legacyRoot.resolve("contribuyentes"), backupRoot.resolve("contribuyentes"));

        Path legacyProperties = legacyRoot.resolve("workstation.properties");
        if (Files.isRegularFile(legacyProperties)) {
            // Created here because nothing may have been copied into the backup root yet; this
            // backup copy replaces an existing file, unlike the copies into the new layout.
            Files.createDirectories(backupRoot);
            Files.copy(legacyProperties, backupRoot.resolve("workstation.properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static void copyTenantDirs(Path sourceTenants, Path targetTenants) throws IOException {
        if (!Files.isDirectory(sourceTenants)) return;
        Files.createDirectories(targetTenants);
        try (Stream<Path> tenantDirs = Files.list(sourceTenants)) {
            // Only subfolders are copied; loose files directly in the tenants folder are left
            // behind.
            List<Path> items = tenantDirs.filter(Files::isDirectory).toList();
            for (Path item : items) {
                copyTree(item, targetTenants.resolve(item.getFileName()), false);
            }
        }
    }

    /**
     * Rebuilds the source tree under target using relative paths. When overwriteExisting is false,
     * an existing destination file stays untouched and only missing files are added; every caller
     * passes false.
     */
    private static void copyTree(Path source, Path target, boolean overwriteExisting) throws IOException {
        if (!Files.exists(source)) return;
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path relative = source.relativize(dir);
                // Directories are created in preVisitDirectory, so each file's parent exists
                // before visitFile copies into it; the source root itself maps to target, since
                // its relative path is empty.
                Files.createDirectories(target.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relative = source.relativize(file);
                Path destination = target.resolve(relative);
                if (overwriteExisting) {
                    Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                } else if (!Files.exists(destination)) {
                    Files.copy(file, destination, StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * root is the legacy folder that was checked, whether or not anything moved, and migrated is
     * true only when the copy steps ran during this call.
     */
    public record LayoutResult(Path root, boolean migrated) {
        public Path getRoot() {
            return root;
        }

        public boolean isMigrated() {
            return migrated;
        }
    }
}
