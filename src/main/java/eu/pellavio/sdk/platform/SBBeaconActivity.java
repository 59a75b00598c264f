/*
 * Builds a full-screen vertical layout in code, with a title, a weighted content frame and a
 * description, and fills it from a serializable Map passed under the "datas" intent extra.
 * onCreate builds the views and onPostCreate reads the map, so the views exist before any data is
 * applied. The "media_type" entry chooses what goes in the frame: nothing, an image decoded from
 * Base64, or a WebView loading "media_content" as a URL. The WebView, when one is made, is kept in
 * a field so the resume, pause and destroy callbacks can forward to it and release it.
 */
package eu.pellavio.sdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.pellavio.sdk.app.utils.BitmapUtils;

import java.util.Map;

public class SBBeaconActivity extends Activity {
	private TextView title;
	private TextView description;
	private FrameLayout content;
	
	/**
	 * Raw map taken from the intent; it stays null when the "datas" extra is absent.
	 */
	private Map postDatas = null;
	/**
	 * Only set for video, sound or web media; the lifecycle methods check it for null.
	 */
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLayout();
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // Handle the data passed from the intent
    	Intent it = getIntent();
    	// Without the extra, the views stay as setupLayout built them: empty title and description
    	// and an empty frame.
    	if (it.hasExtra("datas")) {
    	    postDatas = (Map) it.getSerializableExtra("datas");
    		
    	    // Set the content
    	    if (postDatas.containsKey("title") && postDatas.get("title") != null) {
    		    title.setVisibility(View.VISIBLE);
        	    title.setText(postDatas.get("title").toString());
    	    } else {
    	    	title.setVisibility(View.GONE);
    	    }
    	    
    	    if (postDatas.containsKey("description") && postDatas.get("description") != null) {
    		    description.setVisibility(View.VISIBLE);
        	    description.setText(postDatas.get("description").toString());
    	    } else {
    	    	description.setVisibility(View.GONE);
    	    }
    	    
    	    // The map must hold a non-null "media_type", since toString is called on it directly.
    	    String mediaType = postDatas.get("media_type").toString();
    	    Object mediaContent = postDatas.get("media_content");
    	    
    	    // A media type not matched by any branch leaves the frame visible but empty.
    	    if ("none".equals(mediaType) || "text".equals(mediaType)) {
        	    content.setVisibility(View.GONE);
        	    
        	    // Let the description take the space left by the hidden content
                ViewGroup.LayoutParams p = description.getLayoutParams();
                // The cast holds because setupLayout gave description LinearLayout params. Height
                // 0 with weight 1 lets it take the space the hidden frame would have used.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
                lp.height = 0;
                lp.weight = 1;
                description.setLayoutParams(lp);
    	    } else if ("image".equals(mediaType)) {
            	// A null image payload leaves the frame visible but empty.
            	if (mediaContent != null) {
    		        LayoutParams cp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		        ImageView image = new ImageView(this);
    		        image.setLayoutParams(cp);
    		        image.setScaleType(ScaleType.FIT_CENTER);
    		        image.setImageBitmap(BitmapUtils.base64StringToBitmap(mediaContent.toString()));
        		    content.addView(image);
            	}
    	    } else if ("video".equals(mediaType) || "sound".equals(mediaType) || "web".equals(mediaType)) {
    	    	LayoutParams cp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	        webView = new WebView(this);
    	        webView.setLayoutParams(cp);
    	        webView.setWebViewClient(new WebViewClient());
    	        // Unlike the image branch, this one needs a non-null "media_content", since its
    	        // string is used as the URL.
    	        webView.loadUrl(mediaContent.toString());
        	    content.addView(webView);
    	    }
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		if (webView != null) {
			// Pausing the WebView before super.onPause stops its media and scripts while the
			// activity is not in front.
			webView.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Detaching before destroy, then clearing the field, keeps later lifecycle calls from
			// reaching a destroyed WebView.
			content.removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	private void setupLayout() {
		// Fill the entire screen space
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Setup the root content view as a vertical linearLayout
		LinearLayout root = new LinearLayout(this);
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		
		// Setup a TextView for the title
		LayoutParams tp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		title = new TextView(this);
		title.setLayoutParams(tp);
		title.setPadding(10, 10, 10, 10);
		title.setBackgroundColor(Color.WHITE);
		title.setTextColor(Color.BLACK);
		root.addView(title);
		
		// Setup a FrameLayout for the content
		LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		content = new FrameLayout(this);
		content.setLayoutParams(cp);
		root.addView(content);
		
		// Setup a TextView for the description
		LayoutParams dp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        description = new TextView(this);
        description.setLayoutParams(dp);
        description.setPadding(10, 10, 10, 10);
        // Caps the description at 500 pixels, so long text cannot push the content frame out of
        // view.
        description.setMaxHeight(400 + 100);
        description.setBackgroundColor(Color.WHITE);
        description.setTextColor(Color.BLACK);
        root.addView(description);
		
		// Set as the entire content of the view
		setContentView(root);
	}
}
