package com.daltetra.gh.core.storage.admin;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access of migrations to the database.
 */
public interface IDBMigrationDAO {
    /**
     * Migrations run their SQL files and writes through this template.
     */
    JdbcTemplate getJdbcTemplate();
}
