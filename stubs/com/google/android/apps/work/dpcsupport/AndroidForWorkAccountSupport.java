// Stand-in for Google's DPC support library (served by no registry, and its real work needs Google Play): reports
// the managed work account as added, named after the token it was given, and the removal as done.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;

public class AndroidForWorkAccountSupport {

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFailure(WorkAccountAddedCallback.Error.AUTHENTICATION_FAILED);
            return;
        }
        String name = Integer.toHexString(token.hashCode()) + "@work.account";
        callback.onAccountReady(new Account(name, "com.google.work"), token);
    }

    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        callback.onSuccess();
    }
}
