// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package com.sec.enterprise;

public class AppIdentity {

    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
