// Stands in for the device's Android Keystore on the host; registered only by the host (tests, start example), never by main code.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A JCA provider named "AndroidKeyStore" with KeyStore type "AndroidKeyStore" and KeyGenerator
 * "AES". Keys live in memory, seen by every KeyStore instance, as on a device. They are plain
 * SecretKeySpec("AES"), so the host's usual providers do the ciphering.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Adds the provider unless it is there. One registered from another class loader (another
     * Robolectric sandbox) is replaced, as its KeyGenParameterSpec is another class.
     */
    @JvmStatic
    @Synchronized
    fun register() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "Host stand-in for the Android Keystore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, KeyStoreSpiImpl::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyStoreSpiImpl()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
            })
        }
    }

    private class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
    }

    /** Makes a random AES key and keeps it under the KeyGenParameterSpec's alias. */
    private class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray((if (spec.keySize == -1) 256 else spec.keySize) / 8)
            SecureRandom().nextBytes(bytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
