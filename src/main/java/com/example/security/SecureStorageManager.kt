/*
 * Encrypts strings with AES-GCM and saves them as base64 in private SharedPreferences, using a
 * 256-bit key that is read from a file in the app's files directory or generated into it on first
 * use.
 */
package com.example.security

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores values encrypted with AES-GCM. The key lives in the app's private files; values go to
 * the "swapnoflix_secure_prefs" file as base64 of iv + ciphertext.
 */
object SecureStorageManager {
    private const val KEY_FILE = "swapnoflix_secure.key"
    private const val PREFS = "swapnoflix_secure_prefs"

    /**
     * Synchronized so that two concurrent first calls can't each generate and write a different
     * key.
     */
    @Synchronized
    private fun secretKey(context: Context): SecretKey {
        val file = File(context.filesDir, KEY_FILE)
        // Only a file of exactly 32 bytes is reused. Any other length, including an empty file,
        // gets a new key written over it, and values sealed with the old key no longer decrypt.
        if (file.exists() && file.length() == 32L) return SecretKeySpec(file.readBytes(), "AES")
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        file.writeBytes(key.encoded)
        return key
    }

    fun saveEncryptedString(context: Context, key: String, value: String) {
        // A fresh random 12-byte IV is made for each value and stored in front of the ciphertext,
        // so a reader can split off the first 12 bytes.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(context), GCMParameterSpec(128, iv))
        // doFinal appends the 128-bit tag, so the stored bytes number 12 + the plaintext's UTF-8
        // length + 16.
        val sealed = iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .apply()
    }
}
