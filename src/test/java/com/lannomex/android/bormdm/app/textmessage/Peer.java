/*
 * Plays a second user, bob on device bob-phone, against the MdmServer over plain HTTP, so tests
 * can put messages and files in the app user's inbox and read what is sealed for bob. The
 * constructor must run first: it creates bob's RSA key pair, signs him in for a bearer token and
 * registers his device key. send, sendFile and seal all rely on that token, URL and key pair. seal
 * builds the dot-separated, signed hybrid format the app decrypts, and open reverses it with bob's
 * private key.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mdmserver.MdmServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * A colleague's device: a user with its own key pair, enrolled on the server stand-in over HTTP, that seals messages
 * for the app's user and opens those sealed for it, in the message form the app uses.
 */
class Peer {

    static final String USER = "bob";
    static final String UDID = "bob-phone";

    /**
     * Given explicitly so the OAEP digest and MGF1 both use SHA-256, rather than leaving the MGF1
     * digest to the provider's default for the transformation string.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final KeyPair keys;
    private final String serverUrl;
    private final String token;

    Peer(MdmServer server) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // With 2048-bit keys, each wrapped AES key and each signature is 256 bytes, which is 344
        // Base64 characters.
        keys = generator.generateKeyPair();
        server.addUser(USER, "pw");
        JsonObject signIn = new JsonObject();
        signIn.addProperty("username", USER);
        signIn.addProperty("password", "pw");
        serverUrl = server.url();
        // Sign-in sends no token, and the token field of its response authorizes every later
        // request of this peer.
        token = JsonParser.parseString(post(server.url() + "/auth/signin", null, signIn)).getAsJsonObject()
                .get("token").getAsString();
        JsonObject device = new JsonObject();
        device.addProperty("udid", UDID);
        // The X.509 encoding of the public key in Base64, the same form seal expects for the
        // receiver key.
        device.addProperty("deviceKey", encode(keys.getPublic().getEncoded()));
        post(server.url() + "/devices", token, device);
    }

    /** Sends a message to the given user as the messaging app of this peer does. */
    void send(String toUser, String content, boolean encrypted) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("toUserName", toUser);
        message.addProperty("fromUserName", USER);
        message.addProperty("dateSent", System.currentTimeMillis());
        message.addProperty("content", content);
        message.addProperty("encrypted", encrypted);
        post(serverUrl + "/textmessages", token, message);
    }

    /** Sends a file, unencrypted, to the given user as a multipart upload. */
    void sendFile(String toUser, String fileName, String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/textmessages/attachment").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0und");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Every part starts with --b0und and the body ends with --b0und--, matching the boundary
        // in the header; text fields are JSON strings in quotes, content is the empty JSON string,
        // and the file part carries the raw content.
        String body = "--b0und\r\nContent-Disposition: form-data; name=\"toUserName\"\r\n"
                + "Content-Type: application/json\r\n\r\n\"" + toUser + "\"\r\n"
                + "--b0und\r\nContent-Disposition: form-data; name=\"fromUserName\"\r\n"
                + "Content-Type: application/json\r\n\r\n\"" + USER + "\"\r\n"
                + "--b0und\r\nContent-Disposition: form-data; name=\"content\"\r\n"
                + "Content-Type: application/json\r\n\r\n\"\"\r\n"
                + "--b0und\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--b0und--\r\n";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the request, and HttpURLConnection throws here for an
        // error status, so a rejected upload fails the test.
        connection.getInputStream().close();
    }

    /** The text sealed by this peer for the holder of the given public key (Base64 X.509). */
    String seal(String text, String receiverKey) throws Exception {
        PublicKey receiver = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(receiverKey)));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aesKey = generator.generateKey();
        byte[] iv = new byte[12];
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        // Five dot-joined fields: version 1, the AES key wrapped for the receiver, the same key
        // wrapped for this peer, the IV, and the GCM ciphertext with its 16-byte tag; for example
        // Lunch? gives 6 + 16 = 22 bytes there.
        String signed = "1." + encode(wrap(aesKey, receiver)) + "." + encode(wrap(aesKey, keys.getPublic())) + "."
                + encode(iv) + "." + encode(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        // The signature covers the whole five-field string, dots included, and is appended as a
        // sixth field; Base64 never produces a dot, so open can split on it.
        return signed + "." + encode(signer.sign());
    }

    /** Opens a text sealed for this peer. */
    String open(String sealed) throws Exception {
        // Only fields 1, 3 and 4 are read: the key wrapped for the receiver, which must be this
        // peer, then the IV and the ciphertext.
        String[] parts = sealed.split("\\.");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(), OAEP);
        SecretKey aesKey = new SecretKeySpec(rsa.doFinal(decode(parts[1])), "AES");
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, decode(parts[3])));
        // GCM's doFinal throws if the tag does not match, so a changed ciphertext fails instead of
        // returning text.
        return new String(aes.doFinal(decode(parts[4])), StandardCharsets.UTF_8);
    }

    private static byte[] wrap(SecretKey key, PublicKey publicKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEP);
        // The 32-byte AES key, encrypted with RSA-OAEP under the given public key.
        return rsa.doFinal(key.getEncoded());
    }

    private static String post(String url, String token, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Only the sign-in call passes null, so it is the one request without an Authorization
        // header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // Returns the whole response body as UTF-8; getInputStream throws for an error status,
            // so a failed post surfaces as an exception.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps line breaks out of the output, where they would otherwise land inside the
        // dotted fields and JSON values.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
