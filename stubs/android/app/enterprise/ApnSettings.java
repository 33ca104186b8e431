// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class ApnSettings {

    public long id = -1;
    public String name;
    public String apn;
    public String user;
    public String password;
    public String server;
    public String type;
    public String proxy;
    public int port;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public int authType;
    public String mcc;
    public String mnc;

    public ApnSettings() {
    }
}
