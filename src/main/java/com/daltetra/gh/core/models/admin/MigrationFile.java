/*
 * Wraps the File of one SQL script so it can be passed in a migration's list.
 */
package com.daltetra.gh.core.models.admin;

import java.io.File;

/**
 * One SQL file of a migration.
 */
public class MigrationFile {
    public File file;

    public static MigrationFile build(File file) {
        MigrationFile migrationFile = new MigrationFile();
        migrationFile.file = file;
        return migrationFile;
    }
}
