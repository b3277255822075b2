package io.quateren.jsengine.caps

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val ANDROID_KEY_STORE = "AndroidKeyStore"
private const val TRANSFORMATION = "AES/GCM/NoPadding"
private const val IV_SIZE = 12
private const val TAG_SIZE_BITS = 128

/**
 * The AES-GCM key kept in the Android Keystore under keyName, made (256 bits) on first use.
 */
fun getDeviceKey(keyName: String): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
    keyStore.load(null)
    if (keyStore.containsAlias(keyName)) {
        val entry = keyStore.getEntry(keyName, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
    keyGenerator.init(
        KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
    )
    return keyGenerator.generateKey()
}

/**
 * Encrypts data with AES/GCM under an IV the cipher picks. The result is the 12-byte IV followed by
 * the cipher text and its tag.
 */
fun encryptWithIVAtStart(key: SecretKey, data: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, key)
    return cipher.iv + cipher.doFinal(data)
}

/**
 * Decrypts what encryptWithIVAtStart made: the IV is read back from the first 12 bytes. A wrong key
 * or a changed byte throws AEADBadTagException.
 */
fun decrypt(key: SecretKey, data: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_SIZE_BITS, data, 0, IV_SIZE))
    return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
}
