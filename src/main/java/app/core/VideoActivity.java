/*
 * Full-screen player for one channel of the asset list, picked by the tid and index extras.
 * playVideo resolves each item off the UI thread: it first asks a signed API and takes an mp4
 * address from the rfiles of its answer, and otherwise asks a gateway whose answer supplies a
 * second document plus a path to walk through it. The found URI starts on the UI thread only if
 * that item is still the current one. Remote keys seek, change volume or toggle playback, and
 * onResume and onPause report through OnlineConfig.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends Activity
{
	boolean		loading;				//for buffer
	long		playPosition;
	
	PlayerView 		 videoView;
	private ContainerLayout  rootLayout;
	TextView 		 messageView;
	Toast		 	 networkToast;
	ProgressBar 	 loadingBar;
	ProgressBar 	 bufferingBar;
	private PlaybackController mediaController;
	/**
	 * Set by onBackPressed so that onPause skips restoring the resume prompt while leaving.
	 */
	boolean			 	exiting;
	private AudioManager 	audioManager;
	
	private int versionCode;
	
	/**
	 * Pairs from the asset list: second is sent as vid to the API, first goes to the gateway
	 * lookup. Null when tid names no channel.
	 */
	ArrayList<Pair<String,String> >videoList;
	int	currentIndex;
	
	/**
	 * Play the video at the given index of the current list.
	 * @param index index of video to be played, an index out of range plays the first one
	 */
	final void playVideo(int index) 
	{
		
		if(videoList.size() == 0) return;
		if(index >= videoList.size() || index < 0) index = 0;
		Pair<String,String> currentVideo = videoList.get(index);
		this.currentIndex = index;
		
		//setup loading UI
		loadingBar.setVisibility(View.VISIBLE);
		// Stopped before the background lookups start, so the old video does not keep playing
		// during them.
		videoView.stopPlayback();
		
		// The lookups block on the network, so they run on their own thread and the answer is played
		// on the UI thread.
		new Thread(() -> {
			//ask the 56 api first, fall back to the gateway with the swf id
			String url = "http://oapi.56.com/video/mobile.json";
			ArrayList<String> plist = new ArrayList<String>();
			plist.add("vid=" + URLEncoder.encode(currentVideo.second));
			String query = ApiClient.buildQuery(this, plist);
			url = url + "?" + query;
			JSONObject jobj = ApiClient.requestApi(this, url, "getVideoAddress");
			Uri newUri = analyzeResult(jobj);
			// The gateway is asked only when the API answer yields no mp4 address.
			Uri uri = newUri != null ? newUri : getVideoUri(currentVideo.first);
			runOnUiThread(() -> {
				// A later playVideo has chosen another item meanwhile.
				if(videoList.get(currentIndex) != currentVideo) return;
				videoView.setVideoURI(uri);
				playPosition = 0;
				videoView.seekTo(0);
				videoView.start();
			});
		}).start();
	}
	
	static void clearLoading(VideoActivity activity)
	{
		activity.loading = false;
	}
	
	//choose the next video by the play mode
	static void playNext(VideoActivity activity)
	{
		// Mode 0 steps forward and wraps, e.g. index 4 of 5 goes to 0; SHUFFLE may pick the
		// current index again; any other mode plays index 0.
		int next = 0;
		int size = activity.videoList.size();
		int mode = PlayMode.get(activity);
		if(mode == PlayMode.REPEAT_ONE)
			next = activity.currentIndex;
		else if(mode == 0)
			next = activity.currentIndex + 1 >= size ? 0 : activity.currentIndex + 1;
		else if(mode == PlayMode.SHUFFLE)
			next = new Random().nextInt(size);
		activity.playVideo(next);
	}
	
	/**
	 * True when any active network exists, whether or not it is connected yet.
	 */
	static boolean isNetworkAvailable(VideoActivity activity)
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}
	
	static void showNetworkError(VideoActivity activity)
	{
		// Marks the player as loading, which clearLoading later resets.
		activity.loading = true;
		activity.loadingBar.setVisibility(View.VISIBLE);
		activity.networkToast.show();
	}
	
	//the method of resolving video uri
	
	private static boolean validate(String text, JSONArray parts)
	{
		// True only if text contains every string in parts; an empty parts array accepts any
		// non-null text, and any JSON error counts as a miss.
		if(text == null) return false;
		try
		{
			for(int i=0;i<parts.length();i++)
			{
				String chk = parts.getString(i);
				if(!text.contains(chk))
					return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Walks source along xpath from step index, each step an object with type and name. An object
	 * step descends into that field, a string step ends with the field's text if validate accepts
	 * it, and an array step tries every element with the next step, returning the first hit. E.g.
	 * [{object,data},{array,list},{string,url}] reads data.list[i].url for the first i whose url
	 * contains every entry of contain. Running out of steps or any JSON error gives null.
	 */
	private Uri getMp4Uri(JSONObject source, JSONArray xpath, int index, JSONArray contain)
	{
		try
		{
			if(source == null || xpath == null || contain == null) return null;
			if(index>=xpath.length()) return null;
			JSONObject node = xpath.getJSONObject(index);
			if(node == null) return null;
			String type = node.getString("type");
			String name = node.getString("name");
			if(type == null || name == null) return null;
			if(type.equalsIgnoreCase("object"))
			{
				JSONObject next = source.getJSONObject(name);
				return getMp4Uri(next, xpath, index + 1, contain);
			}
			// A string step that fails validate falls through to the final null.
			if(type.equalsIgnoreCase("string"))
			{
				String more = source.getString(name);
				if(validate(more, contain))
					return Uri.parse(more);
			}
			if(type.equalsIgnoreCase("array"))
			{
				JSONArray narray = source.getJSONArray(name);
				if(narray == null) return null;
				for(int i=0;i<narray.length();i++)
				{
					JSONObject nitem = narray.getJSONObject(i);
					Uri res = getMp4Uri(nitem, xpath, index + 1, contain);
					if(res != null) return res;
				}
				return null;
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Returns the first rfiles url containing hd_super and .mp4 at once; failing that, the last
	 * url with hd. or hd_ and .mp4, else null. Missing keys throw and end in the catch.
	 */
	private static Uri analyzeResult(JSONObject json)
	{
		try
		{
			if(json == null) return null;
			JSONObject info = json.getJSONObject("info");
			if(info == null) return null;
			JSONArray rfiles = info.getJSONArray("rfiles");
			if(rfiles == null) return null;
			String optional = null;
			for(int i=0;i<rfiles.length();i++)
			{
				JSONObject node = rfiles.getJSONObject(i);
				String url = node.getString("url");
				if(url.contains("hd_super") && url.contains(".mp4"))
					return Uri.parse(url);
				if( (url.contains("hd.") || url.contains("hd_")) && url.contains(".mp4"))
					optional = url;
			}
			if(optional != null) return Uri.parse(optional);
		}
		catch(Exception e)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Asks the gateway with a signed request, reads from its answer the address of a second JSON
	 * document plus the xpath and contains arrays, fetches that document and walks it with
	 * getMp4Uri. Any failed fetch or missing field returns null.
	 */
	private Uri getVideoUri(String vid)
	{
		try
		{
			// Expiry in seconds, 30 minutes ahead: 1,000,000 ms gives 1000 + 1800 = 2800.
			long extime = System.currentTimeMillis() / 1000 + 30*60;
			String passwd = "YOUR_GATEWAY_SECRET";
			int progid = 2345;
			String md5 = md5(vid);
			// The sign is md5 of md5(vid) followed by progid, passwd and extime as text; the same
			// extime is sent in the query.
			md5 = md5(md5+progid+passwd+extime);
			String url = "http://tvgate.example/tvgate.php?";
			url = url + "sign=" + md5 + "&vid=" + vid + "&extime=" + extime;
			JSONObject jobj = ApiClient.fetchJson(url);
			if(jobj == null) return null;
			String purl = jobj.getString("url");
			if(purl == null || purl.length() == 0) return null;
			JSONObject source = ApiClient.fetchJson(purl);
			if(source == null) return null;
			//the path description comes with the gateway answer
			JSONArray xpath = jobj.getJSONArray("xpath");
			JSONArray contains = jobj.getJSONArray("contains");
			return getMp4Uri(source,xpath,0,contains);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Hex MD5 of the bytes in the platform default charset; null on failure.
	 */
	private static String md5(String m)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] m5 = md.digest(m.getBytes());
			StringBuffer sbuf = new StringBuffer();
			for(int i=0;i<m5.length;i++)
			{
				// Adding 0x100 forces three hex digits and substring(1,3) keeps the low two, e.g.
				// 0x0A gives "10a", then "0a".
				sbuf.append(Integer.toHexString(0x0100 + (m5[i] & 0x00FF)).substring(1,3));
			}
			return sbuf.toString();
			
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	//keyevent handle
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Each handled key returns true so the event is consumed; seeks move 10000 ms from the
		// current position.
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			//rewind for 10 seconds
			videoView.seekTo(videoView.getCurrentPosition() - 10000);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			//front for 10 seconds
			videoView.seekTo(videoView.getCurrentPosition() + 10000);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			//volume up
			mediaController.hide();
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			//volume down
			mediaController.hide();
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		else if(event.getKeyCode() == KeyEvent.KEYCODE_POWER)
		{
			//pause on power key
			Log.d("test", "power off");
			videoView.pause();
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			//toggle play/pause
			messageView.setVisibility(View.GONE);
			if(videoView.isPlaying()) videoView.pause();
			else
			{
				loadingBar.setVisibility(View.VISIBLE);
				videoView.start();
			}
			return true;
		}
		
		Log.d("test", "on key down " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		// reportResume records this class name, which reportPause in onPause must match to report.
		super.onResume();
		OnlineConfig.reportInBackground(VideoActivity.this);
		Log.d("test","resume");
		OnlineConfig.reportResume(VideoActivity.this);
	}
	
	@Override
	public void onBackPressed()
	{
		// Set before the base handling, so the onPause that follows leaves the prompt hidden.
		exiting = true;
		rootLayout.removeAllViews();
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		videoView.pause();
		Log.d("test","pause");
		// When not exiting, hides the toast and spinners and shows the resume prompt over the
		// paused video.
		if(!exiting)
		{
			networkToast.cancel();
			bufferingBar.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			messageView.setText("继续播放");
			messageView.setVisibility(View.VISIBLE);
		}
		OnlineConfig.reportPause(VideoActivity.this);
		super.onPause();
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Log.d("test","create");
        
        // Stays 0 if the package lookup fails.
        versionCode = 0;
        try
        {
        	PackageManager manager = this.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        	versionCode = info.versionCode;
        }
        catch(Exception e)
        {
        	
        }
        
        Intent intent = getIntent();
        String channelName = intent.getStringExtra("tid");
        // The index extra is a string; a missing or non-numeric value makes parseInt throw.
        this.currentIndex = Integer.parseInt(intent.getStringExtra("index"));
        
        // A new ApiClient rereads the asset list for this lookup.
        ApiClient client = new ApiClient(this);
        videoList = client.channelMap.get(channelName);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        rootLayout  = new ContainerLayout(this);
        rootLayout.setFullScreen();
        this.setContentView(rootLayout);
        
        //initilize internet problem Toast
        networkToast = Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_LONG);
        
        videoView = new PlayerView(this,rootLayout.width,rootLayout.height);
        mediaController = new PlaybackController(this, this, false);
        videoView.setMediaController(mediaController);
        videoView.setLayoutParams(rootLayout.createLayoutParams(0.0, 0.0, 1.0, 1.0));
        rootLayout.addView(videoView);
        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));
        videoView.setOnErrorListener(new ErrorListener(this));
        
        //create message view
        this.messageView = new TextView(this);
        messageView.setTextSize(50);
        messageView.setTextColor(0xff00ff00);
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(View.GONE);
        messageView.setLayoutParams(rootLayout.createLayoutParams(0.0, 0.0, 1.0, 1.0));
        rootLayout.addView(messageView);

        //create qrcode view
        if(OnlineConfig.getSetting(this, "showqr").equalsIgnoreCase("yes"))
        {
	        PicImageView qrView = new PicImageView(this, "qrcode.png");
	        qrView.setLayoutParams(rootLayout.createLayoutParams(0.025, 0.8066666597127914, 0.07500000298023224, 0.13333334028720856));
	        rootLayout.addView(qrView);
        }
        //add play progress watching
        Handler progressHandler = new Handler();
		PlaybackProgressTask progressTask = new PlaybackProgressTask(VideoActivity.this, progressHandler);
		// Starts the progress task at once on this thread's handler.
		progressHandler.postDelayed(progressTask, 0);
        
        //initialize loading ui
        loadingBar = new ProgressBar(this);
        loadingBar.setLayoutParams(rootLayout.createLayoutParams(ContainerLayout.CENTER, ContainerLayout.CENTER, 0.1,0.1));
        rootLayout.addView(loadingBar);
        
        //buffering indicator
        bufferingBar = new ProgressBar(this);
        bufferingBar.setLayoutParams(rootLayout.createLayoutParams(ContainerLayout.CENTER,ContainerLayout.CENTER, 0.1, 0.1));
        rootLayout.addView(bufferingBar);
        
        // Runs last because playVideo uses videoView and loadingBar, which now exist; an
        // out-of-range index plays item 0.
        this.playVideo(currentIndex);
	}
}
