/*
 * Provides the Binder plumbing for a one-way login result that carries a user name. asInterface
 * turns an IBinder into a callback: it returns the local object when that object lives in this
 * process, and a proxy otherwise. The proxy writes the interface token and the name into a parcel
 * and sends it with FLAG_ONEWAY. The stub's onTransact checks the token, reads the name and calls
 * the subclass's onLoginResult.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface - Callback while user logs in
 */
public interface ILoginCallback extends IInterface {
    void onLoginResult(String userName) throws RemoteException;

    abstract class LoginCallbackStub extends Binder implements ILoginCallback {
        private static final String DESCRIPTOR =
                "com.lannomex.android.bormdm.app.ILoginCallback";

        public static ILoginCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder was created in this process
            // and attached under this descriptor.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof ILoginCallback)) {
                return ((ILoginCallback) iface);
            }
            // For a binder from another process, calls go through the proxy, which marshals them
            // into transactions.
            return new LoginCallbackProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onLoginResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    // No reply is written, because the proxy sends this call one-way with a null
                    // reply parcel.
                    this.onLoginResult(name);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class LoginCallbackProxy implements ILoginCallback {
            private IBinder remote;

            LoginCallbackProxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLoginResult(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // FLAG_ONEWAY makes transact return without waiting for the remote side to run
                    // onLoginResult.
                    remote.transact(TRANSACTION_onLoginResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onLoginResult = IBinder.FIRST_CALL_TRANSACTION;
    }
}
