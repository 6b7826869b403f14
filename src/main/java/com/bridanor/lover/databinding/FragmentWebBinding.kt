package com.bridanor.lover.databinding

import android.webkit.WebView
import android.widget.FrameLayout

// The binding of layout fragment_web, written by hand: no view-binding generator runs here.
class FragmentWebBinding(val webFrame: FrameLayout, val webview: WebView)
