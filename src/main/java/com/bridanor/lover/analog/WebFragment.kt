/*
 * Hosts a full-screen WebView that opens the URL passed in the fragment arguments and lets page
 * file inputs pick an image from storage or the camera. onViewCreated configures the view,
 * restores saved WebView state after a recreation or otherwise loads the URL, and installs the
 * file chooser and a keyboard watcher. A file-input request stores its callback in fpCallback and
 * a camera target in cameraPath and then launches a chooser. onActivityResult later answers that
 * callback once and clears it. Fullscreen flags are set on resume and toggled as the soft keyboard
 * opens and closes, and each finished page URL is written to shared preferences.
 */
package com.bridanor.lover.analog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.bridanor.lover.R
import com.bridanor.lover.databinding.FragmentWebBinding
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebFragment : Fragment(R.layout.fragment_web) {
    private var binding: FragmentWebBinding? = null
    /**
     * Camera output location as a file: URI string, set when a chooser is launched and read in
     * onActivityResult.
     */
    private var cameraPath: String? = null
    /**
     * Callback waiting for the picked file of a page file input; it is null when no request is
     * pending.
     */
    private var fpCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var web_view: WebView
    private lateinit var web_frame: FrameLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        web_view = requireView().findViewById(R.id.webview)
        web_frame = requireView().findViewById(R.id.webFrame)
        // Settings and the WebViewClient are applied before any restore or load, so they govern
        // the first page.
        webSettings(web_view);
        if (savedInstanceState != null) {//Not null if configuration changed like orientation change.
            // The history saved under "state" by onSaveInstanceState is restored here, which is
            // why the URL is not loaded again below.
            savedInstanceState.getBundle("state")?.let {
                requireView().findViewById<WebView>(R.id.webview).restoreState(it)
            }
        }
        web_view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A request that is still waiting is answered with null first, so the page treats
                // it as cancelled before the new callback replaces it.
                fpCallback?.onReceiveValue(null)
                fpCallback = filePathCallback
                var takePictureIntent: Intent? =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                var photoFile: File? = null
                // If the file cannot be created, the exception is swallowed and only the camera
                // option is dropped; the chooser still opens.
                try {
                    photoFile = createImageFile()
                } catch (ex: Exception) {
                    // Error occurred while creating the File
                }
                if (photoFile != null) {
                    // The file: prefix lets onActivityResult hand this string to the page through
                    // Uri.parse unchanged.
                    cameraPath = "file:" + photoFile.absolutePath
                    Log.i("WEB", cameraPath!!)
                    takePictureIntent!!.putExtra("PhotoPath", cameraPath)
                    // EXTRA_OUTPUT tells the camera app to write the full picture into photoFile.
                    takePictureIntent!!.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                    )
                } else {
                    takePictureIntent = null
                }
                // The main intent picks any openable image, and the camera intent, when present,
                // is offered as an extra initial choice.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"
                val intentArray: Array<Intent>
                intentArray = if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else {
                    arrayOf()
                }
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pick your image")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivityForResult(
                    chooserIntent,
                    REQUEST_CODE
                )
                // Returning true tells WebView that the result will be delivered through
                // fpCallback.
                return true
            }
        }
        val url = arguments?.getString("url")
        // The page loads only on a fresh start, so restored history survives rotation; a missing
        // "url" argument throws here.
        if (savedInstanceState == null) web_view.loadUrl(url!!)
        // Fullscreen is cleared while the keyboard is shown, and the same immersive flags as
        // onResume are reapplied when it hides.
        KeyBoardWatcher(web_frame)
            .addSoftKeyboardStateListener(object : KeyBoardWatcher.SoftKeyboardStateListener {
                override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {
                    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    requireActivity().window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
                }

                override fun onSoftKeyboardClosed() {
                    requireActivity().window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    requireActivity().window.decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
                }
            })
    }

    /**
     * Creates an empty file in the shared Pictures directory named JPEG_ plus a yyyyMMdd_HHmmss
     * timestamp, an underscore, a random part from createTempFile and .jpeg; it throws IOException
     * if the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        return File.createTempFile(
            "JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_",
            ".jpeg",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )
    }

    private fun webSettings(webView: WebView){
        val w_settings = webView.settings
        // Cookies are accepted through the shared CookieManager for the whole app, not only this
        // WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        w_settings.cacheMode = WebSettings.LOAD_DEFAULT
        w_settings.javaScriptEnabled = true
        w_settings.loadWithOverviewMode = true
        w_settings.useWideViewPort = true
        w_settings.domStorageEnabled = true
        w_settings.databaseEnabled = true
        w_settings.setSupportZoom(false)
        w_settings.allowFileAccess = true // Permission to access File/Camera
        w_settings.allowContentAccess = true // Permission to access File/Camera
        w_settings.loadWithOverviewMode = true // When page loading it makes content compatible with screen.
        w_settings.useWideViewPort = true // When page loading it makes content compatible with screen.
        // Infix and binds tighter than !=, so this reads 0 != (flags and FLAG_DEBUGGABLE), and
        // remote debugging is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(0 != requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE);
        webView.webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Each finished page overwrites key "url" in the "URL" preferences, so only the
                // latest URL is kept; apply writes asynchronously.
                webView.context.getSharedPreferences("URL", Context.MODE_PRIVATE).edit()
                    .putString("url", url).apply()
            }
        }
    }

    /**
     * Reapplies fullscreen and immersive sticky mode on every resume, including after returning
     * from the chooser.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requireActivity().window.decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewBundle = Bundle()
        requireView().findViewById<WebView>(R.id.webview).saveState(webViewBundle)
        outState.putBundle("state", webViewBundle)
    }

    /**
     * Only REQUEST_CODE results with a pending callback are handled here; all others go to the
     * default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_CODE && fpCallback != null) {
            var results: Array<Uri>? = null
            // The local copy lets the nullable property be smart-cast.
            val cameraPath = cameraPath
            // The camera file is only handed over when the picker was not cancelled
            if (resultCode == Activity.RESULT_OK && cameraPath != null) {
                results = arrayOf(Uri.parse(cameraPath))
            }
            // A returned data URI overwrites the camera result, so a gallery pick yields that item
            // and only a result with no data yields the photo file.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val dataString = intent.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            // A null array tells the page the choice was cancelled, and clearing fpCallback means
            // the next request starts with nothing pending.
            fpCallback!!.onReceiveValue(results)
            fpCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    companion object {
        /**
         * Links the chooser launch in onShowFileChooser to its result in onActivityResult.
         */
        const val REQUEST_CODE = 1
    }
}
