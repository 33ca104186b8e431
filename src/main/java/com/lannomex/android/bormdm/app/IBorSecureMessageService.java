/*
 * Defines a Binder IPC contract through which a client can query a messaging service for the
 * logged-in user and login info, trigger contact loading and request messages or message files.
 * Stub runs in the service: it decodes incoming transaction codes, reads the arguments and calls
 * the concrete implementation. Proxy runs in the client: it writes the same arguments into a
 * Parcel and sends them to the remote binder. Both sides must use the same descriptor, codes and
 * argument order. Message and file requests carry a callback binder (IMessagesCallback or
 * IMessageFileCallback), so their data comes back through those callbacks rather than through
 * return values.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBorSecureMessageService extends IInterface {

    //region Boilerplate generated code

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBorSecureMessageService {
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks on
         * the Stub side; a mismatch makes enforceInterface throw. It is also the key for
         * attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBorSecureMessageService";

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, so getMessageFileWithUdid is
         * FIRST_CALL_TRANSACTION + 7. Client and service must share this numbering; reordering or
         * inserting a code sends calls to the wrong case on a peer built with a different
         * assignment.
         */
        static final int TRANSACTION_getLoggedInUserName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAllContacts = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getOldMessages = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getMessages = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMessageFile = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getLoggedInInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_requestContacts = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getMessageFileWithUdid = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly and calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lannomex.android.bormdm.app.IBorSecureMessageService interface,
         * generating a proxy if needed.
         */
        public static IBorSecureMessageService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must null-check the
            // result.
            if (obj == null) {
                return null;
            }
            // A binder from this process that implements the interface is returned as is; any
            // other binder is wrapped in a Proxy that calls transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBorSecureMessageService) {
                return (IBorSecureMessageService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in exactly the order Proxy wrote them and
         * calls the implementation. It then writes the no-exception header before any result,
         * because Proxy calls readException before reading the value. Unknown codes go to Binder's
         * default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; no token is checked here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLoggedInUserName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getLoggedInUserName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAllContacts: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reply carries only the no-exception header, since this call returns
                    // nothing.
                    this.getAllContacts();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOldMessages: {
                    data.enforceInterface(DESCRIPTOR);
                    IMessagesCallback _arg0;
                    // The callback binder is turned back into an IMessagesCallback; if the client
                    // sent null, asInterface returns null and the implementation receives null.
                    _arg0 = IMessagesCallback.Stub.asInterface(data.readStrongBinder());
                    this.getOldMessages(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMessages: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The string is read before the callback binder, matching the order in
                    // Proxy.getMessages.
                    _arg0 = data.readString();
                    IMessagesCallback _arg1;
                    _arg1 = IMessagesCallback.Stub.asInterface(data.readStrongBinder());
                    this.getMessages(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMessageFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The three strings arrive as messageId, fileId, filename, in that order,
                    // followed by the callback binder.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    IMessageFileCallback _arg3;
                    _arg3 = IMessageFileCallback.MessageFileCallbackStub.asInterface(data.readStrongBinder());
                    this.getMessageFile(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLoggedInInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getLoggedInInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestContacts: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.requestContacts();
                    reply.writeNoException();
                    // A boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMessageFileWithUdid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    // The udid is the fourth string, placed between filename and the callback.
                    _arg3 = data.readString();
                    IMessageFileCallback _arg4;
                    _arg4 = IMessageFileCallback.MessageFileCallbackStub.asInterface(data.readStrongBinder());
                    this.getMessageFileWithUdid(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Falls through to Binder, which handles the framework's built-in codes and
                    // returns false for others.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation. Each method obtains two pooled Parcels, writes the token and
         * then the arguments, and calls transact synchronously. It then rethrows any service
         * exception via readException and recycles both parcels in finally, so they return to the
         * pool even when transact throws.
         */
        private static class Proxy implements IBorSecureMessageService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so passing it elsewhere hands over the
                // service's binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getLoggedInUserName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call that waits for the service's
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_getLoggedInUserName, _data, _reply, 0);
                    // The reply begins with an exception header, so readException must come before
                    // readString or the result would be read from the wrong position.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getAllContacts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAllContacts, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getOldMessages(IMessagesCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of calling asBinder on
                    // null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getOldMessages, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getMessages(String userUuid, IMessagesCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string is written before the binder; Stub reads them in the same order.
                    _data.writeString(userUuid);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getMessages, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getMessageFile(String messageId, String fileId, String filename, IMessageFileCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(messageId);
                    _data.writeString(fileId);
                    _data.writeString(filename);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getMessageFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLoggedInInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLoggedInInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestContacts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestContacts, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true; the Stub writes 1 or 0.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getMessageFileWithUdid(String messageId, String fileId, String filename, String udid,
                                               IMessageFileCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(messageId);
                    _data.writeString(fileId);
                    _data.writeString(filename);
                    // udid goes fourth, after filename and before the callback binder, matching
                    // the Stub's read order.
                    _data.writeString(udid);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getMessageFileWithUdid, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    //endregion

    //region Interface

    String getLoggedInUserName() throws RemoteException;
    void getAllContacts() throws RemoteException;
    /**
     * Messages are delivered through the callback, not returned.
     */
    void getOldMessages(IMessagesCallback messagesCallback) throws RemoteException;
    void getMessages(String udid, IMessagesCallback messagesCallback) throws RemoteException;
    /**
     * The outcome arrives later through fileCallback's onSuccess or onFailure.
     */
    void getMessageFile(String messageId, String fileId, String filename, IMessageFileCallback fileCallback) throws RemoteException;
    String getLoggedInInfo() throws RemoteException;
    /**
     * The result is marshalled as an int by the Stub and converted back to a boolean by the Proxy.
     */
    boolean requestContacts() throws RemoteException;
    void getMessageFileWithUdid(String messageId, String fileId, String filename, String udid, IMessageFileCallback fileCallback) throws RemoteException;

    //endregion
}
