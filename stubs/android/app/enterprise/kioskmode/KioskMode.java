// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise.kioskmode;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {

    private static final String DEFAULT_KIOSK_PACKAGE = "com.sec.android.kiosk";
    private static KioskMode instance;

    private final Context context;
    private boolean kioskEnabled;
    private boolean systemBarHidden;
    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private boolean taskManagerAllowed = true;
    private boolean multiWindowAllowed = true;
    private final Set<Integer> blockedKeys = new HashSet<>();

    private KioskMode(Context context) {
        this.context = context;
    }

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode(context.getApplicationContext());
        }
        return instance;
    }

    // Reports the result the way the device does: a broadcast with result 0 (no error).
    public void enableKioskMode() {
        synchronized (this) {
            kioskEnabled = true;
        }
        Intent result = new Intent("edm.intent.action.enable.kiosk.mode.result");
        result.putExtra("edm.intent.extra.kiosk.mode.result", 0);
        result.setPackage(context.getPackageName());
        context.sendBroadcast(result);
    }

    /**
     * No result broadcast is sent, unlike Knox, which also reports the outcome of disabling by
     * broadcast.
     */
    public synchronized void disableKioskMode() {
        kioskEnabled = false;
    }

    public synchronized boolean isKioskModeEnabled() {
        return kioskEnabled;
    }

    public synchronized String getKioskHomePackage() {
        return kioskEnabled ? DEFAULT_KIOSK_PACKAGE : null;
    }

    public synchronized boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public synchronized boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public synchronized boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public synchronized boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public synchronized boolean allowMultiWindowMode(boolean allow) {
        multiWindowAllowed = allow;
        return true;
    }

    /**
     * Every key given comes back as changed, unlike Knox, whose list holds only the keys it
     * managed to allow or block.
     */
    public synchronized List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        if (allow) {
            blockedKeys.removeAll(keys);
        } else {
            blockedKeys.addAll(keys);
        }
        return new ArrayList<>(keys);
    }
}
