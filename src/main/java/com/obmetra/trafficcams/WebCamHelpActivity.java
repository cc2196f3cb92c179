/*
 * Shows the app's help text from a raw resource, with the version number added to the title. When
 * RecreationSettings.ll is true, the screen also shows the installer package name and the device
 * instance id. One button shares the help text as plain text. Another sets the last-seen change
 * log value to "override", saves it and switches to WebCamViewerActivity. The return intent
 * travels through the IntentExtraUtils singleton rather than as an intent extra, and doBack starts
 * it when one was stored.
 */
package com.obmetra.trafficcams;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.recreation.RecreationSettings;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebCamHelpActivity extends BaseActivity {
    public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";

    /**
     * Null when the caller stored none; doBack then does nothing and returns false.
     */
    Intent _returnIntent;

    public static void showHelpContent(Context context, Intent returnIntent) {
    	Intent intent = new Intent(context, WebCamHelpActivity.class);
    	// Stored in the process-wide singleton under this key rather than in the intent; onCreate
    	// reads it back from there.
    	IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
    	context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_help);

        ImageButton icon = (ImageButton)findViewById(R.id.back);
        icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
        
        _returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
        
		TextView title = ((TextView)findViewById(R.id.activityTitle));
		title.setText(title.getText() + " (v" + Settings.getVersionNumber(this) + ")");
        TextView helpContent = (TextView)findViewById(R.id.help_content);
        String content = getHelpContent();
        // These diagnostic lines appear only on screen; emailResources reads getHelpContent afresh
        // and so leaves them out.
        if (RecreationSettings.ll(this)) {
        	content += RecreationManager.getInstallerPackageName(this) + "\r\n";
        	content += RecreationManager.getDeviceInstanceId(this);
        }
        helpContent.setText(content);
		// Turns web addresses in the text into clickable links.
		Linkify.addLinks(helpContent, Linkify.WEB_URLS);
		((Button)findViewById(R.id.btnEmailResources)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailResources();
			}
		});
		((Button)findViewById(R.id.btnChangeLog)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLog();
			}
		});
    }
    
    /**
     * Reads the resource again on each call; an IOException yields a short fixed message instead,
     * and the stream is closed either way.
     */
    String getHelpContent() {
        InputStream is = null;
        String data;
        try {
       		is = getResources().openRawResource(R.raw.main_help);
   			data = ResourceUtils.readAsStringFromInputStream(is);
   			if (!Settings.isAm(WebCamHelpActivity.this)) {
   				String installed;
   				if (Settings.isAz(WebCamHelpActivity.this)) {
   					installed = "Amazon";
   				} else {
   					installed = "***3rd*** party";
   				}
   				// Unless Settings.isAm, a notice naming the store ("Amazon" when Settings.isAz,
   				// otherwise the third-party text) goes in front of the help text.
   				data = getString(R.string.app_help_3rd_party_intalled, installed) + "\n\n" + data;
			}
   		} catch (IOException e) {
   			data = "\ncould not load help";
   		} finally {
   			CloseUtils.close(is);
   		}
        return data;
    }
    
    void emailResources() {
        String content = getHelpContent();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "IP Cam Viewer Resources");
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(sendIntent);
    }
    
    void changeLog() {
        SharedPreferences sp = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        Settings settings = Settings.createFromSharedPreferences(sp);
        // The value is saved before WebCamViewerActivity starts, so that activity reads the
        // updated setting.
        settings.setLastChangeLogSeen("override");
        settings.saveToSharedPreferences(sp);
        
    	Intent intent = new Intent(this, WebCamViewerActivity.class);
    	startActivity(intent);
    	finish();
    }

    @Override
    protected boolean doBack() {
	   	// Starts the stored intent and finishes this screen; with no stored intent it returns
	   	// false and does nothing else.
	   	if (_returnIntent != null) {
	   		startActivity(_returnIntent);
	   		finish();
	   		return true;
	   	}
	   	return false;
    }
}
