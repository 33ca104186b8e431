// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class VpnAdminProfile {

    public String profileName;
    public String serverName;
    public String vpnType;
    public String IPSecPreSharedKey;
    public String userName;
    public String userPassword;
    public boolean L2TPSecretEnable;

    public VpnAdminProfile() {
    }
}
