// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class PhoneRestrictionPolicy {

    private final List<String> incomingRestrictions = new ArrayList<>();
    private final List<String> outgoingRestrictions = new ArrayList<>();
    private final List<String> incomingExceptions = new ArrayList<>();
    private final List<String> outgoingExceptions = new ArrayList<>();

    PhoneRestrictionPolicy() {
    }

    /**
     * Patterns are stored with no permission check, unlike Knox, which throws SecurityException
     * when the admin lacks the phone restriction permission.
     */
    public synchronized boolean addIncomingCallRestriction(String pattern) {
        return incomingRestrictions.add(pattern);
    }

    public synchronized boolean removeIncomingCallRestriction() {
        incomingRestrictions.clear();
        return true;
    }

    public synchronized boolean addOutgoingCallRestriction(String pattern) {
        return outgoingRestrictions.add(pattern);
    }

    public synchronized boolean removeOutgoingCallRestriction() {
        outgoingRestrictions.clear();
        return true;
    }

    public synchronized boolean addIncomingCallExceptionPattern(String pattern) {
        return incomingExceptions.add(pattern);
    }

    public synchronized boolean removeIncomingCallExceptionPattern() {
        incomingExceptions.clear();
        return true;
    }

    public synchronized boolean addOutgoingCallExceptionPattern(String pattern) {
        return outgoingExceptions.add(pattern);
    }

    public synchronized boolean removeOutgoingCallExceptionPattern() {
        outgoingExceptions.clear();
        return true;
    }
}
