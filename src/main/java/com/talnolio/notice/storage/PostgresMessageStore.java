/*
 * Keeps notice messages and a single settings row in PostgreSQL through a HikariCP connection
 * pool. initialize must succeed first: it replaces any earlier pool, then creates the schema, the
 * message table and the settings table, and adds any missing columns; until then every data method
 * fails in requireDataSource. Message edits address rows by 1-based position in ascending id
 * order, lock the target row, and return the list reloaded in the same repeatable-read
 * transaction. Settings live in the row with id 1, and on load any NULL column falls back to the
 * caller's defaults. The volatile pool reference is shared between the data methods and close.
 */
package com.talnolio.notice.storage;

import com.talnolio.notice.NoticeConfiguration;
import com.talnolio.notice.NoticeEntry;
import com.talnolio.notice.NoticeSettings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PostgresMessageStore implements DatabaseStore {
    /**
     * Applied by prepare to every statement this class creates, so no single query can block a
     * pooled connection for longer than this many seconds.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 10;

    private final Logger logger;
    private final PostgresSettings settings;
    /**
     * Both names are built once, already quoted, and spliced into SQL text, because JDBC
     * parameters cannot stand in for identifiers.
     */
    private final String messageTableSql;
    private final String settingsTableSql;
    /**
     * Readers copy this into a local once, so a concurrent close that nulls it cannot turn a
     * passed null check into a null dereference.
     */
    private volatile HikariDataSource dataSource;

    public PostgresMessageStore(Logger logger, PostgresSettings settings) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.messageTableSql = qualifiedName(settings.schema(), settings.table());
        this.settingsTableSql = qualifiedName(settings.schema(), settings.settingsTable());
    }

    public PostgresSettings settings() {
        return settings;
    }

    @Override
    public boolean isReady() {
        HikariDataSource current = dataSource;
        return current != null && !current.isClosed();
    }

    @Override
    public void initialize() throws SQLException {
        // Closing first releases a previous pool on re-initialization, and isReady reports false
        // while the new one is being built.
        close();
        loadDriver();

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("Notice-PostgreSQL");
        hikari.setDriverClassName("org.postgresql.Driver");
        hikari.setJdbcUrl(jdbcUrl());
        hikari.setUsername(settings.username());
        hikari.setPassword(settings.password());
        hikari.setMaximumPoolSize(settings.maximumPoolSize());
        hikari.setMinimumIdle(1);
        hikari.setConnectionTimeout(settings.connectTimeoutMs());
        // The validation timeout is the connect timeout clamped to 250..3000 ms: 10000 gives 3000,
        // 100 gives 250, and 1500 stays 1500.
        hikari.setValidationTimeout(Math.max(250L, Math.min(3_000L, settings.connectTimeoutMs())));
        // With a positive fail timeout, HikariCP tries to get a first connection while
        // constructing the pool and throws if it cannot within the connect timeout.
        hikari.setInitializationFailTimeout(settings.connectTimeoutMs());
        hikari.setKeepaliveTime(120_000L);
        hikari.setMaxLifetime(1_800_000L);
        hikari.setLeakDetectionThreshold(0L);

        HikariDataSource candidate = new HikariDataSource(hikari);
        // Published before schema setup because the ensure methods obtain connections through
        // requireDataSource, which reads this field.
        dataSource = candidate;
        try {
            ensureSchema();
            ensureMessageTableSchema();
            ensureSettingsTableSchema();
        } catch (SQLException | RuntimeException exception) {
            // The field is cleared before the half-built pool is closed, so isReady and
            // requireDataSource never hand out a pool that failed setup.
            dataSource = null;
            candidate.close();
            throw exception;
        }
    }

    @Override
    public void ensureSettingsRowExists(NoticeSettings defaults) throws SQLException {
        Objects.requireNonNull(defaults, "defaults");
        String sql = "INSERT INTO " + settingsTableSql
                + " (id, prefix, interval_seconds, shuffle, console, sync_interval_minutes) "
                + "VALUES (1, ?, ?, ?, ?, ?) "
                + "ON CONFLICT (id) DO NOTHING";
        try (Connection connection = requireDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql)) {
            bindSettings(statement, defaults);
            statement.executeUpdate();
        }
    }

    @Override
    public StoredNoticeState loadState(NoticeSettings defaults) throws SQLException {
        Objects.requireNonNull(defaults, "defaults");
        // Settings and messages are read in one read-only repeatable-read transaction, so both
        // come from the same snapshot.
        return inTransaction(true, connection -> new StoredNoticeState(
                loadSettings(connection, defaults),
                loadMessages(connection)));
    }

    @Override
    public List<NoticeEntry> addMessage(String message, String prefixOverride) throws SQLException {
        // Building the entry validates the input before any connection is taken, and its stored
        // fields are what get written.
        NoticeEntry entry = new NoticeEntry(message, prefixOverride);
        return inTransaction(false, connection -> {
            String sql = "INSERT INTO " + messageTableSql + " (message, prefix_override) VALUES (?, ?)";
            try (PreparedStatement statement = prepare(connection, sql)) {
                statement.setString(1, entry.message());
                statement.setString(2, entry.prefixOverride());
                statement.executeUpdate();
            }
            // If the table already held MAX_MESSAGES rows, this reload sees one extra row and
            // throws, so inTransaction rolls the insert back and the limit holds.
            return loadMessages(connection);
        });
    }

    @Override
    public List<NoticeEntry> setMessage(int index1Based, String message) throws SQLException {
        // Validated up front so bad text fails without touching the database.
        NoticeEntry.requireValidMessage(message);
        return inTransaction(false, connection -> {
            // The row is located and locked by position, then updated by its id, so a concurrent
            // writer cannot change which row the id names before this update.
            IndexedMessage target = findMessageByIndex(connection, index1Based);
            String sql = "UPDATE " + messageTableSql + " SET message = ? WHERE id = ?";
            try (PreparedStatement statement = prepare(connection, sql)) {
                statement.setString(1, message);
                statement.setInt(2, target.id());
                requireSingleRow(statement.executeUpdate());
            }
            return loadMessages(connection);
        });
    }

    @Override
    public List<NoticeEntry> setMessagePrefix(int index1Based, String prefixOverride) throws SQLException {
        // The prefix is normalized outside the transaction, and that normalized value is what gets
        // stored.
        String normalizedPrefix = NoticeEntry.normalizePrefixOverride(prefixOverride);
        return inTransaction(false, connection -> {
            IndexedMessage target = findMessageByIndex(connection, index1Based);
            String sql = "UPDATE " + messageTableSql + " SET prefix_override = ? WHERE id = ?";
            try (PreparedStatement statement = prepare(connection, sql)) {
                statement.setString(1, normalizedPrefix);
                statement.setInt(2, target.id());
                requireSingleRow(statement.executeUpdate());
            }
            return loadMessages(connection);
        });
    }

    @Override
    public RemovalResult removeMessage(int index1Based) throws SQLException {
        return inTransaction(false, connection -> {
            IndexedMessage target = findMessageByIndex(connection, index1Based);
            String sql = "DELETE FROM " + messageTableSql + " WHERE id = ?";
            try (PreparedStatement statement = prepare(connection, sql)) {
                statement.setInt(1, target.id());
                requireSingleRow(statement.executeUpdate());
            }
            // The deleted row's text is returned with the list as it stands after the delete;
            // later positions shift down by one.
            return new RemovalResult(target.message(), loadMessages(connection));
        });
    }

    @Override
    public ClearResult clearMessages() throws SQLException {
        return inTransaction(false, connection -> {
            int removed;
            try (PreparedStatement statement = prepare(connection, "DELETE FROM " + messageTableSql)) {
                removed = statement.executeUpdate();
            }
            // After deleting every row in this transaction the list is known to be empty, so no
            // reload is run.
            return new ClearResult(removed, List.of());
        });
    }

    @Override
    public MigrationResult migrateMessages(List<String> messages, boolean replace) throws SQLException {
        Objects.requireNonNull(messages, "messages");
        // Only the incoming count is checked here; with replace false, existing rows plus new ones
        // can still exceed the limit, and then the final loadMessages throws and everything rolls
        // back.
        requireMessageCountWithinLimit(messages.size());
        List<String> validated = new ArrayList<>(messages.size());
        // Every message is validated before a connection is taken, so one invalid entry rejects
        // the whole call with nothing written.
        for (String message : messages) {
            validated.add(NoticeEntry.requireValidMessage(message));
        }

        return inTransaction(false, connection -> {
            if (replace) {
                try (PreparedStatement statement = prepare(connection, "DELETE FROM " + messageTableSql)) {
                    statement.executeUpdate();
                }
            }

            int inserted = 0;
            if (!validated.isEmpty()) {
                String sql = "INSERT INTO " + messageTableSql + " (message, prefix_override) VALUES (?, NULL)";
                try (PreparedStatement statement = prepare(connection, sql)) {
                    for (String message : validated) {
                        statement.setString(1, message);
                        statement.addBatch();
                        // The count is of rows added to the batch, not of counts reported by
                        // executeBatch.
                        inserted++;
                    }
                    statement.executeBatch();
                }
            }
            return new MigrationResult(inserted, loadMessages(connection));
        });
    }

    @Override
    public void updateSettings(NoticeSettings updated) throws SQLException {
        Objects.requireNonNull(updated, "updated");
        // The upsert creates row 1 if absent, otherwise overwrites all five columns with the given
        // values.
        String sql = "INSERT INTO " + settingsTableSql
                + " (id, prefix, interval_seconds, shuffle, console, sync_interval_minutes) "
                + "VALUES (1, ?, ?, ?, ?, ?) "
                + "ON CONFLICT (id) DO UPDATE SET "
                + "prefix = EXCLUDED.prefix, "
                + "interval_seconds = EXCLUDED.interval_seconds, "
                + "shuffle = EXCLUDED.shuffle, "
                + "console = EXCLUDED.console, "
                + "sync_interval_minutes = EXCLUDED.sync_interval_minutes";
        // Runs as a single autocommitted statement rather than through inTransaction.
        try (Connection connection = requireDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql)) {
            bindSettings(statement, updated);
            statement.executeUpdate();
        }
    }

    @Override
    public void close() {
        HikariDataSource current = dataSource;
        // Nulled before closing so other threads stop obtaining connections from a pool that is
        // shutting down.
        dataSource = null;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "PostgreSQL 연결 풀을 닫는 중 오류가 발생했습니다.", exception);
        }
    }

    private List<NoticeEntry> loadMessages(Connection connection) throws SQLException {
        String sql = "SELECT id, message, prefix_override FROM " + messageTableSql
                + " ORDER BY id ASC LIMIT ?";
        try (PreparedStatement statement = prepare(connection, sql)) {
            // One row beyond the limit is fetched so an overfull table can be detected.
            statement.setInt(1, NoticeConfiguration.MAX_MESSAGES + 1);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<NoticeEntry> messages = new ArrayList<>();
                while (resultSet.next()) {
                    // Example: if MAX_MESSAGES were 3, LIMIT 4 returns up to four rows, and the
                    // fourth arrives when the list already holds 3, which raises the error instead
                    // of silently truncating.
                    if (messages.size() == NoticeConfiguration.MAX_MESSAGES) {
                        throw new SQLException("PostgreSQL 공지는 "
                                + NoticeConfiguration.MAX_MESSAGES + "개를 초과할 수 없습니다.");
                    }
                    // The id is read before conversion so an invalid row can be named in the
                    // error.
                    int id = resultSet.getInt(1);
                    try {
                        messages.add(new NoticeEntry(resultSet.getString(2), resultSet.getString(3)));
                    } catch (IllegalArgumentException | NullPointerException exception) {
                        throw new SQLException(
                                "PostgreSQL 공지 행이 올바르지 않습니다. id=" + id,
                                exception);
                    }
                }
                return messages;
            }
        }
    }

    private NoticeSettings loadSettings(Connection connection, NoticeSettings defaults) throws SQLException {
        String sql = "SELECT prefix, interval_seconds, shuffle, console, sync_interval_minutes "
                + "FROM " + settingsTableSql + " WHERE id = 1";
        try (PreparedStatement statement = prepare(connection, sql);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                // With no id 1 row, the defaults object is returned as is.
                return defaults;
            }
            String prefix = resultSet.getString(1);
            // These helpers keep SQL NULL distinct from 0 and false, which plain getInt and
            // getBoolean would conflate.
            Integer interval = nullableInt(resultSet, 2);
            Boolean shuffle = nullableBoolean(resultSet, 3);
            Boolean console = nullableBoolean(resultSet, 4);
            Integer syncMinutes = nullableInt(resultSet, 5);
            try {
                // Each NULL column falls back on its own: a row with interval_seconds NULL and
                // shuffle true yields defaults.intervalSeconds() and shuffle true.
                return new NoticeSettings(
                        prefix == null ? defaults.prefix() : prefix,
                        interval == null ? defaults.intervalSeconds() : interval,
                        shuffle == null ? defaults.shuffle() : shuffle,
                        console == null ? defaults.consoleOutput() : console,
                        syncMinutes == null ? defaults.syncIntervalMinutes() : syncMinutes);
            } catch (IllegalArgumentException exception) {
                // A stored value the settings constructor rejects becomes a SQLException naming
                // row 1.
                throw new SQLException("PostgreSQL 설정 행이 올바르지 않습니다. id=1", exception);
            }
        }
    }

    private IndexedMessage findMessageByIndex(Connection connection, int index1Based) throws SQLException {
        // Checked first so the OFFSET below is never negative.
        if (index1Based < 1) {
            throw new IllegalArgumentException("번호는 1 이상의 정수여야 합니다.");
        }
        String sql = "SELECT id, message FROM " + messageTableSql
                + " ORDER BY id ASC LIMIT 1 OFFSET ? FOR UPDATE";
        try (PreparedStatement statement = prepare(connection, sql)) {
            statement.setInt(1, index1Based - 1);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // This propagates through inTransaction, which rolls back before rethrowing.
                    throw new IllegalArgumentException("해당 번호의 공지가 없습니다: " + index1Based);
                }
                return new IndexedMessage(resultSet.getInt(1), resultSet.getString(2));
            }
        }
    }

    private void ensureSchema() throws SQLException {
        try (Connection connection = requireDataSource().getConnection()) {
            // Metadata is checked first so no CREATE SCHEMA statement is issued when the schema
            // already exists.
            if (schemaExists(connection)) {
                return;
            }
            try (PreparedStatement statement = prepare(connection,
                    "CREATE SCHEMA IF NOT EXISTS " + quote(settings.schema()))) {
                statement.execute();
            }
        }
    }

    private boolean schemaExists(Connection connection) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet schemas = metadata.getSchemas(null, settings.schema())) {
            return schemas.next();
        }
    }

    private void ensureMessageTableSchema() throws SQLException {
        // BY DEFAULT identity generates ids when none are supplied but still accepts explicit
        // ones.
        String sql = """
                CREATE TABLE IF NOT EXISTS %s (
                    id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
                    message TEXT NOT NULL,
                    prefix_override TEXT NULL
                )
                """.formatted(messageTableSql);
        executeSchemaStatement(sql);
        // ADD COLUMN IF NOT EXISTS adds the column to an existing table that lacks it and does
        // nothing otherwise.
        ensureColumn(messageTableSql, "prefix_override", "TEXT NULL");
    }

    private void ensureSettingsTableSchema() throws SQLException {
        String sql = """
                CREATE TABLE IF NOT EXISTS %s (
                    id INTEGER PRIMARY KEY,
                    prefix TEXT NULL,
                    interval_seconds INTEGER NULL,
                    shuffle BOOLEAN NULL,
                    console BOOLEAN NULL,
                    sync_interval_minutes INTEGER NULL
                )
                """.formatted(settingsTableSql);
        executeSchemaStatement(sql);
        // Each settings column is ensured separately, so a table lacking any subset of them gains
        // exactly the missing ones.
        ensureColumn(settingsTableSql, "prefix", "TEXT NULL");
        ensureColumn(settingsTableSql, "interval_seconds", "INTEGER NULL");
        ensureColumn(settingsTableSql, "shuffle", "BOOLEAN NULL");
        ensureColumn(settingsTableSql, "console", "BOOLEAN NULL");
        ensureColumn(settingsTableSql, "sync_interval_minutes", "INTEGER NULL");
    }

    private void executeSchemaStatement(String sql) throws SQLException {
        // Each DDL statement runs on its own autocommitted connection, so earlier statements stay
        // applied even if a later one fails.
        try (Connection connection = requireDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql)) {
            statement.execute();
        }
    }

    private void ensureColumn(String qualifiedTable, String column, String definition) throws SQLException {
        // The column name is quoted, while the definition text is appended unchanged.
        String sql = "ALTER TABLE " + qualifiedTable + " ADD COLUMN IF NOT EXISTS "
                + quote(column) + " " + definition;
        executeSchemaStatement(sql);
    }

    private String jdbcUrl() {
        // Both timeouts are passed to the driver in whole seconds, rounded up by timeoutSeconds;
        // sslMode is appended unchanged from settings.
        return "jdbc:postgresql://" + settings.host() + ":" + settings.port() + "/" + settings.database()
                + "?connectTimeout=" + timeoutSeconds(settings.connectTimeoutMs())
                + "&socketTimeout=" + timeoutSeconds(settings.socketTimeoutMs())
                + "&sslmode=" + settings.sslMode()
                + "&tcpKeepAlive=true"
                + "&ApplicationName=Notice";
    }

    private HikariDataSource requireDataSource() throws SQLException {
        HikariDataSource current = dataSource;
        // A closed pool is treated the same as no pool, so calls after close fail with a
        // SQLException.
        if (current == null || current.isClosed()) {
            throw new SQLException("PostgreSQL 저장소가 초기화되지 않았습니다.");
        }
        return current;
    }

    private <T> T inTransaction(boolean readOnly, SqlWork<T> work) throws SQLException {
        try (Connection connection = requireDataSource().getConnection()) {
            // Isolation, read-only mode and manual commit are set before the work runs so every
            // statement inside shares one transaction.
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            connection.setReadOnly(readOnly);
            connection.setAutoCommit(false);
            try {
                T result = work.execute(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException exception) {
                try {
                    // Any SQL or runtime failure, including argument errors from
                    // findMessageByIndex, undoes the work.
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    // A failed rollback is attached as suppressed so the original exception stays
                    // the one thrown.
                    exception.addSuppressed(rollbackFailure);
                }
                throw exception;
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
        return statement;
    }

    /**
     * Parameter positions match the column list shared by the insert and upsert statements.
     */
    private static void bindSettings(PreparedStatement statement, NoticeSettings settings) throws SQLException {
        statement.setString(1, settings.prefix());
        statement.setInt(2, settings.intervalSeconds());
        statement.setBoolean(3, settings.shuffle());
        statement.setBoolean(4, settings.consoleOutput());
        statement.setInt(5, settings.syncIntervalMinutes());
    }

    private static Integer nullableInt(ResultSet resultSet, int index) throws SQLException {
        int value = resultSet.getInt(index);
        // wasNull must be called right after the getter; getInt returns 0 for SQL NULL.
        return resultSet.wasNull() ? null : value;
    }

    private static Boolean nullableBoolean(ResultSet resultSet, int index) throws SQLException {
        boolean value = resultSet.getBoolean(index);
        return resultSet.wasNull() ? null : value;
    }

    private static void requireSingleRow(int updatedRows) throws SQLException {
        // Any count other than one, including zero for a row removed meanwhile, fails so the
        // transaction rolls back.
        if (updatedRows != 1) {
            throw new SQLException("예상한 행을 변경하지 못했습니다. changedRows=" + updatedRows);
        }
    }

    private static void requireMessageCountWithinLimit(int size) {
        if (size > NoticeConfiguration.MAX_MESSAGES) {
            // This is an IllegalArgumentException, raised before any connection is opened.
            throw new IllegalArgumentException("PostgreSQL 공지는 "
                    + NoticeConfiguration.MAX_MESSAGES + "개를 초과할 수 없습니다.");
        }
    }

    private static int timeoutSeconds(int timeoutMs) {
        // Rounds up to whole seconds with a floor of 1: 1500 gives 2, 1000 gives 1, 0 gives 1.
        return Math.max(1, (timeoutMs + 999) / 1000);
    }

    private static String qualifiedName(String schema, String table) {
        return quote(schema) + "." + quote(table);
    }

    private static String quote(String identifier) {
        // Double quotes make PostgreSQL keep the identifier's exact case.
        return '"' + identifier + '"';
    }

    private static void loadDriver() throws SQLException {
        try {
            // Loading the class registers the driver; a missing class becomes a SQLException so
            // initialize fails with one exception type.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException exception) {
            throw new SQLException("PostgreSQL JDBC 드라이버를 찾을 수 없습니다.", exception);
        }
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T execute(Connection connection) throws SQLException;
    }

    /**
     * The id targets the update or delete; the message text is what removeMessage reports back.
     */
    private record IndexedMessage(int id, String message) {
    }
}
