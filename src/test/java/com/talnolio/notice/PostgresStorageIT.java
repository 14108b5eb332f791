/*
 * Runs the shared database storage tests against PostgreSQL in the database named test, with the
 * plug-in's tables in a schema it creates. The overrides supply the config section, the JDBC
 * connection, double-quoted schema-qualified names and a CASCADE drop of the schema.
 */
package com.talnolio.notice;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * PostgreSQL storage in the test database, in a schema of its own, which the plug-in creates.
 */
class PostgresStorageIT extends DatabaseStorageIT {
    /**
     * The port comes from the system property notice.test.postgresql-port and defaults to 5432.
     */
    private static final int PORT = Integer.getInteger("notice.test.postgresql-port", 5432);
    private static final String SCHEMA = "notice_it";

    @Override
    String storageSection(int port) {
        return "storage:\n  method: postgresql\n  postgresql:\n    host: " + HOST + "\n    port: " + port
                + "\n    database: test\n    schema: " + SCHEMA + "\n    username: postgres\n    password: ''\n";
    }

    @Override
    int port() {
        return PORT;
    }

    @Override
    String displayName() {
        return "PostgreSQL";
    }

    @Override
    Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/test", "postgres", "");
    }

    @Override
    String table(String name) {
        // For example, table("notice_settings") gives "notice_it"."notice_settings".
        return "\"" + SCHEMA + "\".\"" + name + "\"";
    }

    @Override
    void dropStorage() throws SQLException {
        // CASCADE removes the schema's tables along with it, and IF EXISTS lets the drop succeed
        // when the schema is absent.
        execute("DROP SCHEMA IF EXISTS \"" + SCHEMA + "\" CASCADE");
    }
}
