package com.talnolio.notice.storage;

/** Adapter configuration shared by the controller. */
public interface DatabaseSettings {
    /**
     * Compared with equals to decide whether the active store can be reused.
     */
    StorageMethod method();
}
