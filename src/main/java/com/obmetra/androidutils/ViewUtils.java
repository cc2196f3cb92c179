package com.obmetra.androidutils;

import android.view.View;
import android.webkit.WebView;

public class ViewUtils {
	/**
	 * The zoom controls of a WebView, on systems that still have getZoomControls; else null.
	 */
	public static View WebViewGetZoomControls(WebView webView) {
		try {
			return (View)WebView.class.getMethod("getZoomControls").invoke(webView);
		} catch (Exception e) {
			return null;
		}
	}
}
