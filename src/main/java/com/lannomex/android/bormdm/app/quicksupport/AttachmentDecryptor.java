package com.lannomex.android.bormdm.app.quicksupport;

import android.content.Context;
import android.util.Base64;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a locally encrypted attachment into a plain copy before upload. A locally encrypted file
 * is in the sealed text form of MessageCrypto ("1.&lt;key&gt;.&lt;own key&gt;.&lt;iv&gt;.&lt;data&gt;.&lt;signature&gt;"),
 * and this device opens it with the key wrapped for itself. Any other file is returned as is.
 */
public class AttachmentDecryptor {

    private static final String TAG = "AttachmentDecryptor";
    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES = "AES/GCM/NoPadding";

    /**
     * Returns the path of a decrypted copy in the cache dir, or the given path when the file is
     * not locally encrypted or cannot be decrypted.
     */
    public String decrypt(Context context, String path) {
        File file = new File(path);
        try {
            byte[] content = readFile(file);
            if (content.length < 2 || content[0] != '1' || content[1] != '.') {
                return path;
            }
            String[] parts = new String(content, StandardCharsets.US_ASCII).trim().split("\\.");
            if (parts.length != 6 || !"1".equals(parts[0])) {
                return path;
            }
            String privateKey = new PrefManager(context).getPrivateKey();
            if (privateKey == null) {
                AppLogger.warn(TAG, "No device key to decrypt " + path);
                return path;
            }
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(decode(privateKey)));
            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(decode(parts[2])), "AES");
            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, decode(parts[3])));
            byte[] plain = aes.doFinal(decode(parts[4]));

            String name = file.getName().endsWith(".enc")
                    ? file.getName().substring(0, file.getName().length() - 4) : "dec-" + file.getName();
            File out = new File(context.getCacheDir(), name);
            try (OutputStream stream = new FileOutputStream(out)) {
                stream.write(plain);
            }
            return out.getPath();
        } catch (Exception e) {
            AppLogger.error(TAG, "Cannot decrypt attachment " + path, e);
            return path;
        }
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toByteArray();
    }
}
