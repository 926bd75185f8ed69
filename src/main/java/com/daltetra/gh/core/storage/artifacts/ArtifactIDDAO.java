/*
 * Draws artifact numbers from the database sequence artifacts_seq, so numbers stay unique across
 * calls and across application instances sharing one database.
 */
package com.daltetra.gh.core.storage.artifacts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactIDDAO implements IArtifactIDDAO {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public long newId() {
        return jdbcTemplate.queryForObject("SELECT nextval('artifacts_seq')", Long.class);
    }
}
