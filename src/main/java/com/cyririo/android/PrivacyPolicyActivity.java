/*
 * Screen that shows the privacy policy by reading a raw resource fully into memory and rendering
 * it as HTML in a text view.
 */
package com.cyririo.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.TextView;

import com.cyririo.android.errors.CyririoErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrivacyPolicyActivity extends FragmentActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacy_policy);
		
		String privacyPolicyText = readTextFromResource(R.raw.privacy);
		TextView contentText = (TextView)findViewById(R.id.privacyPolicyTextView);
		contentText.setText(Html.fromHtml(privacyPolicyText));
	}

	private String readTextFromResource(int resourceId) {
		 // Reads one byte at a time until read returns -1, which marks the end of the stream.
		 InputStream raw = getResources().openRawResource(resourceId);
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
		
		// toString decodes the bytes with the platform's default charset.
		return stream.toString();
	}
}
