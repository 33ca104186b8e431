// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmailAccountPolicy {

    // Account id -> {login, incoming server, incoming protocol}.
    private final Map<Long, String[]> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    EmailAccountPolicy() {
    }

    public synchronized long addNewAccount(String emailAddress, String inProtocol, String inServerAddress, int inPort,
                                           String inLogin, String inPassword, String outProtocol,
                                           String outServerAddress, int outPort, String outLogin, String outPassword) {
        long id = nextId++;
        accounts.put(id, new String[]{inLogin, inServerAddress, inProtocol});
        return id;
    }

    public synchronized long getAccountId(String login, String serverAddress, String protocol) {
        for (Map.Entry<Long, String[]> entry : accounts.entrySet()) {
            String[] a = entry.getValue();
            if (equal(a[0], login) && equal(a[1], serverAddress) && equal(a[2], protocol)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public synchronized boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    // Accounts are added at once here, so none is ever pending.
    public void removePendingAccount(String emailAddress, String protocol, String serverAddress) {
    }

    // No mail app behind it to tell.
    public void sendAccountsChangedBroadcast() {
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
