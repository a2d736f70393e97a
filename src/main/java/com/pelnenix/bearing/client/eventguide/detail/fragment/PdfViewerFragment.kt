package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity
import com.pelnenix.bearing.client.global.controller.CompassWebChromeClient
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.UserAccessTokenBridge
import com.pelnenix.view.util.ProgressUtil

/**
 * This fragment displays a PDF document in a web view.
 */
class PdfViewerFragment : Fragment() {

    private var progressBar: ProgressBar? = null

    /** The web view used to display the document viewer. */
    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.pdf_viewer_layout, container, false)
        progressBar = layout.findViewById(R.id.pdf_progress_bar)
        ProgressUtil.themeIndeterminateProgressBarWithEventTheme(progressBar)
        webView = layout.findViewById(R.id.pdf_web_view)
        val settings = webView.settings
        if (settings != null) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowContentAccess = true
        }
        // Render the web view in software.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Show the progress bar while pages load.
        webView.webViewClient = PdfWebViewClient(progressBar)

        if (activity is PdfViewerActivity) {
            webView.webChromeClient = CompassWebChromeClient(activity as FragmentActivity)

            // Restore from the saved instance state when available, otherwise from the arguments.
            onStartup(savedInstanceState ?: arguments)
        } else {
            return null
        }

        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Retain the web view's URL.
        outState.putString(PDF_WEBVIEW_URL, webView.url)
    }

    /**
     * Call this from [onCreateView] to set up the imperative state of the fragment.
     *
     * @param savedInstanceState Saved instance state, or null.
     */
    private fun onStartup(savedInstanceState: Bundle?) {
        val pdfUrl = savedInstanceState?.getString(PDF_WEBVIEW_URL)

        // Load the saved URL in the Google Docs viewer (as it is when it already is a Google Docs
        // viewer URL), or the redirect URL if none or that was saved.
        // Only the document viewer page is given the access token bridge.
        if (pdfUrl.isNullOrEmpty() || pdfUrl == redirectUrl) {
            webView.addJavascriptInterface(UserAccessTokenBridge(), "AndroidBridge")
            webView.loadUrl(redirectUrl)
        } else {
            webView.loadUrl(if (pdfUrl.startsWith(DOCS_VIEWER_URL)) pdfUrl else DOCS_VIEWER_URL + Uri.encode(pdfUrl))
        }
    }

    // URL of the document viewer.
    private val redirectUrl: String
        get() = CompassUriBuilder(CompassUriBuilder.UrlType.V3_DOCUMENT_VIEWER_URL).build().toString()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hides the web view and shows the progress bar while a page loads.
     */
    class PdfWebViewClient(private val progressBar: ProgressBar?) : WebViewClient() {

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // Only the hub's pages (the document viewer's) keep the access token bridge.
            val viewer = CompassUriBuilder(CompassUriBuilder.UrlType.V3_DOCUMENT_VIEWER_URL).build()
            val page = Uri.parse(url ?: "")
            if (page.scheme == viewer.scheme && page.authority == viewer.authority) {
                webView?.addJavascriptInterface(UserAccessTokenBridge(), "AndroidBridge")
            } else {
                webView?.removeJavascriptInterface("AndroidBridge")
            }
            return super.shouldOverrideUrlLoading(webView, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            view?.visibility = View.INVISIBLE
            progressBar?.visibility = View.VISIBLE
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            progressBar?.visibility = View.GONE
            webView?.let{
                webView.clearCache(true)
                // Remove the viewer's toolbar from the page.
                webView.loadUrl("javascript:(function() { document.querySelector('[role=\"toolbar\"]').remove();})()")
                webView.visibility = View.VISIBLE
            }
        }
    }

    private companion object {
        private const val PDF_WEBVIEW_URL = "pdfWebviewUrl"
        private const val DOCS_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url="
    }
}
