package com.fpt.mywirelesscamera.nettask;

import android.util.Base64;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encryption this app shares with the camera service (the stand-in server states the
 * same contract at its top). A value is sealed with AES-128/GCM/NoPadding: a random 12-byte nonce,
 * then the ciphertext with its 128-bit tag. The key is the first 16 bytes of SHA-256 over the
 * UTF-8 bytes of a secret, and text goes out as Base64 without line wraps.
 * EncryptString's secret is the SecurityToken from /v1/token, stored as the AES key in Settings.
 * SimpleEncryptString's secret is FPTApplication.applicationID (res string security_token).
 * An encrypted photo's secret is its ModuleID followed by its DateTaken.
 */
public class Encryption {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Seals text with the stored key, first obtaining one from the server when none is stored.
     * Returns "" when no key can be had or sealing fails; a null text is sealed as "".
     */
    public static String EncryptString(String text) {
        String key = Settings.getAESKey();
        if (key == null || key.isEmpty())
            key = ObtainAESKey();
        if (key.isEmpty())
            return "";
        return encrypt(key, text);
    }

    /**
     * Fetches a new token and stores it as the AES key, then seals the application and mobile IDs
     * again so that a call repeated after a 901 sends them under the new key. Returns the key, or
     * "" when the server gave none, in which case the stored key is left as it was.
     */
    public static synchronized String ObtainAESKey() {
        String key = WirelessAPI.ObtainSecurityToken();
        if (!key.isEmpty()) {
            Settings.setAESKey(key);
            FPTApplication.eApplicationID = encrypt(key, FPTApplication.applicationID);
            if (FPTApplication.mobileID > 0)
                FPTApplication.eMobileID = encrypt(key, String.valueOf(FPTApplication.mobileID));
        }
        return key;
    }

    /**
     * Seals text with the fixed application key, without the network. The caller makes the result
     * URL-safe by writing '/' as '^' and '+' as '*'.
     */
    public static String SimpleEncryptString(String text) {
        return encrypt(FPTApplication.applicationID, text);
    }

    /**
     * Returns the file's MD5 as lower-case hex, or "" when the file can't be read.
     */
    public static String getFileMD5(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest(readFile(path)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            FPTLog.error("Encryption.getFileMD5: " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes the plain photo to outPath. The encrypted file is sealed with the key made from
     * moduleID + dateTaken; a file that does not open with it throws and nothing is written.
     */
    public static void DecryptPhoto(String encPath, String outPath, String moduleID, String dateTaken) throws IOException, GeneralSecurityException {
        byte[] box = readFile(encPath);
        if (box.length < 28)
            throw new GeneralSecurityException("DecryptPhoto: file too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(moduleID + dateTaken), new GCMParameterSpec(128, box, 0, 12));
        byte[] photo = cipher.doFinal(box, 12, box.length - 12);
        OutputStream out = new FileOutputStream(outPath);
        try {
            out.write(photo);
        } finally {
            out.close();
        }
    }

    private static String encrypt(String secret, String text) {
        try {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal((text == null ? "" : text).getBytes("UTF-8"));
            byte[] box = Arrays.copyOf(nonce, nonce.length + sealed.length);
            System.arraycopy(sealed, 0, box, nonce.length, sealed.length);
            return Base64.encodeToString(box, Base64.NO_WRAP);
        } catch (Exception e) {
            FPTLog.error("Encryption.encrypt: " + e.getMessage());
            return "";
        }
    }

    private static SecretKeySpec key(String secret) throws GeneralSecurityException, IOException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
