/*
 * Binder contract used to report the outcome of a message-file request back to the caller:
 * onSuccess carries a path string and onFailure an error string. The proxy sends both as one-way
 * transactions without a reply parcel, so the sender does not wait for the receiver to finish. The
 * stub reads the single string and dispatches it to the implementation.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageFileCallback extends IInterface {

    //region Boilerplate generated code

    public static abstract class MessageFileCallbackStub extends Binder implements IMessageFileCallback {

        /**
         * Token written by the proxy and checked by enforceInterface in the stub; both sides must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.IMessageFileCallback";

        /**
         * onSuccess is FIRST_CALL_TRANSACTION and onFailure the next code; sender and receiver
         * must agree on this pairing.
         */
        static final int TRANSACTION_onSuccess = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = FIRST_CALL_TRANSACTION + 1;

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one, and
         * otherwise a proxy.
         */
        public static IMessageFileCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMessageFileCallback))) {
                return ((IMessageFileCallback) iin);
            }
            return new MessageFileCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Nothing is written to reply, since one-way calls have no reply parcel to fill.
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onSuccess(_arg0);
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onFailure(_arg0);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class MessageFileCallbackProxy implements IMessageFileCallback {
            private IBinder remote;

            MessageFileCallbackProxy(IBinder b) {
                this.remote = b;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public void onSuccess(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    // FLAG_ONEWAY with a null reply parcel makes transact return without waiting
                    // for the receiver.
                    remote.transact(TRANSACTION_onSuccess, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFailure(String error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(error);
                    // Same one-way send as onSuccess, differing only in the transaction code.
                    remote.transact(TRANSACTION_onFailure, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    //endregion

    //region Interface

    void onSuccess(String path) throws RemoteException;
    void onFailure(String error) throws RemoteException;

    //endregion
}
