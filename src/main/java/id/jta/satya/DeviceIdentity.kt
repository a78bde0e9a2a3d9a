/*
 * Keeps one EC P-256 signing key per site in the Android Keystore, creating it on construction
 * when its alias is absent. The public key is exposed as Base64 DER and as a hex SHA-256
 * fingerprint, and envelope signs outgoing JSON with the private key. verify works the other way:
 * it checks an RSA-signed envelope against a site public key before parsing the payload.
 */
package id.jta.satya

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class DeviceIdentity(site: String) {
    /**
     * The suffix is the first 16 hex characters of the site's SHA-256, which is its first 8 bytes,
     * so each site string gets its own key.
     */
    private val alias = "satya.device.v1." + hash(site.toByteArray()).take(16)
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // Generation is skipped when the alias exists, so later instances for the same site reuse
        // the stored key.
        if (!store.containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256).build()
                )
                generateKeyPair()
            }
        }
    }

    val publicDer: String
        get() = Base64.encodeToString(store.getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)

    val fingerprint: String
        get() = hash(store.getCertificate(alias).publicKey.encoded)

    /**
     * Keystore-held private keys report no encoded form, so a null encoding is read as
     * non-exportable.
     */
    val privateNonExportable: Boolean
        get() = store.getKey(alias, null).encoded == null

    /**
     * Signs the UTF-8 bytes of payload.toString() and ships those exact bytes, so a verifier
     * checks what was signed without re-serialising the JSON.
     */
    fun envelope(payload: JSONObject): JSONObject {
        val bytes = payload.toString().toByteArray()
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(store.getKey(alias, null) as PrivateKey)
        signer.update(bytes)
        val signature = signer.sign()
        return JSONObject()
            .put("payload", url64(bytes))
            .put("signature", url64(signature))
    }

    companion object {
        /**
         * Gives lowercase hex with two characters per byte, so a 32-byte digest yields 64
         * characters.
         */
        fun hash(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        fun url64(bytes: ByteArray) = Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

        fun verify(envelope: JSONObject, publicKey: String): JSONObject {
            val bytes = Base64.decode(
                envelope.getString("payload"),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            // Caps the decoded payload at 131072 bytes; a larger payload throws
            // IllegalArgumentException.
            require(bytes.size <= 128 * 1024)
            // Stripping the PEM armour and all whitespace lets both PEM text and bare Base64 DER
            // through.
            val der = Base64.decode(publicKey
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s"), ""), Base64.DEFAULT)
            // Site responses are checked with an RSA key, unlike the EC key that signs device
            // envelopes.
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(key)
            verifier.update(bytes)
            require(verifier.verify(
                Base64.decode(
                    envelope.getString("signature"),
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                )
            )) { "Unverified site response" }
            // The payload is parsed only after the signature check passes.
            return JSONObject(bytes.decodeToString())
        }
    }
}
