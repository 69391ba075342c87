package com.valreno.bbxxm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

import app.core.ApiClient;
import app.core.ContainerLayout;
import app.core.LaunchMainTask;
import app.core.PicImageView;

/**
 * Splash screen: stores app and client info, requests video data, shows a full-screen picture,
 * then hands over to the main screen.
 */
public class LoadingActivity extends Activity {
	private ContainerLayout loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure in the preference writes or the request is ignored, so the splash picture
		// and the delayed launch below always run.
		try {	
		Context context = getApplicationContext();
		ApiClient.savePreference("appInfo", context, "appkey", "YOUR_APP_KEY");
		ApiClient.savePreference("appInfo", context, "secret", "YOUR_APP_SECRET");
		JSONObject client = ApiClient.buildClientInfo(context);
		ApiClient.savePreference("clientInfo", context, "clientInfo", client.toString());
		String base = ApiClient.buildActiveUrl(context, "YOUR_APP_KEY");
		// The request blocks on the network, so it runs on its own thread.
		new Thread(() -> ApiClient.requestApi(context, base, "getAPPVideo")).start();
		} catch (Exception ex) {
			// if any error occurs here, we simply swallow it
		}

		loadingView = new ContainerLayout(this);
		loadingView.setFullScreen();
		setContentView(loadingView);
		View loadingPic = new PicImageView(this, "loading.png", 1);
		// Fractions 0, 0, 1, 1 make the picture fill the whole container.
		loadingPic.setLayoutParams(loadingView.createLayoutParams(0.0, 0.0, 1.0, 1.0));
		loadingView.addView(loadingPic);
		// open the main activity after a short delay
		Handler launchHandler = new Handler();
		// After 500 ms LaunchMainTask opens MainActivity and finishes this activity.
		launchHandler.postDelayed(new LaunchMainTask(this), 500L);
	}
}
