// Stand-in for Google's DPC support library (served by no registry): the callback of removing the work accounts.
package com.google.android.apps.work.dpcsupport;

public interface WorkAccountsRemovedCallback {
    enum Error { EXCEPTION_REMOVING_ACCOUNTS }

    void onSuccess();

    void onFailure(Error error);
}
