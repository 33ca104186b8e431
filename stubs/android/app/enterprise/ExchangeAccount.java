// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class ExchangeAccount {

    public String mEmailAddress;
    public String mUserName;
    public String mEasDomain;
    public String mHost;
    public String mPassword;
    public boolean mUseSSL = true;
    public int mSyncLookback = 3;

    public ExchangeAccount(String emailAddress, String userName, String easDomain, String host, String password) {
        mEmailAddress = emailAddress;
        mUserName = userName;
        mEasDomain = easDomain;
        mHost = host;
        mPassword = password;
    }
}
