package com.daltetra.gh.core;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Creates the services of the core and the JdbcTemplate they share. The database is set by the
 * setting govern.db.url (a system property, or the environment variable GOVERN_DB_URL), which
 * defaults to the PostgreSQL of this machine.
 */
@Configuration
@ComponentScan("com.daltetra.gh.core")
public class GovernCoreConfiguration {
    /**
     * Used only when govern.db.url resolves nowhere. It names database test on local port 5432, as
     * user postgres.
     */
    public static final String DEFAULT_DB_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

    /**
     * The text after the colon is the default value of the placeholder.
     */
    @Bean
    public DataSource dataSource(@Value("${govern.db.url:" + DEFAULT_DB_URL + "}") String url) {
        // DriverManagerDataSource opens a new connection on every request and keeps no pool.
        return new DriverManagerDataSource(url);
    }

    /**
     * Singleton bean, so every service gets this same template.
     */
    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
