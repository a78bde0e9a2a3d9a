// Shared part of the stand-in servers in stubs/ (not SATYA code, not Moodle): https on localhost
// with the certificate of stubs/localhost.p12 (the javax.net.ssl.trustStore setting), JSON over
// HTTP, and envelopes {payload, signature} signed with SHA256withRSA by a private key kept in stubs/.
package id.jta.satya.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class Failure(val status: Int, val code: String) : Exception(code)

class Response(val status: Int, val body: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

abstract class StandInServer(origin: String, keyName: String) : AutoCloseable {
    protected val dir: File = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
    private val key = privateKey(File(dir, keyName))
    private val executor = Executors.newFixedThreadPool(4)
    private val server = HttpsServer.create(InetSocketAddress("localhost", URI(origin).port), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.executor = executor
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
    }

    protected abstract fun route(method: String, path: String, query: Map<String, String>, cookie: String?, body: String): Response

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val body = exchange.requestBody.use { it.readBytes().decodeToString() }
            synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path, form(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("Cookie"), body)
            }
        } catch (failure: Failure) {
            json(JSONObject().put("error", failure.code), failure.status)
        } catch (_: org.json.JSONException) {
            json(JSONObject().put("error", "invalid_json"), 400)
        } catch (_: Exception) {
            json(JSONObject().put("error", "bad_request"), 400)
        }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", response.type)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Reads the server's state while no request changes it. */
    fun <T> read(block: () -> T): T = synchronized(this) { block() }

    fun sign(payload: JSONObject) = sign(payload, key)

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        fun json(value: JSONObject, status: Int = 200) = Response(status, value.toString())

        fun url64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun pem(text: String): ByteArray = Base64.getDecoder().decode(text.replace(Regex("-----[A-Z ]+-----|\\s"), ""))

        fun privateKey(file: File): PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pem(file.readText())))

        /** The envelope of `payload`, signed with SHA256withRSA by `key`. */
        fun sign(payload: JSONObject, key: PrivateKey): JSONObject {
            val bytes = payload.toString().toByteArray()
            val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(bytes) }.sign()
            return JSONObject().put("payload", url64(bytes)).put("signature", url64(signature))
        }

        fun publicKey(algorithm: String, der: ByteArray): PublicKey = KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(der))

        /** The envelope's payload as JSON, before any signature check. */
        fun payload(envelope: JSONObject) = JSONObject(Base64.getUrlDecoder().decode(envelope.getString("payload")).decodeToString())

        /** The envelope's payload as JSON when its signature verifies with `key`, else null. */
        fun open(envelope: JSONObject, key: PublicKey, algorithm: String): JSONObject? {
            val bytes = Base64.getUrlDecoder().decode(envelope.getString("payload"))
            val valid = try {
                Signature.getInstance(algorithm).apply { initVerify(key); update(bytes) }
                    .verify(Base64.getUrlDecoder().decode(envelope.getString("signature")))
            } catch (_: Exception) {
                false
            }
            return if (valid) JSONObject(bytes.decodeToString()) else null
        }

        fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
}
