/*
 * Declares a Binder interface with two string queries, a file path and a file directory, and an
 * abstract stub that a service subclasses to answer them. The stub's onTransact reads the
 * transaction code and checks the interface token. It then calls the subclass method and writes a
 * no-exception marker followed by the string.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFilesService extends IInterface {
    String getFilePath() throws RemoteException;
    String getFileDirectory() throws RemoteException;

    abstract class FilesServiceStub extends Binder implements IFilesService {
        /**
         * Callers must write this same token, because enforceInterface rejects a parcel that
         * carries a different one.
         */
        private final static String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBorMdmFilesService";
        public FilesServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String _result;
            // Codes not handled in this switch fall through to Binder's default onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getFilePath:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.getFilePath();
                    // The client reads the reply in this order, the exception marker first and
                    // then the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFileDirectory:
                {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.getFileDirectory();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Clients must send these exact codes, so renumbering them breaks callers built against
         * the current values.
         */
        static final int TRANSACTION_getFilePath = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getFileDirectory = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
