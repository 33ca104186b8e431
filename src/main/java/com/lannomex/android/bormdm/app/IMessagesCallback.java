/*
 * Binder interface that delivers text messages, optionally tagged with an int code, across process
 * boundaries. Stub receives transactions and dispatches them to onMessage or onCodedMessage. Proxy
 * marshals the same two calls into one-way transactions on a remote binder. Both sides must agree
 * on DESCRIPTOR, on transaction codes 1 and 2, and on the order in which arguments are written and
 * read.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessagesCallback extends IInterface {

    void onMessage(final String msg) throws RemoteException;
    void onCodedMessage(final int code, final String msg) throws RemoteException;

    // For inter-process communication
    public static abstract class Stub extends Binder implements IMessagesCallback {
        /**
         * Returns null for a null binder. Otherwise it uses the object from queryLocalInterface
         * when that object is an IMessagesCallback, and wraps the binder in a Proxy in every other
         * case.
         */
        static public IMessagesCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (IMessagesCallback) ((iin instanceof IMessagesCallback) ? iin : new IMessagesCallback.Stub.Proxy(obj));
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's interface query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case 1:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String msg = data.readString();
                    onMessage(msg);

                    return true;
                }

                case 2:
                {
                    // Reads must follow the write order in Proxy.onCodedMessage, the int code
                    // before the string, or the values are misread.
                    data.enforceInterface(DESCRIPTOR);
                    int messageCode = data.readInt();
                    String msg = data.readString();
                    onCodedMessage(messageCode, msg);

                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMessagesCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onMessage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);

                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is passed and exceptions thrown by the receiver never reach
                    // this caller.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the obtained parcel to the pool even when
                    // transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onCodedMessage(int msgCode, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msgCode);
                    data.writeString(msg);

                    this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Must be identical on both ends; enforceInterface rejects any parcel whose interface
         * token differs.
         */
        private static final java.lang.String DESCRIPTOR = "com.lannomex.android.bormdm.app.IMessagesCallback";
    }
}
