package com.cyririo.android.newsfeed.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * A WebViewClient that parses cyririo:// URLs and starts the appropriate action for them.
 */
public class NewsPostWebViewClient extends WebViewClient {

	private URIParser uriParser = new URIParser();
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Check if the URL starts with "cyririo://"
		if (url.startsWith(URIParser.SCHEME)) {
			// Try to parse the URL
			URIParser.ParsedData parsedData = uriParser.parseURI(view.getContext(), url);
			// A null result means the URL matched no known parser.
			if (parsedData != null) {
				// If it was parsed to an Intent, start it as an activity.
				if (parsedData.data instanceof Intent) {
					view.getContext().startActivity((Intent)parsedData.data);
				} else {
					// Other parsers / intent types are not supported for web views
					Toast.makeText(view.getContext(), "Unknown URL target", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Didn't parse
				Toast.makeText(view.getContext(), "Unsupported URL type", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		/**
		 * Override onPageStarted in order to just stop spring shot URLs from loading.
		 */
		if (url.startsWith(URIParser.SCHEME)) {
			view.stopLoading();
		} else {
			super.onPageStarted(view, url, favicon);			
		}		
	}

} //#end of NewsPostWebViewClient class
