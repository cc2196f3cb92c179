package com.obmetra.trafficcams;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;

import java.lang.reflect.Method;

public class WebActivity extends BaseActivity{
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_PASSWORD = "password";
	public static final String EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS = "bIgnoreSslForCameras";

	public static final String TAG = WebActivity.class.getSimpleName();

    static final int DIALOG_LOADING = 1;
    
    /**
     * Copied from the intent in onCreate and read by the SSL error callback; defaults to false.
     */
    boolean _bIgnoreSslForCameras;
    
    /**
     * Passes no extras, so onCreate loads the bundled help page and adds the version to the title.
     */
    public static void showAboutActivity(Context context) {
    	Intent intent = new Intent(context, WebActivity.class);
    	context.startActivity(intent);
    }
    
    public static void showUrlActivity(Context context, String title, String strUrl, String username, String password, boolean bIgnoreSslForCameras) {
    	Intent intent = new Intent(context, WebActivity.class);
    	intent.putExtra(EXTRA_KEY_TITLE, title);
    	intent.putExtra(EXTRA_KEY_URL, strUrl);
    	intent.putExtra(EXTRA_KEY_USERNAME, username);
    	intent.putExtra(EXTRA_KEY_PASSWORD, password);
    	intent.putExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, bIgnoreSslForCameras);
    	context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and the left icon can only be
        // set after the layout is in place.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.web_activity);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);

        String title = getIntent().getStringExtra(EXTRA_KEY_TITLE);
 	   	if (title != null)
 		   setTitle(title);
 	   
        final WebView webView = (WebView)findViewById(R.id.help_content);
        // Built by onCreateDialog and closed by onPageFinished or onReceivedError, whichever comes
        // first.
        showDialog( DIALOG_LOADING );
        
        final String strUsername = getIntent().getStringExtra(EXTRA_KEY_USERNAME);
        final String strPassword = getIntent().getStringExtra(EXTRA_KEY_PASSWORD);
        _bIgnoreSslForCameras = getIntent().getBooleanExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, false);
       	webView.setWebViewClient(new WebViewClient(){
       		@Override
       		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
       			// link:// urls are opened in the external browser
       			if (url.startsWith("link://")) {
       				String strExternalUrl = url.replace("link://", "http://");
       				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strExternalUrl));
       				startActivity(intent);
       				return true;
       			}

       			// Any URL ending in "close", such as a page link to ".../close", finishes the
       			// activity; returning false lets the WebView load all other URLs itself.
       			if (url.endsWith("close")) {
   					finish();
       				return true;
       			}

       			return false;
       		}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
		        try {
		        	// Exceptions are swallowed so a failed load never crashes the activity; the
		        	// zoom picker is shown only when built-in zoom exists.
		        	dismissDialogNoException(DIALOG_LOADING);
		        	if (useBuiltinZoom())
		        		((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
		        } catch (Exception e) {}
			}
        	
			@Override
			public void onPageFinished(WebView view, String url) {
		        try {
		        	dismissDialogNoException(DIALOG_LOADING);
		        	if (useBuiltinZoom())
		        		((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
		        } catch (Exception e) {}

		        // The check runs after loading, so the thank-you page is shown briefly before the
		        // activity finishes.
		        if (url.contains("paypal_thankyou.html")) {
		        	finish();
		        }
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// the login goes only to the host of the page that was asked for
				String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
				if (strUrl != null && host != null && host.equalsIgnoreCase(Uri.parse(strUrl).getHost()))
					handler.proceed(strUsername, strPassword);
				else
					handler.cancel();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
			    if (error != null) {
			        int errorType = error.getPrimaryError();
			        // Only these five error kinds can be accepted, and only with the flag set; any
			        // other kind, or a null error, always cancels.
			        if (errorType == SslError.SSL_DATE_INVALID || errorType == SslError.SSL_EXPIRED || errorType == SslError.SSL_IDMISMATCH || errorType == SslError.SSL_NOTYETVALID || errorType == SslError.SSL_UNTRUSTED) {
			    		if (_bIgnoreSslForCameras) {
			    			handler.proceed();
			    			return;
			    		}
			        }
			    }
				// A cancelled load leaves the page blank, so a centered toast posted to the UI
				// thread explains why.
				handler.cancel();
				runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(WebActivity.this, R.string.app_help_ssl_cert_error, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
			}
		});

       	ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
       	
       	// Without built-in zoom, the legacy controls obtained from ViewUtils go into the zoom
       	// container when they exist.
       	if (!useBuiltinZoom()) {
			View zoomControls = ViewUtils.WebViewGetZoomControls(webView);
			if (zoomControls != null)
				zoom.addView(zoomControls);
       	}

		// handle url
        String url = getIntent().getStringExtra(EXTRA_KEY_URL);
        // No URL means the help page: the title gets the version, and the empty zoom container is
        // hidden.
        if (url == null) {
        	setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
        	if (!useBuiltinZoom())
        		zoom.setVisibility(View.GONE);
        	url = "file:///android_asset/main_help.html";
        } else {
        	// When the method is missing, invoke throws on the null Method; setBuiltInZoomControls
        	// catches and logs that. 90 sets the initial scale to 90 percent.
        	setBuiltInZoomControls(webView, true);
        	webView.setInitialScale(90);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(url);
    }
    
    /**
     * The flag caches a null result too, so a missing method is looked up only once.
     */
    static boolean g_checkedSetBuiltInZoomControls = false;
    static Method g_methodSetBuiltInZoomControls = null;
    
    static Method getMethodSetBuiltInZoomControls() {
    	if (!g_checkedSetBuiltInZoomControls) {
    		g_checkedSetBuiltInZoomControls = true;
    		try {
    			g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", new Class[] {boolean.class});
    		} catch (Exception e) {
    		}
    	}
    	return g_methodSetBuiltInZoomControls;
    }
    
    /**
     * True exactly when the reflective lookup found the method.
     */
    public static boolean useBuiltinZoom() {
    	boolean bUseBuiltinZoom = false;
    	try {
    		if (getMethodSetBuiltInZoomControls() != null) {
    			bUseBuiltinZoom = true;
    		}
    	} catch (Exception e) {
    	}
    	
    	return bUseBuiltinZoom;
    }
    
    public static void setBuiltInZoomControls(WebView view, boolean b) {
    	try {
    		getMethodSetBuiltInZoomControls().invoke(view.getSettings(), b);
    	} catch (Exception e) {
    		Log.e(TAG, "setBuiltInZoomControls", e);
    	}
    }

    @Override 
    protected Dialog onCreateDialog(int id) { 
        // Cancelling by back closes the spinner and shows the zoom picker while the page keeps
        // loading.
        if (id == DIALOG_LOADING) { 
            ProgressDialog dialog = new ProgressDialog(this); 
            dialog.setMessage(getResources().getString(R.string.loading)); 
            dialog.setIndeterminate(true); 
            dialog.setCancelable(true); 
            dialog.setOnCancelListener( 
                new DialogInterface.OnCancelListener() { 

                    @Override 
                    public void onCancel(DialogInterface dialog) { 
                        ((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
                    }
                        
                } 
            );
            return dialog; 
        } 
        return super.onCreateDialog(id); 
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// dismissDialog throws when the dialog was never shown, which is ignored; dismissing
    		// first keeps the spinner out of the state that is restored after recreation.
    		dismissDialog(DIALOG_LOADING);
    	} catch (Exception e) {
    		//ignore
    	}
        super.onSaveInstanceState(outState);
    }    

    @Override
	public void onStop() {
		super.onStop();
		((WebView)findViewById(R.id.help_content)).clearCache(true);
	}
	@Override
	protected boolean doBack() {
		finish();
		return true;
	}
}
