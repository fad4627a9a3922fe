package com.pritelor.fin360;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.TaskItem;
import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.persistence.HsqlDataStore;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stores opened as App opens them, in a child program that ends at once after saving. Files stay in the @TempDir. */
class AppTest {
    @TempDir Path dir;

    /** The child program: saves in the master store and in a taxpayer store, then ends at once. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        App.openMasterStore(dir).createMasterUser("admin", "Administrador", "secreto1".toCharArray());
        HsqlDataStore store = App.openTenantStore(dir.resolve("db").resolve("fin360"));
        AppData data = store.read();
        TaskItem task = new TaskItem(); task.id = "TAREA-1"; data.tasks.add(task);
        store.write(data);
        System.exit(0);
    }

    @Test void changesSavedJustBeforeTheProgramEndsAreThereAtTheNextStart() throws Exception {
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AppTest.class.getName(), dir.toString()).inheritIO().start();
        assertEquals(0, child.waitFor());
        MasterLocalStore master = new MasterLocalStore(dir.resolve("master").resolve("pritelor-master"));
        HsqlDataStore store = new HsqlDataStore(dir.resolve("db").resolve("fin360"));
        try {
            assertNotNull(master.authenticate("admin", "secreto1".toCharArray()));
            assertEquals(List.of("TAREA-1"), store.read().tasks.stream().map(t -> t.id).toList());
        } finally { master.shutdown(); store.shutdown(); }
    }
}
