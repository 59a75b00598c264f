/*
 * Shows the license text by reading a raw resource into a string and loading it into a WebView as
 * UTF-8 HTML.
 */
package com.cyririo.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyririo.android.errors.CyririoErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EulaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_layout);

		WebView wv = (WebView) findViewById(R.id.eulaWebView);
		wv.loadData(readTextFromResource(R.raw.cyririo_eula), "text/html",
				"utf-8");
	}

	/**
	 * Bytes are copied one at a time until read returns -1. On IOException the error is logged and
	 * whatever was read so far is returned; toString decodes with the platform default charset.
	 */
	private String readTextFromResource(int resourceID) {
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
		} catch (IOException e) {
			CyririoErrorHelper.logException(e);
		}
		return stream.toString();
	}

}
