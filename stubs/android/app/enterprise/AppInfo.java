// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class AppInfo {

    public String mPackageName;
    public double mUsage;
}
