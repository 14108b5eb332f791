/*
 * Stores notice messages and one settings row in MariaDB, using a HikariCP connection pool.
 * initialize must run first. It closes any earlier pool, can create the database, opens a new
 * pool, then creates or extends both tables; until then, and after close, every data operation
 * fails in requireDataSource with an SQLException. Message changes run in REPEATABLE READ
 * transactions through inTransaction. They find a row by its 1-based position in id order with a
 * locking select, and return the reloaded message list as committed. Settings live in a single row
 * with id 1, written by auto-committed upserts; loadState reads that row and the messages in one
 * read-only transaction, filling null columns from the caller's defaults.
 */
package com.talnolio.notice.storage;

import com.talnolio.notice.NoticeEntry;
import com.talnolio.notice.NoticeSettings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MariaDbMessageStore implements AutoCloseable {
    /**
     * Set on every statement by prepare, so no single query waits longer than this many seconds.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 10;
    /**
     * Caps both the input to migrateMessages and the number of rows loadMessages will accept from
     * the table.
     */
    private static final int MAX_MESSAGE_COUNT = 10000;

    private final Logger logger;
    private final MariaDbSettings settings;
    private final String messageTableSql;
    private final String settingsTableSql;
    /**
     * Null means not ready. Readers copy it into a local once, so a concurrent close cannot null
     * it between their check and their use.
     */
    private volatile HikariDataSource dataSource;

    public MariaDbMessageStore(Logger logger, MariaDbSettings settings) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.settings = Objects.requireNonNull(settings, "settings");
        // The backtick-qualified names are built once and concatenated into every statement,
        // because identifiers cannot be bound as parameters.
        this.messageTableSql = qualifiedName(settings.database(), settings.table());
        this.settingsTableSql = qualifiedName(
            settings.database(),
            settings.settingsTable()
        );
    }

    public MariaDbSettings settings() {
        return settings;
    }

    public boolean isReady() {
        HikariDataSource current = dataSource;
        return current != null && !current.isClosed();
    }

    public void initialize() throws SQLException {
        // Closing first means calling initialize again replaces the old pool instead of leaking
        // it; the store reports not ready until this method succeeds.
        close();
        loadDriver();
        // This must come before the pool, because the pool's URL names the database and connecting
        // to a missing one would fail.
        if (settings.createDatabase()) {
            createDatabaseIfMissing();
        }

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("Notice-MariaDB");
        hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl(jdbcUrl(true));
        hikari.setUsername(settings.username());
        hikari.setPassword(settings.password());
        hikari.setMaximumPoolSize(settings.maximumPoolSize());
        hikari.setMinimumIdle(1);
        hikari.setConnectionTimeout(settings.connectTimeoutMs());
        // Clamped to 250–3000 ms: a 100 ms connect timeout gives 250, 1000 gives 1000, and 5000
        // gives 3000.
        hikari.setValidationTimeout(Math.max(
            250L,
            Math.min(3_000L, settings.connectTimeoutMs())
        ));
        // With a positive value, HikariCP tries to obtain a first connection while the pool is
        // built, so an unreachable server fails here rather than on first use.
        hikari.setInitializationFailTimeout(settings.connectTimeoutMs());
        hikari.setKeepaliveTime(120_000L);
        hikari.setMaxLifetime(1_800_000L);
        hikari.setLeakDetectionThreshold(0L);

        HikariDataSource candidate = new HikariDataSource(hikari);
        // Published before the schema steps because they obtain connections through
        // requireDataSource.
        dataSource = candidate;
        try {
            ensureMessageTableSchema();
            ensureSettingsTableSchema();
        } catch (SQLException | RuntimeException exception) {
            // On a schema failure the half-built pool is cleared and closed, so isReady stays
            // false and the caller sees the original exception.
            dataSource = null;
            candidate.close();
            throw exception;
        }
    }

    /**
     * The no-op duplicate-key clause keeps an existing row untouched, so the defaults are written
     * only when row 1 is missing.
     */
    public void ensureSettingsRowExists(NoticeSettings defaults)
        throws SQLException {
        Objects.requireNonNull(defaults, "defaults");

        String sql =
            "INSERT INTO " + settingsTableSql + " " +
            "(id, prefix, interval_seconds, shuffle, console, sync_interval_minutes) " +
            "VALUES (1, ?, ?, ?, ?, ?) " +
            "ON DUPLICATE KEY UPDATE id = id";

        try (
            Connection connection = requireDataSource().getConnection();
            PreparedStatement statement = prepare(connection, sql)
        ) {
            bindSettings(statement, defaults);
            statement.executeUpdate();
        }
    }

    public StoredNoticeState loadState(NoticeSettings defaults)
        throws SQLException {
        Objects.requireNonNull(defaults, "defaults");
        // One read-only transaction gives settings and messages from the same snapshot.
        return inTransaction(
            true,
            connection ->
                new StoredNoticeState(
                    loadSettings(connection, defaults),
                    loadMessages(connection)
                )
        );
    }

    public List<NoticeEntry> addMessage(String message, String prefixOverride)
        throws SQLException {
        // Constructing the entry first means any exception it raises for the message or prefix is
        // thrown before a connection is taken.
        NoticeEntry entry = new NoticeEntry(message, prefixOverride);
        return inTransaction(
            false,
            connection -> {
                String sql = "INSERT INTO " + messageTableSql + " (message, prefix_override) VALUES (?, ?)";
                try (PreparedStatement statement = prepare(connection, sql)) {
                    statement.setString(1, entry.message());
                    statement.setString(2, entry.prefixOverride());
                    statement.executeUpdate();
                }
                // If the insert pushes the table past MAX_MESSAGE_COUNT, loadMessages throws and
                // inTransaction rolls the insert back.
                return loadMessages(connection);
            }
        );
    }

    public List<NoticeEntry> setMessage(int index1Based, String message)
        throws SQLException {
        // Validated before the transaction, so an invalid message never opens a connection.
        NoticeEntry.requireValidMessage(message);
        return inTransaction(
            false,
            connection -> {
                // Locks the target row until commit, so a concurrent change to the same position
                // waits instead of interleaving.
                IndexedMessage target = findMessageByIndex(
                    connection,
                    index1Based
                );
                String sql =
                    "UPDATE " +
                    messageTableSql +
                    " SET message = ? WHERE id = ?";
                try (PreparedStatement statement = prepare(connection, sql)) {
                    statement.setString(1, message);
                    statement.setInt(2, target.id());
                    // Any count other than 1 throws, which rolls back the transaction.
                    requireSingleRow(statement.executeUpdate());
                }
                return loadMessages(connection);
            }
        );
    }

    public List<NoticeEntry> setMessagePrefix(
        int index1Based,
        String prefixOverride
    )
        throws SQLException {
        // Normalized once, outside the transaction, so the same value is written whichever row is
        // found.
        String normalizedPrefix = NoticeEntry.normalizePrefixOverride(
            prefixOverride
        );
        return inTransaction(
            false,
            connection -> {
                IndexedMessage target = findMessageByIndex(
                    connection,
                    index1Based
                );
                String sql =
                    "UPDATE " +
                    messageTableSql +
                    " SET prefix_override = ? WHERE id = ?";
                try (PreparedStatement statement = prepare(connection, sql)) {
                    statement.setString(1, normalizedPrefix);
                    statement.setInt(2, target.id());
                    requireSingleRow(statement.executeUpdate());
                }
                return loadMessages(connection);
            }
        );
    }

    public RemovalResult removeMessage(int index1Based) throws SQLException {
        return inTransaction(
            false,
            connection -> {
                IndexedMessage target = findMessageByIndex(
                    connection,
                    index1Based
                );
                String sql =
                    "DELETE FROM " + messageTableSql + " WHERE id = ?";
                try (PreparedStatement statement = prepare(connection, sql)) {
                    statement.setInt(1, target.id());
                    requireSingleRow(statement.executeUpdate());
                }
                // The removed text comes from the locking select, taken before the delete.
                return new RemovalResult(target.message(), loadMessages(connection));
            }
        );
    }

    public ClearResult clearMessages() throws SQLException {
        return inTransaction(
            false,
            connection -> {
                // Deletes every row and reports the driver's affected-row count. The empty list is
                // returned without reloading, since nothing remains inside this transaction.
                String sql = "DELETE FROM " + messageTableSql;
                try (PreparedStatement statement = prepare(connection, sql)) {
                    int removed = statement.executeUpdate();
                    return new ClearResult(removed, List.of());
                }
            }
        );
    }

    public MigrationResult migrateMessages(
        List<String> messages,
        boolean replace
    )
        throws SQLException {
        Objects.requireNonNull(messages, "messages");
        // Only the input size is checked here. Without replace, 9000 existing plus 2000 new rows
        // make 11000, and loadMessages then throws so the whole migration rolls back.
        requireMessageCountWithinLimit(messages.size());
        // Every message is validated before any database work, so one bad entry aborts the call
        // with nothing deleted or inserted.
        List<String> validated = new ArrayList<>(messages.size());
        for (String message : messages) {
            validated.add(NoticeEntry.requireValidMessage(message));
        }

        return inTransaction(
            false,
            connection -> {
                // The delete runs in the same transaction as the inserts, so a failed insert
                // restores the old rows too.
                if (replace) {
                    try (
                        PreparedStatement statement = prepare(
                            connection,
                            "DELETE FROM " + messageTableSql
                        )
                    ) {
                        statement.executeUpdate();
                    }
                }

                int inserted = 0;
                if (!validated.isEmpty()) {
                    String sql =
                        "INSERT INTO " +
                        messageTableSql +
                        " (message, prefix_override) VALUES (?, NULL)";
                    try (PreparedStatement statement = prepare(connection, sql)) {
                        for (String validatedMessage : validated) {
                            statement.setString(1, validatedMessage);
                            statement.addBatch();
                            // Counts rows added to the batch, which equals validated.size(),
                            // rather than the per-row counts the driver returns.
                            inserted++;
                        }
                        statement.executeBatch();
                    }
                }
                return new MigrationResult(inserted, loadMessages(connection));
            }
        );
    }

    public void updateSettings(NoticeSettings updated) throws SQLException {
        Objects.requireNonNull(updated, "updated");
        // Same column order as ensureSettingsRowExists, but a duplicate key overwrites all five
        // columns with the new values.
        String sql =
            "INSERT INTO " + settingsTableSql + " " +
            "(id, prefix, interval_seconds, shuffle, console, sync_interval_minutes) " +
            "VALUES (1, ?, ?, ?, ?, ?) " +
            "ON DUPLICATE KEY UPDATE "
            + "prefix = VALUES(prefix), "
            + "interval_seconds = VALUES(interval_seconds), "
            + "shuffle = VALUES(shuffle), "
            + "console = VALUES(console), "
            + "sync_interval_minutes = VALUES(sync_interval_minutes)";

        try (
            Connection connection = requireDataSource().getConnection();
            PreparedStatement statement = prepare(connection, sql)
        ) {
            bindSettings(statement, updated);
            statement.executeUpdate();
        }
    }

    @Override
    public void close() {
        // The field is cleared before closing, so concurrent callers see not ready rather than a
        // closing pool.
        HikariDataSource current = dataSource;
        dataSource = null;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (RuntimeException exception) {
            // A runtime failure while closing is logged and swallowed, so close never throws;
            // initialize depends on this when it calls close first.
            logger.log(
                Level.WARNING,
                "MariaDB 연결 풀을 닫는 중 오류가 발생했습니다.",
                exception
            );
        }
    }

    private List<NoticeEntry> loadMessages(Connection connection)
        throws SQLException {
        String sql =
            "SELECT id, message, prefix_override FROM " +
            messageTableSql +
            " ORDER BY id ASC LIMIT ?";
        try (PreparedStatement statement = prepare(connection, sql)) {
            // Fetching one row past the cap lets the loop tell exactly MAX_MESSAGE_COUNT rows
            // apart from too many. With 10001 rows, the 10001st arrives when the list already
            // holds 10000, and the loop throws.
            statement.setInt(1, MAX_MESSAGE_COUNT + 1);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<NoticeEntry> messages = new ArrayList<>();
                while (resultSet.next()) {
                    if (messages.size() == MAX_MESSAGE_COUNT) {
                        throw new SQLException(
                            "MariaDB 공지는 " +
                            MAX_MESSAGE_COUNT +
                            "개를 초과할 수 없습니다."
                        );
                    }

                    // Read before the entry is built, so a rejected row can be named by its id in
                    // the exception.
                    int id = resultSet.getInt(1);
                    try {
                        messages.add(
                            new NoticeEntry(
                                resultSet.getString(2),
                                resultSet.getString(3)
                            )
                        );
                    } catch (
                        IllegalArgumentException | NullPointerException exception
                    ) {
                        // Validation failures from NoticeEntry are rethrown as SQLException, so a
                        // corrupt row looks like a storage error to callers and triggers rollback.
                        throw new SQLException(
                            "MariaDB 공지 행이 올바르지 않습니다. id=" + id,
                            exception
                        );
                    }
                }
                return messages;
            }
        }
    }

    private NoticeSettings loadSettings(
        Connection connection,
        NoticeSettings defaults
    )
        throws SQLException {
        String sql =
            "SELECT prefix, interval_seconds, shuffle, console, sync_interval_minutes FROM " +
            settingsTableSql +
            " WHERE id = 1";
        try (PreparedStatement statement = prepare(connection, sql)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // With no row yet, the caller's defaults are returned unchanged.
                    return defaults;
                }
                String prefix = resultSet.getString(1);
                Integer interval = nullableInt(resultSet, 2);
                Boolean shuffle = nullableBoolean(resultSet, 3);
                Boolean console = nullableBoolean(resultSet, 4);
                Integer syncMinutes = nullableInt(resultSet, 5);
                try {
                    // Each null column falls back to its own default on its own, so a row with
                    // only prefix set keeps the default interval, shuffle, console and sync
                    // values.
                    return new NoticeSettings(
                        prefix == null ? defaults.prefix() : prefix,
                        interval == null ? defaults.intervalSeconds() : interval,
                        shuffle == null ? defaults.shuffle() : shuffle,
                        console == null ? defaults.consoleOutput() : console,
                        syncMinutes == null
                            ? defaults.syncIntervalMinutes()
                            : syncMinutes
                    );
                } catch (IllegalArgumentException exception) {
                    // Values that NoticeSettings rejects, such as an out-of-range interval,
                    // surface as an SQLException rather than an IllegalArgumentException.
                    throw new SQLException(
                        "MariaDB 설정 행이 올바르지 않습니다. id=1",
                        exception
                    );
                }
            }
        }
    }

    private IndexedMessage findMessageByIndex(
        Connection connection,
        int index1Based
    )
        throws SQLException {
        // This check needs no query; like the not-found case, it throws IllegalArgumentException,
        // which inTransaction rolls back and rethrows.
        if (index1Based < 1) {
            throw new IllegalArgumentException("번호는 1 이상의 정수여야 합니다.");
        }

        String sql =
            "SELECT id, message FROM " +
            messageTableSql +
            " ORDER BY id ASC LIMIT 1 OFFSET ? FOR UPDATE";
        try (PreparedStatement statement = prepare(connection, sql)) {
            // The position maps to a zero-based offset in id order: index 3 gives OFFSET 2, the
            // third-lowest id. Gaps left by deleted ids do not shift positions.
            statement.setInt(1, index1Based - 1);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new IllegalArgumentException(
                        "해당 번호의 공지가 없습니다: " + index1Based
                    );
                }
                // The returned id pins later statements to the locked row instead of resolving the
                // position again.
                return new IndexedMessage(
                    resultSet.getInt(1),
                    resultSet.getString(2)
                );
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so ensureColumn adds
     * prefix_override to a table that was created without it.
     */
    private void ensureMessageTableSchema() throws SQLException {
        String sql =
            """
            CREATE TABLE IF NOT EXISTS %s (
                id INT NOT NULL AUTO_INCREMENT,
                message TEXT NOT NULL,
                prefix_override TEXT NULL,
                PRIMARY KEY (id)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
            """.formatted(messageTableSql);
        executeSchemaStatement(sql);
        ensureColumn(settings.table(), "prefix_override", "TEXT NULL");
    }

    /**
     * Each column is also ensured one by one, so an older settings table gains any column it
     * lacks.
     */
    private void ensureSettingsTableSchema() throws SQLException {
        String sql =
            """
            CREATE TABLE IF NOT EXISTS %s (
                id INT NOT NULL,
                prefix TEXT NULL,
                interval_seconds INT NULL,
                shuffle TINYINT(1) NULL,
                console TINYINT(1) NULL,
                sync_interval_minutes INT NULL,
                PRIMARY KEY (id)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
            """.formatted(settingsTableSql);
        executeSchemaStatement(sql);
        ensureColumn(settings.settingsTable(), "prefix", "TEXT NULL");
        ensureColumn(settings.settingsTable(), "interval_seconds", "INT NULL");
        ensureColumn(settings.settingsTable(), "shuffle", "TINYINT(1) NULL");
        ensureColumn(settings.settingsTable(), "console", "TINYINT(1) NULL");
        ensureColumn(
            settings.settingsTable(),
            "sync_interval_minutes",
            "INT NULL"
        );
    }

    /**
     * Each schema step takes its own pooled connection in auto-commit mode.
     */
    private void executeSchemaStatement(String sql) throws SQLException {
        try (
            Connection connection = requireDataSource().getConnection();
            PreparedStatement statement = prepare(connection, sql)
        ) {
            statement.execute();
        }
    }

    /**
     * Checks metadata first and alters only when the column is absent. A "column already exists"
     * SQLState (42S21) from the ALTER is ignored, which covers another process adding the column
     * between the check and the statement.
     */
    private void ensureColumn(String table, String column, String definition)
        throws SQLException {
        try (Connection connection = requireDataSource().getConnection()) {
            if (columnExists(connection, table, column)) {
                return;
            }
            String sql =
                "ALTER TABLE " +
                qualifiedName(settings.database(), table) +
                " ADD COLUMN `" +
                column +
                "` " +
                definition;
            try (PreparedStatement statement = prepare(connection, sql)) {
                statement.execute();
            } catch (SQLException exception) {
                if (!"42S21".equals(exception.getSQLState())) {
                    throw exception;
                }
            }
        }
    }

    private boolean columnExists(
        Connection connection,
        String table,
        String column
    )
        throws SQLException {
        // Searches with the database as the catalog argument; the column exists if any metadata
        // row comes back.
        DatabaseMetaData metadata = connection.getMetaData();
        try (
            ResultSet resultSet = metadata.getColumns(
                settings.database(),
                null,
                table,
                column
            )
        ) {
            return resultSet.next();
        }
    }

    /**
     * Uses DriverManager with a URL that has no database path, because the pool cannot connect
     * until the database exists.
     */
    private void createDatabaseIfMissing() throws SQLException {
        String sql =
            "CREATE DATABASE IF NOT EXISTS `" +
            settings.database() +
            "` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
        try (
            Connection connection = DriverManager.getConnection(
                jdbcUrl(false),
                settings.username(),
                settings.password()
            );
            PreparedStatement statement = prepare(connection, sql)
        ) {
            statement.execute();
        }
    }

    private String jdbcUrl(boolean includeDatabase) {
        String databasePath = includeDatabase ? "/" + settings.database() : "/";
        return (
            "jdbc:mariadb://" +
            settings.host() +
            ":" +
            settings.port() +
            databasePath +
            "?connectTimeout=" +
            settings.connectTimeoutMs() +
            "&socketTimeout=" +
            settings.socketTimeoutMs() +
            "&sslMode=" +
            settings.sslMode() +
            "&allowLocalInfile=false"
        );
    }

    private HikariDataSource requireDataSource() throws SQLException {
        HikariDataSource current = dataSource;
        // A pool that another thread already closed counts as not initialized.
        if (current == null || current.isClosed()) {
            throw new SQLException("MariaDB 저장소가 초기화되지 않았습니다.");
        }
        return current;
    }

    /**
     * Runs work on one connection with auto-commit off, commits on success, and returns its
     * result. The connection is closed by try-with-resources in every case.
     */
    private <T> T inTransaction(boolean readOnly, SqlWork<T> work)
        throws SQLException {
        try (Connection connection = requireDataSource().getConnection()) {
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            connection.setReadOnly(readOnly);
            connection.setAutoCommit(false);
            try {
                T result = work.execute(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException exception) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                throw exception;
            }
        }
    }

    /**
     * Every statement in the class goes through here, so all of them get the same query timeout.
     */
    private static PreparedStatement prepare(
        Connection connection,
        String sql
    )
        throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
        return statement;
    }

    /**
     * The parameter order must match the column list in both settings upserts: prefix, interval,
     * shuffle, console, sync minutes.
     */
    private static void bindSettings(
        PreparedStatement statement,
        NoticeSettings settings
    )
        throws SQLException {
        statement.setString(1, settings.prefix());
        statement.setInt(2, settings.intervalSeconds());
        statement.setBoolean(3, settings.shuffle());
        statement.setBoolean(4, settings.consoleOutput());
        statement.setInt(5, settings.syncIntervalMinutes());
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
     * value.
     */
    private static Integer nullableInt(
        ResultSet resultSet,
        int index
    )
        throws SQLException {
        int value = resultSet.getInt(index);
        return resultSet.wasNull() ? null : value;
    }

    private static Boolean nullableBoolean(
        ResultSet resultSet,
        int index
    )
        throws SQLException {
        // getBoolean returns false for SQL NULL; wasNull marks the column as missing so its
        // default is used.
        boolean value = resultSet.getBoolean(index);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Used after each update or delete by id: 0 means the locked row is gone, and anything other
     * than 1 aborts the transaction.
     */
    private static void requireSingleRow(int updatedRows) throws SQLException {
        if (updatedRows != 1) {
            throw new SQLException(
                "예상한 행을 변경하지 못했습니다. changedRows=" + updatedRows
            );
        }
    }

    /**
     * Throws IllegalArgumentException, not SQLException, because it rejects caller input before
     * any database work.
     */
    private static void requireMessageCountWithinLimit(int size) {
        if (size > MAX_MESSAGE_COUNT) {
            throw new IllegalArgumentException(
                "MariaDB 공지는 " +
                MAX_MESSAGE_COUNT +
                "개를 초과할 수 없습니다."
            );
        }
    }

    /**
     * Wraps both parts in backticks: database notice and table messages give `notice`.`messages`.
     */
    private static String qualifiedName(String database, String table) {
        return "`" + database + "`.`" + table + "`";
    }

    /**
     * Fails with an SQLException naming the missing driver, rather than a later connection error.
     */
    private static void loadDriver() throws SQLException {
        try {
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException exception) {
            throw new SQLException(
                "MariaDB JDBC 드라이버를 찾을 수 없습니다.",
                exception
            );
        }
    }

    /**
     * List.copyOf gives each result an unmodifiable list and throws on a null list or null
     * elements.
     */
    public record StoredNoticeState(
        NoticeSettings settings,
        List<NoticeEntry> messages
    ) {
        public StoredNoticeState {
            settings = Objects.requireNonNull(settings, "settings");
            messages = List.copyOf(messages);
        }
    }

    public record RemovalResult(
        String removedMessage,
        List<NoticeEntry> messages
    ) {
        public RemovalResult {
            messages = List.copyOf(messages);
        }
    }

    public record ClearResult(int removedCount, List<NoticeEntry> messages) {
        public ClearResult {
            messages = List.copyOf(messages);
        }
    }

    public record MigrationResult(int migratedCount, List<NoticeEntry> messages) {
        public MigrationResult {
            messages = List.copyOf(messages);
        }
    }

    /**
     * Holds the row id used for the follow-up statement and the text returned by removeMessage.
     */
    private record IndexedMessage(int id, String message) {
    }

    /**
     * A function type that may throw SQLException, which the java.util.function interfaces do not
     * allow.
     */
    @FunctionalInterface
    private interface SqlWork<T> {
        T execute(Connection connection) throws SQLException;
    }
}
