// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. Not SATYA code:
// keys live in this process's memory, are generated in software, and their private half is usable
// for signing but reports no encoding, as on a device.
package id.jta.satya.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "SATYA stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /** Signs like the wrapped key, but cannot be exported. */
    class DevicePrivateKey(private val key: ECPrivateKey) : ECPrivateKey {
        override fun getS() = key.s
        override fun getParams() = key.params
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /**
     * Android keeps a self-signed X.509 certificate for a generated key; this one encodes to the
     * bare public key and cannot be verified.
     */
    class DeviceCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "DeviceCertificate(${key.algorithm})"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { DeviceCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Gives no date, while Android's key store reports one for each key entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Key import fails here, while Android's key store can import keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = requireNotNull(spec)
            // Inside Robolectric's sandbox SunEC may have no EC parameters; the next registered EC
            // generator then serves.
            var failure: Exception? = null
            for (provider in Security.getProviders("KeyPairGenerator.EC").filter { it !is AndroidKeyStoreStandIn }) {
                try {
                    // Only the spec's alias and parameters are used. Its purposes and digests are
                    // not enforced, and a spec without parameters does not get Android's default
                    // 256-bit curve.
                    val pair = KeyPairGenerator.getInstance("EC", provider).apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
                    val device = KeyPair(pair.public, DevicePrivateKey(pair.private as ECPrivateKey))
                    keys[spec.keystoreAlias] = device
                    return device
                } catch (e: Exception) {
                    failure = e
                }
            }
            throw IllegalStateException("No EC key pair generator", failure)
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, KeyPair>()

        /** Registers the provider, as Android does at process start. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
