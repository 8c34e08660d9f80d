/*
 * Keeps byte arrays as Base64 strings in a private SharedPreferences file, optionally running them
 * through AES first. The Builder only collects the name and the flag. The constructor opens the
 * data file and, when encryption is on, loads or creates the key before any read or write can
 * happen. putBytes and getBytes both pass through crypt, which returns data unchanged when no key
 * was loaded, and every write commits synchronously.
 */
package com.ralvalor.simplestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte arrays under a tag in the app's private SharedPreferences file "name", AES-encrypted with a
 * random key kept in "name.key" when encrypt is set.
 */
public class SimpleStorage
{
    private final SharedPreferences preferences;
    /**
     * Stays null when encryption is off, which is the signal crypt uses to skip the cipher.
     */
    private SecretKeySpec key;

    public static class Builder
    {
        private boolean encrypt;
        private String name;

        public Builder setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public SimpleStorage build(Context context) {
            return new SimpleStorage(context, name, encrypt);
        }
    }

    private SimpleStorage(Context context, String name, boolean encrypt)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (encrypt) {
            SharedPreferences keyFile = context.getSharedPreferences(name + ".key", Context.MODE_PRIVATE);
            // A key is generated only when none exists, so reopening the same name reuses it and
            // earlier values still decrypt.
            if (!keyFile.contains("key")) {
                byte[] newKey = new byte[16];
                new SecureRandom().nextBytes(newKey);
                keyFile.edit().putString("key", Base64.encodeToString(newKey, Base64.NO_WRAP)).commit();
            }
            key = new SecretKeySpec(Base64.decode(keyFile.getString("key", null), Base64.NO_WRAP), "AES");
        }
    }

    public void putBytes(String tag, byte[] data) {
        // Padding always adds bytes, so 2 input bytes become 16 encrypted bytes and 24 Base64
        // characters.
        preferences.edit().putString(tag, Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, data), Base64.NO_WRAP)).commit();
    }

    public byte[] getBytes(String tag) {
        String stored = preferences.getString(tag, null);
        // A missing tag yields null instead of reaching the cipher.
        return stored == null ? null : crypt(Cipher.DECRYPT_MODE, Base64.decode(stored, Base64.NO_WRAP));
    }

    public void remove(String tag) {
        preferences.edit().remove(tag).commit();
    }

    private byte[] crypt(int mode, byte[] data) {
        if (key == null) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures, such as bad padding on decrypt, reach callers as an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
