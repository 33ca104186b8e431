package com.lannomex.android.bormdm.app.management.email;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * Android API'si üzerinden eposta işlemlerini yapar.
 */
public class EmailManager {

    /**
     * Cihaza bir eposta hesabı ekleme komutunu yerine getirir.
     *
     * @param email Cihaza kurulacak olan {@link Email} nesnesi.
     * @throws NotSupportedException API eksikliği durumunda fırlatır.
     */
    public void addAccount(final Email email) throws NotSupportedException {
        // Adding an account always fails here with NotSupportedException; subclasses override
        // this.
        throw new NotSupportedException();
    }

    /**
     * addAccount metodu ile eklenen hesapları siler.
     */
    public void clearEmailAccounts() {
        // No account is removed here; the call only writes a log line.
        AppLogger.debugOnly("EmailManager", "clearEmailAcc is not supported for this device");
    }

    /**
     * Kullanıcıların eposta hesabı eklemesine izin verir veya vermez.
     *
     * @param value izin durumu
     * @return Sonuç
     * @throws NotSupportedException API eksikliği durumunda fırlatır.
     */
    public boolean allowAccountAddition(final boolean value) throws NotSupportedException {
        // Always throws here; only subclasses can change the setting.
        throw new NotSupportedException();
    }
}
