/*
 * Serves a bound messaging client over an AIDL binder. The user name and login info are answered
 * directly on the binder thread, while contact sync, message lists and message files run on new
 * threads. Message and file results go back through the client's callback objects. A
 * RemoteException from a callback, which occurs when the client process is gone, is logged and
 * dropped. Each call builds its helpers fresh with the application context, so no state is kept
 * between calls.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lannomex.android.bormdm.app.contacts.ContactSync;
import com.lannomex.android.bormdm.app.textmessage.TextMessageClient;

import java.io.File;
import java.io.IOException;

import retrofit.RetrofitError;

/**
 * The service the messaging app binds to (IBorSecureMessageService): who is logged in, the contacts with their keys,
 * the messages kept on the server (decrypted) and the files attached to them. Messages and files are fetched off
 * the caller's thread and handed back through the caller's callbacks.
 */
public class BorSecureMessageService extends Service {

    private static final String TAG = "BorSecureMessageService";

    /**
     * Created once per service instance and returned from every onBind, so all bound clients share
     * the same stub.
     */
    private final IBorSecureMessageService.Stub binder = new IBorSecureMessageService.Stub() {
        @Override
        public String getLoggedInUserName() throws RemoteException {
            return new PrefManager(context()).getUserName();
        }

        @Override
        public void getAllContacts() throws RemoteException {
            // Returns at once and discards the sync result; requestContacts runs the same sync on
            // the binder thread and returns its boolean.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ContactSync(context()).sync();
                }
            }).start();
        }

        @Override
        public void getOldMessages(IMessagesCallback messagesCallback) throws RemoteException {
            // Passing null asks fetchMessages for the messages of all conversations.
            fetchMessages(null, messagesCallback);
        }

        @Override
        public void getMessages(String udid, IMessagesCallback messagesCallback) throws RemoteException {
            fetchMessages(udid, messagesCallback);
        }

        @Override
        public void getMessageFile(String messageId, String fileId, String filename,
                                   IMessageFileCallback fileCallback) throws RemoteException {
            fetchFile(messageId, fileId, filename, null, fileCallback);
        }

        @Override
        public String getLoggedInInfo() throws RemoteException {
            return new AndroidHelper(context()).getLoggedInInfo();
        }

        @Override
        public boolean requestContacts() throws RemoteException {
            return new ContactSync(context()).sync();
        }

        @Override
        public void getMessageFileWithUdid(String messageId, String fileId, String filename, String udid,
                                           IMessageFileCallback fileCallback) throws RemoteException {
            fetchFile(messageId, fileId, filename, udid, fileCallback);
        }
    };

    private Context context() {
        // The application context stays valid for the worker threads even after this service is
        // destroyed.
        return getApplicationContext();
    }

    /**
     * The messages of the conversation with the given user (all messages when null) as a JSON array; a failed
     * request gives its HTTP status (-1 without one) and message.
     */
    private void fetchMessages(final String userName, final IMessagesCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        callback.onMessage(new TextMessageClient(context()).getMessages(userName));
                    } catch (RetrofitError e) {
                        AppLogger.warn(TAG, "Cannot fetch messages", e);
                        // An error without an HTTP response reports -1; a server reply with status
                        // 404 reports 404 with the error message.
                        callback.onCodedMessage(e.getResponse() == null ? -1 : e.getResponse().getStatus(),
                                e.getMessage());
                    }
                } catch (RemoteException e) {
                    AppLogger.warn(TAG, "Messaging app is gone", e);
                }
            }
        }).start();
    }

    /**
     * Saves the file of a message under its name in the app's external files and hands back its path.
     */
    private void fetchFile(final String messageId, final String fileId, final String filename, final String udid,
                           final IMessageFileCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = context().getExternalFilesDir(null);
                    if (dir == null) {
                        callback.onFailure("No storage for the file");
                        return;
                    }
                    // Only the last segment of the client-given name is kept, so "a/b/report.pdf"
                    // is saved as "report.pdf" in the external files directory. Empty, "." and
                    // ".." names are refused before any download.
                    String name = new File(filename).getName();
                    if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                        callback.onFailure("Invalid file name");
                        return;
                    }
                    File target = new File(dir, name);
                    try {
                        new TextMessageClient(context()).getMessageFile(messageId, fileId, udid, target);
                        // The path is handed back only after getMessageFile returned without
                        // error.
                        callback.onSuccess(target.getPath());
                    } catch (RetrofitError | IOException e) {
                        AppLogger.warn(TAG, "Cannot fetch file of message " + messageId, e);
                        // A failed download removes the target file, so no partial file is left
                        // behind under that name.
                        target.delete();
                        callback.onFailure(e.getMessage());
                    }
                } catch (RemoteException e) {
                    AppLogger.warn(TAG, "Messaging app is gone", e);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same stub instance.
        return binder;
    }
}
