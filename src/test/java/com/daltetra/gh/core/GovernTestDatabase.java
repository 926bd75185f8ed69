/*
 * Gives a test a Spring context of the core bound to the govern_core_test schema. The schema is
 * dropped and rebuilt from schema.sql when the object is built. Helpers insert and read JSON
 * columns, and close ends the context.
 */
package com.daltetra.gh.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Spring configuration of the core on a schema of its own, dropped and made again with
 * schema.sql, in the database that govern.db.url names.
 */
public class GovernTestDatabase implements AutoCloseable {
    public static final String SCHEMA = "govern_core_test";

    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public final JdbcTemplate jdbcTemplate;

    public GovernTestDatabase() throws Exception {
        // The URL comes from the govern.db.url system property, then the GOVERN_DB_URL environment
        // variable, then the core's default.
        String url = System.getProperty("govern.db.url", System.getenv().getOrDefault("GOVERN_DB_URL", GovernCoreConfiguration.DEFAULT_DB_URL));
        // A URL that already has a query, such as one ending in ?a=b, gets
        // &currentSchema=govern_core_test appended; any other URL gets
        // ?currentSchema=govern_core_test.
        url += (url.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA;
        // The source is added first, so this URL takes precedence over any other govern.db.url
        // source when the context is refreshed.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("govern.db.url", url)));
        context.register(GovernCoreConfiguration.class);
        context.refresh();
        jdbcTemplate = context.getBean(JdbcTemplate.class);
        // The schema is dropped and created again before the schema script runs, so every instance
        // starts with empty tables.
        jdbcTemplate.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
        jdbcTemplate.execute(Files.readString(schemaFile()));
    }

    public static Path schemaFile() throws Exception {
        return Path.of(GovernCoreConfiguration.class.getResource("/schema.sql").toURI());
    }

    /**
     * The value is cast to jsonb by the database. The table and column names are formatted into
     * the SQL, not bound as parameters.
     */
    public void insert(String table, String jsonColumn, String json) {
        jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonColumn), json);
    }

    public List<String> jsons(String table, String jsonColumn, String orderBy) {
        // Reads the column back as text, which is the form the tests compare against. orderBy is
        // raw SQL, so "1" sorts by the first selected column.
        return jdbcTemplate.queryForList(String.format("SELECT %s::text FROM %s ORDER BY %s", jsonColumn, table, orderBy), String.class);
    }

    public <T> T bean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    @Override
    public void close() {
        context.close();
    }
}
