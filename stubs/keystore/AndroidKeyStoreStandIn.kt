// Stands in for the device's Android Keystore on the host; registered only by the host (tests, start example), never by main code.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
 * "AES". Keys live in memory, shared by every KeyStore instance of this provider, as on a device
 * all KeyStore.getInstance("AndroidKeyStore") instances see the same keys. Keys are plain
 * SecretKeySpec("AES"), so the host's usual providers do the ciphering.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, Entry>()

    private class Entry(val key: SecretKey, val created: Date)

    /**
     * Adds the provider unless Security already has one named "AndroidKeyStore". A stand-in
     * registered from another class loader (another Robolectric sandbox) is replaced by this one.
     */
    @JvmStatic
    @Synchronized
    fun register() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) {
            return
        }
        if (present != null) {
            if (present.javaClass.name != StandInProvider::class.java.name) {
                return
            }
            Security.removeProvider(NAME)
        }
        Security.addProvider(StandInProvider())
    }

    /** Forgets every key made or set so far. */
    @JvmStatic
    fun clear() {
        keys.clear()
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
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "the $NAME stand-in loads only from null" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("the $NAME stand-in cannot be stored")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key

        override fun engineGetEntry(
            alias: String,
            protParam: KeyStore.ProtectionParameter?
        ): KeyStore.Entry? = keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetEntry(
            alias: String,
            entry: KeyStore.Entry,
            protParam: KeyStore.ProtectionParameter?
        ) {
            require(entry is KeyStore.SecretKeyEntry) { "the $NAME stand-in holds secret keys only" }
            keys[alias] = Entry(entry.secretKey, Date())
        }

        override fun engineSetKeyEntry(
            alias: String,
            key: Key,
            password: CharArray?,
            chain: Array<out Certificate>?
        ) {
            require(key is SecretKey) { "the $NAME stand-in holds secret keys only" }
            keys[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("the $NAME stand-in takes no encoded keys")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("the $NAME stand-in holds secret keys only")
        }

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.let { Date(it.time) }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false
    }

    /** Makes a random AES key and keeps it under the KeyGenParameterSpec's alias. */
    private class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("the $NAME stand-in needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("the $NAME stand-in needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException(
                    "the $NAME stand-in needs a KeyGenParameterSpec, not $params"
                )
            }
            val size = if (params.keySize == -1) 256 else params.keySize
            if (size != 128 && size != 192 && size != 256) {
                throw InvalidAlgorithmParameterException("AES key size must be 128, 192 or 256, not $size")
            }
            alias = params.keystoreAlias
            keySize = size
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("the $NAME stand-in KeyGenerator is not initialised")
            val bytes = ByteArray(keySize / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            val key = SecretKeySpec(bytes, "AES")
            bytes.fill(0)
            keys[name] = Entry(key, Date())
            return key
        }
    }
}
