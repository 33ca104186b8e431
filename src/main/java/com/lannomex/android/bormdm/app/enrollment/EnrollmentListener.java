package com.lannomex.android.bormdm.app.enrollment;

/**
 * message and detailedMessage can each be null, also on failure.
 */
public interface EnrollmentListener {

    /**
     * Called when registration is done.
     *
     * @param message message to be displayed.
     */
    void onEnrollmentResult(boolean success, String message, String detailedMessage);
}
