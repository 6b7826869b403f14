/*
 * Robolectric tests that drive MainActivity against a local HTTP server bound to the port of the
 * start_url resource. The server answers the start path with HTML whose text is the address of
 * "/page", and answers every other path with a 404. Each test launches the activity through
 * launch, which waits until the web view exists. It then works the web view, its chrome client,
 * the window or the log output through Robolectric shadows.
 */
package com.bridanor.lover

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.jsoup.HttpStatusException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val start = URL(app.getString(R.string.start_url))
    private val page = "http://127.0.0.1:${start.port}/page"
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on the same
     * port. A backlog of 0 leaves the queue length to the system.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", start.port), 0)

    init { // the start page's text is the address of the first page
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == start.path
            val body = (if (found) "<p>${page.dropLast(4)}<b>page</b></p>" else "none").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits at most 300 rounds of 10 ms; each idle runs posted main-thread work such as the
        // fragment commit.
        for (i in 1..300) { // the start page is fetched off the main thread
            if (web(controller) != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return controller
    }

    private fun web(controller: ActivityController<MainActivity>) = controller.get().findViewById<WebView>(R.id.webview)

    @Test
    fun appActivatesAnalyticsAndTracksTheLauncher() {
        launch()
        assertEquals(listOf("activated with key YOUR_APPMETRICA_API_KEY", "resumed " + MainActivity::class.java.name),
            ShadowLog.getLogsForTag("AppMetrica").map { it.msg })
    }

    @Test
    fun fetcherReturnsThePageTextAndFailsOnAMissingPage() = runBlocking {
        assertEquals(page, fetcher(start.toString()))
        // assertThrows takes a plain block, so the call gets its own runBlocking; "/page" draws
        // the server's 404.
        val error = assertThrows(HttpStatusException::class.java) { runBlocking { fetcher(page) } }
        assertEquals(404, error.statusCode)
    }

    @Test
    fun firstLaunchLoadsTheFetchedPage() {
        val web = web(launch())
        // lastLoadedUrl is the address last passed to loadUrl, here the fetched one.
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test
    fun finishedPageIsSavedAndOpensNextLaunch() {
        val controller = launch()
        val web = web(controller)
        // Only the first load is finished here, so the stored "$page/2" can only come from the
        // second load finishing after destroy.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("$page/2")
        controller.destroy() // the page finishes after the screen is left
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$page/2", app.getSharedPreferences("URL", 0).getString("url", null))
        // The new launch finds the stored address, skips the fetch and loads it.
        assertEquals("$page/2", shadowOf(web(launch())).lastLoadedUrl)
    }

    @Test
    fun fileInputHandsBackPickedImageCameraFileOrNull() {
        val activity = launch().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        var got: Array<Uri>? = null
        // Opens the file chooser, answers the started chooser with the given result, checks that
        // it asks for images and returns its single extra initial intent.
        fun choose(resultCode: Int, data: Intent?): Intent {
            shadowOf(web).webChromeClient.onShowFileChooser(web, { got = it }, Params())
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            return chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, choose(Activity.RESULT_OK, Intent().setData(Uri.parse("content://i/1"))).action)
        assertEquals("content://i/1", got!!.single().toString())
        // With no data the result is the camera file handed over as EXTRA_OUTPUT; only paths are
        // compared.
        val photo = choose(Activity.RESULT_OK, null).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(photo.path, got!!.single().path)
        // A cancelled pick hands back null.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    /**
     * Minimal parameters for a single image pick; createIntent gives null, so the chooser under
     * test has to build its own intent.
     */
    class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    @Test
    fun rotationKeepsTheShownPage() {
        val controller = launch()
        // Puts the address into history without loading, so url reports it.
        shadowOf(web(controller)).pushEntryToHistory("$page/2")
        // Recreation brings saved state, so MainActivity adds no fragment and the restored web
        // view must keep the address.
        controller.recreate()
        assertEquals("$page/2", web(controller).url)
    }

    @Test
    fun fullScreenGivesWayToTheKeyboard() {
        val window = launch().get().window
        // Infix and binds tighter than !=, so this masks the flag before comparing.
        fun fullScreen() = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        assertTrue(fullScreen() && window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        val height = window.decorView.height
        fun fullScreenAt(visibleHeight: Int): Boolean { // a keyboard shrinks the window's visible frame
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight)
            window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
            return fullScreen()
        }
        // A 24 px shortfall stays under the keyboard threshold and keeps full screen; a 250 px
        // shortfall passes it and drops full screen; the full height restores it.
        assertTrue(fullScreenAt(height - 24))
        assertFalse(fullScreenAt(height - 250))
        assertTrue(fullScreenAt(height))
    }
}
