/*
 * Defines the four operations a firewall backend offers: adding and clearing allow rules, and
 * adding and clearing deny rules built from policies. Callers must handle NotSupportedException
 * whenever a manager does not override an operation.
 */
package com.lannomex.android.bormdm.app.management.firewall;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.List;

public class FirewallManager {
    /*
     *  Base firewall manager. Every operation is unsupported unless a subclass overrides it.
     */

    public boolean addAllowRules(List<Policy> policies) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean cleanAllowRules() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean addDenyRules(List<Policy> policies) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean cleanDenyRules() throws NotSupportedException {
        throw new NotSupportedException();
    }
}
