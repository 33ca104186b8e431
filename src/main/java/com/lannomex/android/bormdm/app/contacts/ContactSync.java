/*
 * Fetches the contact list with a Retrofit GET on /contacts at the configured server, using the
 * shared HTTP client and an auth header interceptor. The contacts queue is cleared and refilled
 * only after a non-null response arrives. An unreachable server or an HTTP error therefore leaves
 * the previous contacts in place for MessageCrypto.
 */
package com.lannomex.android.bormdm.app.contacts;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;

/**
 * Downloads the messaging contacts with their device public keys and replaces the local contacts
 * store. Blocking; run it off the main thread.
 */
public class ContactSync {

    private static final String TAG = "ContactSync";

    /**
     * Retrofit generates a blocking implementation, so the call runs on the caller's thread.
     */
    interface ContactsApi {
        @GET("/contacts")
        List<Contact> getContacts();
    }

    private final Context context;

    public ContactSync(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the store was replaced; on any failure the old contacts stay.
     */
    public boolean sync() {
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl == null) {
            AppLogger.warn(TAG, "Server url is not set before contact sync!");
            return false;
        }
        List<Contact> contacts;
        // RetrofitError covers network failures, HTTP error statuses and conversion errors alike;
        // all of them return false.
        try {
            contacts = new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setClient(new HttpClientFactory(context).createClient())
                    .setRequestInterceptor(new AuthHeaderInterceptor(new AndroidHelper(context), false))
                    .build()
                    .create(ContactsApi.class)
                    .getContacts();
        } catch (RetrofitError e) {
            AppLogger.warn(TAG, "Cannot fetch contacts", e);
            return false;
        }
        if (contacts == null) {
            return false;
        }
        PersistentQueue<Contact> store = new QueueManager(context).contactQueue();
        // An empty list from the server still clears the store, leaving no contacts.
        store.clear();
        for (Contact contact : contacts) {
            // Entries without a user name are skipped, since contact lookups compare user names.
            // The logged count still includes the skipped entries.
            if (contact != null && contact.getUserName() != null) {
                store.push(contact);
            }
        }
        AppLogger.debug(TAG, "contacts synced: " + contacts.size());
        return true;
    }

    /**
     * Delegates to sync and returns its result unchanged.
     */
    public boolean syncContacts() {
        return sync();
    }
}
