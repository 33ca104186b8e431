/*
 * Encrypts and signs message text and files for one receiver device, and verifies and decrypts
 * them again. getDeviceKey must have run once to create the device key pair. encrypt and
 * encryptFile then look up the receiver's key in the contacts queue and pass it to seal, which
 * builds the six dot-separated parts. decrypt splits the parts, checks the signature against the
 * sender's keys and unwraps the AES key copy that belongs to this side. Key material lives
 * Base64-encoded in PrefManager and is parsed again on each call by ownKeys and publicKey.
 */
package com.lannomex.android.bormdm.app.crypto;

import android.content.Context;
import android.util.Base64;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.contacts.Contact;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of messages between users.
 *
 * Each device has an RSA key pair kept in the user's preferences; the public key (Base64 X.509) is
 * sent to the server at enrollment and reaches other users through their contact lists.
 * A message is encrypted with a fresh AES-256-GCM key, which is wrapped with RSA-OAEP for the
 * receiver's device and once more for the sender (so the sender can read its own messages), and
 * signed with the sender's private key. The text form is
 * "1.&lt;key for receiver&gt;.&lt;key for sender&gt;.&lt;iv&gt;.&lt;ciphertext&gt;.&lt;signature&gt;", each part Base64.
 */
public class MessageCrypto {

    /**
     * First part of every message; decrypt rejects any other value.
     */
    private static final String VERSION = "1";
    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * Pins SHA-256 for both the OAEP digest and MGF1, so wrapping and unwrapping agree instead of
     * depending on a provider default.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final String AES = "AES/GCM/NoPadding";
    private static final String SIGNATURE = "SHA256withRSA";
    /**
     * Static, so all instances share it and two threads cannot each generate and store a different
     * key pair.
     */
    private static final Object KEY_LOCK = new Object();

    private final Context context;
    private final PrefManager prefs;

    public MessageCrypto(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    /**
     * This device's public key as Base64 X.509; the key pair is made on first use.
     */
    public String getDeviceKey() {
        synchronized (KEY_LOCK) {
            // If either half is missing, both halves are regenerated. Messages whose AES key was
            // wrapped for the replaced public key cannot be unwrapped with the new private key.
            if (prefs.getPublicKey() == null || prefs.getPrivateKey() == null) {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048, new SecureRandom());
                    KeyPair pair = generator.generateKeyPair();
                    // The private key is stored first; as long as the public key is still null,
                    // the next call generates a fresh pair.
                    prefs.setPrivateKey(encode(pair.getPrivate().getEncoded()));
                    prefs.setPublicKey(encode(pair.getPublic().getEncoded()));
                    prefs.setPrivateKeyCreateTime(System.currentTimeMillis());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Cannot create device keys", e);
                }
            }
            return prefs.getPublicKey();
        }
    }

    public String encrypt(String plain, String receiverUser, String receiverDeviceUdid)
            throws KeysNotCreatedException, IOException, PublicKeyNotFoundException, ContactNotFoundException {
        // The text is UTF-8 encoded; the receiver key comes from the contacts queue for the named
        // user and device.
        return seal(plain.getBytes(StandardCharsets.UTF_8), receiverKey(receiverUser, receiverDeviceUdid));
    }

    /**
     * Writes the encrypted file (same text form) to the app's cache dir and returns it.
     */
    public File encryptFile(File file, String receiverUser, String receiverDeviceUdid)
            throws KeysNotCreatedException, IOException, PublicKeyNotFoundException, ContactNotFoundException {
        // The whole file is read into memory, and the output is Base64 text of roughly four thirds
        // the encrypted size.
        String sealed = seal(readFile(file), receiverKey(receiverUser, receiverDeviceUdid));
        // An earlier encrypted copy with the same file name in the cache dir is overwritten.
        File out = new File(context.getCacheDir(), file.getName() + ".enc");
        try (OutputStream stream = new FileOutputStream(out)) {
            stream.write(sealed.getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * Decrypts a message sent to or by this user. The signature must match one of the sender's
     * device keys (own key when this user sent it); the sender's device is not taken from the
     * udids, as not every caller knows it.
     */
    public String decrypt(String cipherText, String fromUser, String toUser, String senderUdid, String receiverUdid)
            throws KeysNotCreatedException, IOException, PublicKeyNotFoundException, ContactNotFoundException,
            InvalidTextMessageTypeException {
        // Base64 never contains a dot, so splitting on dots recovers the six parts; for example,
        // "1.a.b.c.d.e" gives six parts with version "1".
        String[] parts = cipherText.split("\\.");
        if (parts.length != 6 || !VERSION.equals(parts[0])) {
            throw new InvalidTextMessageTypeException("Unknown message format");
        }
        KeyPair own = ownKeys();
        // Compared with the stored user name. The result decides both which keys check the
        // signature and which wrapped key copy is opened.
        boolean sentByMe = fromUser != null && fromUser.equals(prefs.getUserName());
        try {
            // The signed bytes are rebuilt exactly as seal built them: the first five parts joined
            // with dots.
            byte[] signed = signedPart(parts).getBytes(StandardCharsets.UTF_8);
            byte[] signature = decode(parts[5]);
            boolean verified = false;
            if (sentByMe) {
                verified = verify(own.getPublic(), signed, signature);
            } else {
                // Any of the sender's device keys may have signed. A sender missing from the
                // contacts throws ContactNotFoundException before any check.
                for (String key : findContact(fromUser).getPublicKeys()) {
                    if (verify(publicKey(key), signed, signature)) {
                        verified = true;
                        break;
                    }
                }
            }
            // Checked before any decryption, so a message with a non-matching signature is never
            // decrypted.
            if (!verified) {
                throw new PublicKeyNotFoundException("No key of " + fromUser + " matches the signature");
            }

            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.DECRYPT_MODE, own.getPrivate(), OAEP);
            // parts[2] is the copy wrapped for the sealing device's own public key; parts[1] is
            // the copy wrapped for the receiver device.
            SecretKey aesKey = new SecretKeySpec(rsa.doFinal(decode(sentByMe ? parts[2] : parts[1])), "AES");
            Cipher aes = Cipher.getInstance(AES);
            // Uses a 128-bit tag. Altered ciphertext or IV fails in doFinal and is reported as
            // IOException through the catch below.
            aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, decode(parts[3])));
            return new String(aes.doFinal(decode(parts[4])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt message", e);
        } catch (IllegalArgumentException e) {
            throw new InvalidTextMessageTypeException("Message parts are not Base64");
        }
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

    /**
     * Each message gets a fresh AES-256 key and a 12-byte random IV, and the same AES key is
     * wrapped twice.
     */
    private String seal(byte[] data, PublicKey receiverKey) throws KeysNotCreatedException, IOException {
        KeyPair own = ownKeys();
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey aesKey = keyGenerator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));

            String[] parts = new String[6];
            parts[0] = VERSION;
            parts[1] = encode(wrap(aesKey, receiverKey));
            parts[2] = encode(wrap(aesKey, own.getPublic()));
            parts[3] = encode(iv);
            // GCM doFinal returns the ciphertext followed by the 16-byte tag.
            parts[4] = encode(aes.doFinal(data));

            Signature signer = Signature.getInstance(SIGNATURE);
            signer.initSign(own.getPrivate());
            // The signature covers the version, both wrapped keys, the IV and the ciphertext.
            signer.update(signedPart(parts).getBytes(StandardCharsets.UTF_8));
            parts[5] = encode(signer.sign());
            return signedPart(parts) + "." + parts[5];
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt message", e);
        }
    }

    private static byte[] wrap(SecretKey key, PublicKey publicKey) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEP);
        // A 2048-bit key with OAEP SHA-256 takes at most 256 - 2*32 - 2 = 190 bytes, which leaves
        // room for the 32-byte AES key.
        return rsa.doFinal(key.getEncoded());
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(SIGNATURE);
        verifier.initVerify(key);
        verifier.update(data);
        try {
            // A SignatureException becomes false so that decrypt's loop can try the next device
            // key. Failures outside this try, such as an unusable key in initVerify, propagate and
            // end the loop.
            return verifier.verify(signature);
        } catch (SignatureException e) {
            // e.g. a signature made with a key of another size
            return false;
        }
    }

    private static String signedPart(String[] parts) {
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4];
    }

    private PublicKey receiverKey(String user, String udid)
            throws ContactNotFoundException, PublicKeyNotFoundException, IOException {
        // A null udid picks the first device that has a key.
        String key = findContact(user).getPublicKey(udid);
        if (key == null) {
            throw new PublicKeyNotFoundException("No public key of " + user + " for device " + udid);
        }
        try {
            return publicKey(key);
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid public key of " + user, e);
        }
    }

    private Contact findContact(String user) throws ContactNotFoundException {
        // Scans every stored contact with a case-sensitive match on user name; the first match
        // wins.
        for (Contact contact : new QueueManager(context, prefs).contactQueue().getAllItems()) {
            if (contact.getUserName().equals(user)) {
                return contact;
            }
        }
        throw new ContactNotFoundException("No contact " + user);
    }

    /**
     * Only reads the stored pair and never creates one, so callers fail with
     * KeysNotCreatedException until getDeviceKey has run.
     */
    private KeyPair ownKeys() throws KeysNotCreatedException, IOException {
        String publicKey = prefs.getPublicKey();
        String privateKey = prefs.getPrivateKey();
        if (publicKey == null || privateKey == null) {
            throw new KeysNotCreatedException("Device keys are not created");
        }
        try {
            PrivateKey priv = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(privateKey)));
            return new KeyPair(publicKey(publicKey), priv);
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid device keys", e);
        }
    }

    private static PublicKey publicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(base64)));
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps each part on one line, so the dot-joined form contains no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
