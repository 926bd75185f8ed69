package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One step of the database's migration: its SQL files, then the hooks that a migration overrides.
 */
public abstract class Migration {
    private long migrationTimestamp;

    /**
     * The time, in milliseconds since the epoch, at which the current run started.
     */
    protected long getMigrationTimestamp() {
        return migrationTimestamp;
    }

    /**
     * Runs after the SQL files, on the database they leave.
     */
    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
    }

    /**
     * Stores the system objects that this migration provides, read from the given folder.
     */
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
    }

    public void run(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles, @Nullable File providedObjectsFolder) throws IOException {
        // Set before any file runs, so the hooks see the same start time through
        // getMigrationTimestamp.
        migrationTimestamp = System.currentTimeMillis();
        // Files run one at a time in list order, each read whole as one SQL string. If a file
        // fails, the exception stops the run, and neither hook is called.
        for (MigrationFile migrationFile : migrationFiles) {
            dbMigrationDAO.getJdbcTemplate().execute(Files.readString(migrationFile.file.toPath()));
        }
        // The post-SQL hook always runs before the system objects are stored.
        postRunSQLFiles(dbMigrationDAO, migrationFiles);
        updateProvidedSystemObjects(dbMigrationDAO, providedObjectsFolder);
    }
}
