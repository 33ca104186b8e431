// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class EmailPolicy {

    private boolean accountAdditionAllowed = true;

    EmailPolicy() {
    }

    public synchronized boolean allowAccountAddition(boolean allow) {
        accountAdditionAllowed = allow;
        return true;
    }
}
