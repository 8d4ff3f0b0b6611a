/*
 * Drives the translation tab of the real activity against a local HTTPS server, and checks what
 * the app sends, what it shows and how its daily usage count changes. The server records each
 * request body and answers every request with one fixed translation. setUp starts the tunnel
 * thread, swaps the default proxy selector and sets the trust-store properties. tearDown shuts the
 * activity down before undoing those settings. Each test must call openTranslationTab first,
 * because it builds the activity and sets the root that showsLaidOut and tearDown use.
 */
package com.elnoto.yueliuli

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.progress.ProgressStore
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The translation tab through MainActivity. TranslationService's URL is fixed and App makes it with
 * a default OkHttpClient, so the test reaches its own HTTPS server through what that client honours:
 * the JVM's default ProxySelector (a CONNECT tunnel to the server) and javax.net.ssl.trustStore (the
 * server's self-signed certificate for api.translation.example).
 */
@RunWith(RobolectricTestRunner::class)
class TranslationScreenTest {
    /**
     * Request bodies in arrival order. The server's handler thread appends to it under a lock on
     * the list. JUnit builds a new instance for each test, so each test starts with an empty list,
     * and an empty list afterwards means nothing reached the server.
     */
    private val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which the tunnel reads back through
     * server.address.port. The server starts while the instance is being built, so it is already
     * listening before setUp runs.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Reading ssl for the first time also runs certDir's lazy keytool steps.
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/translate") { exchange ->
            synchronized(requests) { requests += exchange.requestBody.readBytes().decodeToString() }
            // The fixed reply. The first test looks for its translation, jyutping and context_en
            // on screen.
            val body = """{"translation":"唔該","jyutping":"m4 goi1","context":"多谢","context_en":"thanks for a service"}""".toByteArray()
            // Giving the exact length makes the server send a Content-Length header rather than a
            // chunked body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * A backlog of 50 on a free loopback port. select hands out this address as the HTTP proxy.
     */
    private val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val defaultProxySelector = ProxySelector.getDefault()

    @Before
    fun setUp() {
        // Without this, the three uses recorded by the second test could carry into the first one,
        // so it would hit the limit instead of showing 2 free left.
        clearAppData()
        thread(isDaemon = true) {
            // Each CONNECT is answered at once and its bytes piped to the server both ways.
            while (!tunnel.isClosed) {
                // accept throws once tearDown closes the socket. runCatching turns that into null,
                // and the loop ends.
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                val input = client.getInputStream()
                val head = StringBuilder()
                // Reads the CONNECT request one byte at a time up to its blank line, so none of
                // the TLS bytes that follow are consumed here.
                while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
                // The 200 reply tells the client the tunnel is open. The client then runs TLS
                // through it as if it were talking to the named host.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                // A plain TCP connection to the HTTPS server. TLS runs end to end between app and
                // server, and the tunnel only copies bytes.
                val upstream = Socket("127.0.0.1", server.address.port)
                // One copy thread for each direction, which leaves the accept loop free for the
                // next CONNECT. Errors raised when either side closes are swallowed.
                thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()) } }
                thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) } }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: java.net.URI) =
                listOf(if (uri.host == "api.translation.example") Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress) else Proxy.NO_PROXY)

            override fun connectFailed(uri: java.net.URI?, sa: java.net.SocketAddress?, e: java.io.IOException?) {}
        })
        // Set in every setUp and cleared in tearDown. The certificate files themselves are made
        // only once per JVM.
        System.setProperty("javax.net.ssl.trustStore", "$certDir/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    @After
    fun tearDown() {
        // The activity goes before the test ends: Robolectric drops the main looper's messages after a
        // test, and a Compose dispatch dropped so would never run again in the next test of this JVM.
        activity.pause().stop().destroy()
        // Runs the messages that destroy posted while the test is still live.
        shadowOf(Looper.getMainLooper()).idle()
        // Puts back the selector captured when the instance was built, so later test classes in
        // this JVM connect directly again.
        ProxySelector.setDefault(defaultProxySelector)
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        // Closing the tunnel ends its accept loop. stop(0) shuts the server down without waiting
        // for open exchanges.
        tunnel.close()
        server.stop(0)
    }

    /**
     * Both are lateinit and only openTranslationTab sets them, so a test that skips it makes
     * tearDown throw UninitializedPropertyAccessException.
     */
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var root: RootForTest

    /**
     * shows after a layout pass: Robolectric draws nothing, and Compose lays out a node added below a
     * fixed-size parent only when the view is drawn or asked for a layout.
     */
    private fun UiDriver.showsLaidOut(text: String): Boolean {
        (root as View).requestLayout()
        // The idle call runs the requested layout on the main looper before the texts are read.
        idle()
        return shows(text)
    }

    private fun openTranslationTab(): UiDriver {
        // setup() takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = UiDriver(activity.get())
        ui.waitFor("the tab bar") { ui.shows("💬") }
        // A phrases card shows 💬 too, so the tab is the clickable node whose only text is 💬.
        root = (activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
        // Merging makes an icon and its label one node. single throws if no node matches, or if
        // more than one does.
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .single { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("💬") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The field's placeholder is taken as the sign that the tab is showing.
        ui.waitFor("the translation tab") { ui.shows("Mandarin or English") }
        return ui
    }

    @Test
    fun translatesShowsJyutpingAndCountsOneUse() {
        val ui = openTranslationTab()
        // Clicking the field focuses it, which type needs, since type writes into the focused
        // node.
        ui.click("Mandarin or English")
        ui.type("谢谢")
        ui.click("Translate to Cantonese")

        // The translation goes through showsLaidOut because it is added below a fixed-size parent.
        ui.waitFor("the translation") { ui.showsLaidOut("唔該") && ui.shows("m4 goi1") && ui.shows("thanks for a service") }
        // Exactly one request, with the source set to auto and the interface language set to
        // English.
        assertEquals(listOf("""{"text":"谢谢","source":"auto","uiLanguage":"en"}"""), requests)
        val progressStore = ProgressStore(ApplicationProvider.getApplicationContext())
        // Reads the stored count straight from the DataStore. waitFor retries because the write
        // may land after the screen updates.
        ui.waitFor("one use counted") { runBlocking { progressStore.translationUsage.first().count } == 1 }
        // One use leaves 2, and three recorded uses block the next one, so the free allowance here
        // is three a day.
        ui.waitFor("the remaining uses") { ui.shows("2 free left today") }
    }

    @Test
    fun anEmptyFieldAndAFourthFreeTranslationSendNothing() {
        // Recorded before the activity starts, so the translation attempted below is the fourth of
        // the day.
        runBlocking { repeat(3) { ProgressStore(ApplicationProvider.getApplicationContext()).recordTranslationUsage() } }
        val ui = openTranslationTab()
        // With the field still empty, the click shows a message and sends nothing.
        ui.click("Translate to Cantonese")
        assertTrue(ui.showsLaidOut("Enter text to translate."))

        ui.click("Mandarin or English")
        ui.type("谢谢")
        ui.click("Translate to Cantonese")
        // The upgrade sheet lives in a dialog window, so a second UiDriver reads that window. The
        // let returns null until a dialog exists, which keeps waitFor polling.
        ui.waitFor("the upgrade sheet") { ShadowDialog.getLatestDialog()?.let { UiDriver(activity.get(), it.window!!).shows("官网版会员") } == true }
        // Neither the empty click nor the fourth translation reached the server.
        assertEquals(emptyList<String>(), requests)
    }

    companion object {
        /**
         * Store password for both PKCS12 files and for the key.
         */
        const val PASSWORD = "changeit"

        /** A self-signed certificate for api.translation.example and a trust store holding it, made once with keytool. */
        val certDir: File by lazy {
            val dir = Files.createTempDirectory("translation-tls").toFile()
            // Uses the keytool of the running JVM, so the stores it writes load in the same
            // runtime.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // check throws IllegalStateException on a nonzero exit code; keytool's output is not
            // read.
            fun keytool(vararg args: String) = check(ProcessBuilder(keytool, *args).start().waitFor() == 0)
            keytool(
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=api.translation.example",
                "-ext", "SAN=dns:api.translation.example", "-keystore", "$dir/server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD,
            )
            // The certificate is exported alone and imported into a separate trust store, so the
            // client trusts it without ever holding the private key.
            keytool("-exportcert", "-alias", "stub", "-keystore", "$dir/server.p12", "-storepass", PASSWORD, "-file", "$dir/stub.cer")
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", "$dir/stub.cer", "-keystore", "$dir/trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD)
            dir
        }

        val ssl: SSLContext by lazy {
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("$certDir/server.p12").use { load(it, PASSWORD.toCharArray()) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
            // No trust managers and the default randomness: the server asks no certificate of the
            // client.
            SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}
