package com.lannomex.android.bormdm.app.queue;

/**
 * Works off one queue. QueueProcessor runs processQueue on its own thread unless isAsync says the processor does
 * that itself. File senders name their processing sendPendingFiles; each processor overrides one of the two.
 */
public interface ItemProcessor {
    default boolean isAsync() {
        return false;
    }

    /** Returns how many items were processed. */
    default int processQueue() {
        return sendPendingFiles();
    }

    default int sendPendingFiles() {
        return processQueue();
    }

    default boolean isEnabled() {
        return true;
    }
}
