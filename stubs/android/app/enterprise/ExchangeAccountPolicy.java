// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeAccountPolicy {

    private final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    ExchangeAccountPolicy() {
    }

    public synchronized long addNewAccount(ExchangeAccount account) {
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized long getAccountId(String easDomain, String userName, String host) {
        for (Map.Entry<Long, ExchangeAccount> entry : accounts.entrySet()) {
            ExchangeAccount a = entry.getValue();
            if (equal(a.mEasDomain, easDomain) && equal(a.mUserName, userName) && equal(a.mHost, host)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public synchronized boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    // Accounts are added at once here, so none is ever pending.
    public void removePendingAccount(String emailAddress, String userName, String easDomain, String host) {
    }

    // No mail app behind it to tell.
    public void sendAccountsChangedBroadcast() {
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
