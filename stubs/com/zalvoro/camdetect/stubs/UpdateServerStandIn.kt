/*
 * Serves a release catalog with random bytes in place of real app and firmware builds, each
 * firmware image signed with an Ed25519 key made anew at every start, over HTTPS on the loopback
 * address with a certificate that keytool makes once per JVM.
 */
package com.zalvoro.camdetect.stubs

// Stand-in for the vendor's update server (https://updates.vendor.example/releases/): an HTTPS
// file server on 127.0.0.1:443, with a self-signed certificate made at run time, serving a folder.

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalvoro.camdetect.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object UpdateServerStandIn {
    private const val HOST = "updates.vendor.example"
    private const val PASSWORD = "stand-in"
    private val base = File("target/update-server").absoluteFile

    /** The served folder, reached as https://updates.vendor.example/releases/NAME. */
    val folder = File(base, "releases")
    private var server: HttpsServer? = null

    /** The driver's command: `newer` or `current` (re)starts the server with those releases, `stop` stops it. */
    fun command(what: String): String = when (what) {
        "newer", "current" -> {
            start(newer = what == "newer")
            "update server on https://$HOST/releases/ serves:\n" + File(folder, "stable.json").readText()
        }
        "stop" -> { stop(); "update server stopped" }
        else -> "usage: update-server newer|current|stop"
    }

    /**
     * Writes the files and stable.json anew and serves them: with [newer], an app one version code
     * above this build and firmware one patch above [firmwareVersion]; otherwise the versions that
     * are installed.
     */
    fun start(newer: Boolean, firmwareVersion: String = DetectorStandIn.firmwareVersion.substringBefore('+')) {
        stop()
        folder.deleteRecursively()
        folder.mkdirs()
        val random = SecureRandom()
        val signer = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val appName = if (newer) nextPatch(BuildConfig.VERSION_NAME) else BuildConfig.VERSION_NAME
        val app = entry("app-$appName.apk", ByteArray(96 * 1024).also(random::nextBytes))
            .put("versionCode", BuildConfig.VERSION_CODE + if (newer) 1 else 0)
            .put("versionName", appName)
            .put("notes", "检测更稳定")
        val firmwareName = if (newer) nextPatch(firmwareVersion) else firmwareVersion
        val firmware = JSONArray()
        for (chip in listOf("esp32c3", "esp32c5")) {
            val image = ByteArray(48 * 1024).also(random::nextBytes)
            val signature = Signature.getInstance("Ed25519").run {
                initSign(signer.private)
                update(image)
                Base64.getEncoder().encodeToString(sign())
            }
            firmware.put(
                entry("firmware-$chip-$firmwareName.bin", image)
                    .put("chip", chip)
                    .put("version", firmwareName)
                    .put("minAppVersionCode", BuildConfig.VERSION_CODE)
                    .put("signature", signature)
                    .put("notes", "频道扫描更快"),
            )
        }
        val catalog = JSONObject().put("schemaVersion", 1).put("publishedAt", java.time.Instant.now().toString())
            .put("app", app).put("firmware", firmware)
        File(folder, "stable.json").writeText(catalog.toString(2).replace("\\/", "/"))
        serve()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Writes [bytes] as the served file [name] and describes it as stable.json does. */
    private fun entry(name: String, bytes: ByteArray): JSONObject {
        File(folder, name).writeBytes(bytes)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("url", "https://$HOST/releases/$name").put("sha256", sha256).put("size", bytes.size)
    }

    private fun nextPatch(version: String): String {
        val parts = version.split('.').toMutableList()
        parts[2] = (parts[2].takeWhile(Char::isDigit).toInt() + 1).toString()
        return parts.joinToString(".")
    }

    private fun serve() {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        https.httpsConfigurator = HttpsConfigurator(serverContext())
        https.createContext("/releases/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/releases/"))
            exchange.use {
                if (!file.isFile || file.parentFile != folder) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    it.responseBody.write(file.readBytes())
                }
            }
        }
        https.start()
        server = https
    }

    /**
     * The server's certificate, made once a JVM with keytool; the JVM trusts it through its trust
     * store setting, given before the app's first TLS connection.
     */
    private fun serverContext(): SSLContext {
        val keyStoreFile = File(base, "server.p12")
        // The JVM-wide trust store properties are set only once, since the default SSL context
        // reads them at its first use.
        if (System.getProperty("javax.net.ssl.trustStore") != keyStoreFile.path) {
            keyStoreFile.delete()
            base.mkdirs()
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            System.setProperty("javax.net.ssl.trustStore", keyStoreFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
