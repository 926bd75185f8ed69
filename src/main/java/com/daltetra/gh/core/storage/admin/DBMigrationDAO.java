/*
 * Gives migrations the injected Spring JdbcTemplate, so every migration statement runs on the
 * application's own database connection.
 */
package com.daltetra.gh.core.storage.admin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBMigrationDAO implements IDBMigrationDAO {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
