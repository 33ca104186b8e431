/*
 * Gives bound clients two values through an IFilesService stub. getFilePath returns the stored JWT
 * token and getFileDirectory returns the server URL, each only when the files feature is enabled
 * in preferences. Otherwise each logs a warning and returns null.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class BorMdmFilesService extends Service {
    private final IFilesService.FilesServiceStub binder = new IFilesService.FilesServiceStub() {
        @Override
        public String getFilePath() throws RemoteException {
            if (BorMdmFilesService.this.settings == null) {
                BorMdmFilesService.this.settings = new PrefManager(BorMdmFilesService.this.getApplicationContext());
            }
            if (BorMdmFilesService.this.isFilesEnabled()) {
                return BorMdmFilesService.this.settings.getJwtToken();
            }
            AppLogger.warn("BorMdmFilesService", "Files is not enabled!");
            return null;
        }

        @Override
        public String getFileDirectory() throws RemoteException {
            if (BorMdmFilesService.this.isFilesEnabled()) {
                return AppUtils.getServerUrl(BorMdmFilesService.this.getApplicationContext());
            }
            AppLogger.warn("BorMdmFilesService", "Files is not enabled!");
            return null;
        }
    };
    private PrefManager settings;

    /**
     * Creates PrefManager lazily from the application context, because the field starts null and
     * binder calls may come first. getFilePath repeats the same null check before it reads the
     * token.
     */
    private boolean isFilesEnabled() {
        if (this.settings == null) {
            this.settings = new PrefManager(getApplicationContext());
        }
        return this.settings.isFilesEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
