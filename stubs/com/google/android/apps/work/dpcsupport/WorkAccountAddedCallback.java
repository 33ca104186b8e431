// Stand-in for Google's DPC support library (served by no registry): the callback of adding the work account.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public interface WorkAccountAddedCallback {
    enum Error { AUTHENTICATION_FAILED, EXCEPTION_ADDING_ACCOUNT }

    void onAccountReady(Account account, String deviceHint);

    void onFailure(Error error);
}
