/*
 * Declares the operations of a SQL-backed notice store, with immutable result records that return
 * the updated message list to the caller.
 */
package com.talnolio.notice.storage;

import com.talnolio.notice.NoticeEntry;
import com.talnolio.notice.NoticeSettings;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * SQL 저장소를 내부 모델로 노출하는 공통 인터페이스입니다. 동기 메서드는 반드시
 * {@link DatabaseStorageController}의 단일 스레드를 통해서만 호출되어야 합니다.
 */
public interface DatabaseStore extends AutoCloseable {
    /**
     * The controller reuses a store or runs an operation on it only while this is true.
     */
    boolean isReady();

    @Override
    void close();

    void initialize() throws SQLException;

    void ensureSettingsRowExists(NoticeSettings defaults) throws SQLException;

    StoredNoticeState loadState(NoticeSettings defaults) throws SQLException;

    List<NoticeEntry> addMessage(String message, String prefixOverride) throws SQLException;

    List<NoticeEntry> setMessage(int index1Based, String message) throws SQLException;

    List<NoticeEntry> setMessagePrefix(int index1Based, String prefixOverride) throws SQLException;

    RemovalResult removeMessage(int index1Based) throws SQLException;

    ClearResult clearMessages() throws SQLException;

    MigrationResult migrateMessages(List<String> messages, boolean replace) throws SQLException;

    void updateSettings(NoticeSettings settings) throws SQLException;

    record StoredNoticeState(NoticeSettings settings, List<NoticeEntry> messages) {
        public StoredNoticeState {
            // List.copyOf rejects a null list or null entries and yields an unmodifiable copy, so
            // later changes to the source list do not show here.
            settings = Objects.requireNonNull(settings, "settings");
            messages = List.copyOf(messages);
        }
    }

    record RemovalResult(String removedMessage, List<NoticeEntry> messages) {
        public RemovalResult {
            // Copied the same way; removedMessage is not checked for null.
            messages = List.copyOf(messages);
        }
    }

    record ClearResult(int removedCount, List<NoticeEntry> messages) {
        public ClearResult {
            messages = List.copyOf(messages);
        }
    }

    record MigrationResult(int migratedCount, List<NoticeEntry> messages) {
        public MigrationResult {
            messages = List.copyOf(messages);
        }
    }

}
