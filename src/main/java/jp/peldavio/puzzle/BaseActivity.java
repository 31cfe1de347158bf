/*
 * Runs the launch screen of a game or tool app. onCreate builds server URLs, sizes panels from the
 * screen width, prepares three AdMob views and an interstitial, and then either opens a browser
 * page (first launch) or fetches settings JSON. The settings reply picks the next screen: the
 * opening movie on the SurfaceView, a start panel, or the index panel. It also picks whether each
 * banner slot shows a web page or an AdMob view, and it chains a second request for the player's
 * name and high score. Shared fields carry state between steps: jsonUrl and jsonData pair each
 * async reply with its request, the single dialog field keeps at most one dialog open, and the
 * static animationHandler pulses the static start button. Starting the game passes the banner
 * settings and high score to classMain and finishes this activity.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the opening movie starts once the surface exists and is
 * released when the surface goes away.
 */
public class BaseActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Application context, used for dp-to-px conversion and for the raw resource URI of the movie.
	 */
	Context context;
	Resources resources;
	
	SoundLite			sound;
	String 				action;
	String				loadUrl;
	
	//	Start
	static ScaleAnimation	scaleUp = null, scaleDown = null;
	/**
	 * Static so that the static animationHandler can reach it; the handler pulses whichever
	 * instance assigned it last.
	 */
	static ImageView 		imageViewStart = null;

	/**
	 * Null means no dialog is open. Every show method returns early while this is set, and every
	 * closing button sets it back to null.
	 */
	Dialog dialog;
	private SurfaceHolder	surfaceHolder;
	
	/**
	 * The relative paths below become absolute in onCreate: each gets this prefix and the shared
	 * game_id/lang query.
	 */
	String		urlBaseDir		= "http://puzzle-app.example/app/";
	String 		urlSetting		= "game/setting.php";
	String 		urlJson			= "game/json.php";
	String 		urlStart		= "game/start.php";
	String 		urlTop3			= "game/top3.php";
	String 		urlIndex		= "game/index.php";
	String 		urlTop			= "game/top.php";
	String 		urlEnd			= "game/end.php";
	String 		urlHelp			= "game/help.php";
	String 		urlRanking		= "game/ranking.php";
	String 		urlName			= "game/name.php";
	String 		urlBrOpen		= "br_open.php";
	String 		urlList			= "list.php";
	/**
	 * Built just before sendName or the name task runs, which reads it on the background thread.
	 */
	String		sendNameUrl;
	/**
	 * Selects the branch parseJson takes for a reply; see loadJsonAsync for how each task keeps
	 * its own value.
	 */
	String 		jsonUrl;
	String 		jsonData;
	
	/**
	 * configNs is saved and edited in the config dialog, but onCreate forces it to false for tool
	 * apps.
	 */
	boolean			configBgm, configSe, configNs;
	WebViewClientWrapper 	webViewClientWrapper;
		
	Class<?>		classMain = MainActivity.class;
	
	/**
	 * Defaults used until setting.php answers. For the banner fields, 1 loads a server page into a
	 * WebView and 2 moves an AdMob view into the slot; startBanner 0 skips the start panel.
	 */
	int 			opMovie		= 0;
	int 			startBanner	= 2;
	int 			endBanner	= 2;
	int 			topBanner	= 2;
	int 			topBanner2	= 1;
	int 			resultBanner= 1;
	int 			startBanner2= 0;
	int				gameOverBanner = 0;
	int				endNextBanner = 0;
	/**
	 * Chooses what happens when the interstitial closes or fails to load: 0 shows the index, 3
	 * finishes, and any other value just loads a new ad.
	 */
	int				interState = 0;

	private 		MediaPlayer mediaPlayer = null;
	
	String			lang = "";	//	"ja":日本語, "en":その他の言語

	String			name = "", serialId;
	int				highScore = 0;
	int				gameId = 1;
	
	int				displayWidth = 0;
	int				appType = 1;		//	1:logi , 2:tool
	//
	//	初期化
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before createInterstitial, which reads the ad unit id from it.
		resources = getResources();
		
	    createInterstitial();
	    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_base);
	    
	    context = getApplicationContext();

	    webViewClientWrapper = new WebViewClientWrapper();
	   
	    // The string "1" selects game mode; any other value selects tool mode (2).
	    appType = resources.getString(R.string.app_type).equals("1") ? 1:2;
	    
	    //	日本語判定
	    if (Locale.JAPAN.equals(Locale.getDefault()) ) {
	    	// Locale.JAPAN is ja_JP, so a default locale of plain ja, or Japanese with another
	    	// region, falls to "en".
	    	lang = "ja";
	    } else {
	    	lang = "en";
	    }
	    
	    SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
	    configBgm = preferences.getBoolean("configBgm", true);
	    configSe = preferences.getBoolean("configSe", true);
	    configNs = preferences.getBoolean("configNs", true);
	    // False only until the first run sets it below, so the browser branch at the end of
	    // onCreate runs once per install.
	    boolean launched = preferences.getBoolean("launched", false);

	    sound = new SoundLite(getApplicationContext(), configBgm, configSe, false);
	    // Loaded up front because nearly every tap and dialog button plays it.
	    sound.loadSe(R.raw.se11);	//	アクセントの1

		Intent intent = getIntent();
		// Kept in fields because they are acted on only later, in parseJson, once the settings
		// reply has arrived.
		action = intent.getAction();
		loadUrl = intent.getStringExtra("loadUrl");

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    
	    // For example, game_id G and Japanese give "?game_id=G&lang=ja"; later calls add "&spid=…"
	    // to extend this query.
	    String ls_ = "?game_id=" + resources.getString(R.string.game_id) +"&lang=" + lang;
	    
	    // Each field is overwritten with its absolute form. onCreate runs once per instance, so
	    // the prefix is never added twice.
	    urlSetting 	= urlBaseDir + urlSetting 	+ ls_;
	    urlJson 	= urlBaseDir + urlJson 		+ ls_;
	    urlStart 	= urlBaseDir + urlStart 	+ ls_;
	    urlTop3		= urlBaseDir + urlTop3 		+ ls_;
	    urlIndex	= urlBaseDir + urlIndex 	+ ls_;
	    urlTop 		= urlBaseDir + urlTop 		+ ls_;
	    urlEnd 		= urlBaseDir + urlEnd 		+ ls_;
	    urlHelp 	= urlBaseDir + urlHelp 		+ ls_;
	    urlRanking	= urlBaseDir + urlRanking 	+ ls_;
	    urlName		= urlBaseDir + urlName 		+ ls_;
	    urlBrOpen	= urlBaseDir + urlBrOpen 	+ ls_;
	    urlList		= urlBaseDir + urlList 		+ ls_;
	    
	    //	画面サイズを取得
 	    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
 	    Display disp = wm.getDefaultDisplay();
 	    // Width in pixels; every proportional size in the setLayoutParams methods is derived from
 	    // it.
 	    displayWidth = disp.getWidth();
 	    
 	    //	Layoutのパラメータを設定する
 	    setLayoutParamsStartApp();	//	START、LIST、CONFIG、HELPのパネル
 	    setLayoutParamsBanner();	//	バナー
 	    setLayoutParamsName();		//	名前
 	    
 	    if (appType == 1) {
 	    	imageViewStart = (ImageView) findViewById(R.id.imageViewStartGame);
 	    } else {
 	    	imageViewStart = (ImageView) findViewById(R.id.imageViewStartTool);
 	    	findViewById(R.id.linearLayoutStartGame).setVisibility(View.GONE);
 	    	findViewById(R.id.linearLayoutStartTool).setVisibility(View.VISIBLE);
 	    	configNs = false;
 	    }

 	    // Grows from 90% to 110% around the view's centre; scaleDown reverses it. animationHandler
 	    // alternates the two every 700 ms.
 	    scaleUp = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, 
 	    		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
 	    scaleDown = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f, 
 	    		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

 	    scaleUp.setFillEnabled(true);
 	    scaleDown.setFillEnabled(true);
 	    
 	    scaleUp.setDuration(700);
 	    scaleDown.setDuration(700);

		//	AdMob
	    //
	    //	Rect
	    //
 	    adViewRect = new AdView(this);
 	    adViewRect.setAdUnitId(resources.getString(R.string.admob_unit_id));
 	    adViewRect.setAdSize(AdSize.MEDIUM_RECTANGLE);
        //	Top
 	    adViewBanner1 = new AdView(this);
 	    adViewBanner1.setAdUnitId(resources.getString(R.string.admob_unit_id));
 	    adViewBanner1.setAdSize(AdSize.BANNER);
 	    //	Bottom
	    adViewBanner2 = new AdView(this);
	    adViewBanner2.setAdUnitId(resources.getString(R.string.admob_unit_id));
	    adViewBanner2.setAdSize(AdSize.BANNER);
	    
	    // One request object is reused for all three loads.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
        adViewRect.loadAd(adRequest);
        adViewBanner1.loadAd(adRequest);
        adViewBanner2.loadAd(adRequest);
 	    
 	    String deviceId = getDeviceId_2();
 	    // serialId is sent to the server as spid in the JSON, ranking and name requests.
 	    serialId = Util.getSerialId(deviceId);
 	    jsonUrl = urlSetting;
 	    
 	    // On first launch the flag is saved and a browser page opens instead. loadJson is not
 	    // called here; onNewIntent calls it when an intent with action redirectBoot arrives.
 	    if (!launched) {
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putBoolean("launched", true);
		    // commit writes synchronously, so the flag is stored before the browser is launched.
		    editor.commit();

		    showBrowser(urlBrOpen + "&spid=" + serialId + "&scheme=dorakenapp");
	    } else {
		    loadJson();	    	
	    }
    }
	
	private InterstitialAd interstitial;
	private boolean interstitialFailed = false;	//	読み込めなかった (表示されない)
	private Handler interstitialHandler = new Handler();
	/**
	 * Builds and loads a fresh InterstitialAd. The close listener calls this again in every case
	 * except 3, so another ad is usually loading before the next show.
	 */
	public void createInterstitial() {
		//	インタースティシャル広告の作成
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(resources.getString(R.string.inter_unit_id));
	    interstitialFailed = false;
	    interstitial.loadAd(adRequest);
	    
	    interstitial.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdClosed() {
	    		// displayInterstitial also calls this on a failed load, so the same routing
	    		// applies whether or not an ad was shown.
	    		switch (interState) {
	    		case 0:	//	Top
	    			onClickShowIndex(null);
		    		createInterstitial();
		    		break;
	    		case 3:	//	End
	    			finish();
	    			break;
	    		default:
		    		createInterstitial();
	    			break;
	    		}
	    	}
	    	@Override
	    	public void onAdFailedToLoad(int errorCode) {
	    		// Stops displayInterstitial from polling and makes it jump straight to the close
	    		// handling.
	    		interstitialFailed = true;
	    	}
	    });
	}
	
	/**
	 * If the ad is not loaded yet, this retries every 500 ms until it is. An ad that failed to load
	 * is never shown, so the close listener's step runs at once instead.
	 */
	public void displayInterstitial() {
		//	インタースティシャル広告を表示
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else if (interstitialFailed) {
			interstitial.getAdListener().onAdClosed();
		} else {
			// Each poll posts one runnable; onDestroy removes any that are still pending.
			interstitialHandler.postDelayed(new displayInterstitialDelay(), 500);
		}
	}
	
	/**
	 * Runnable that re-enters displayInterstitial for the 500 ms retry loop.
	 */
	class displayInterstitialDelay implements Runnable {	
		@Override
		public void run() {
			displayInterstitial();
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending interstitial polls so none runs after the activity is gone.
		interstitialHandler.removeCallbacksAndMessages(null);

		adViewRect.destroy();
		adViewBanner1.destroy();
		adViewBanner2.destroy();

		// The pulse loop and the static button would outlive this screen. A newer screen's button
		// keeps its pulse.
		if (imageViewStart != null && imageViewStart.getContext() == this) {
			stopAnimation();
			imageViewStart = null;
		}

		sound = null;
		System.runFinalization();
		System.gc();
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	
        adViewRect.pause();
        adViewBanner1.pause();
        adViewBanner2.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        adViewRect.resume();
        adViewBanner1.resume();
        adViewBanner2.resume();
    }
	
	@Override
	public void onNewIntent(Intent intent) {		
		String action = intent.getAction();
		// notificationBoot opens the given URL in the browser and shows the index. redirectBoot
		// resumes the settings load that the first-launch branch of onCreate skipped.
		if (action != null && action.equals("notificationBoot")) {
			showBrowser(intent.getStringExtra("loadUrl"));
			onClickShowIndex(null);
		} else if (action != null && action.equals("redirectBoot")) {
			loadJson();
		}
	}
	    
	public void setLayoutParamsStartApp() {
		LinearLayout linearLayoutGameStart = (LinearLayout) findViewById(R.id.linearLayoutStartApp);
		// Top margin of 53% of the width; with a 1080 px width that is (int) 572.4 = 572 px.
		int height = (int) (displayWidth * 0.53);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, height, 0, 0);	//	left, top, right, bottom 
		linearLayoutGameStart.setLayoutParams(params);
	}

	public void setLayoutParamsBanner() {
		WebView webViewBanner = (WebView) findViewById(R.id.webViewBanner);
		int width = (int) (displayWidth * 0.9);
		// Keeps a 630:160 aspect. At 1080 px: width 972, height 972 / 630 * 160 = 246.86,
		// truncated to 246.
		int height = (int) ((double) width / 630 * 160);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		webViewBanner.setLayoutParams(params);
	}
	
	public void setLayoutParamsName() {
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		// At 1080 px the label is 777 × 75 px (777.6 and 75.6 truncated).
		int width = (int) (displayWidth * 0.72);
		int height = (int) (displayWidth * 0.07);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		textViewName.setLayoutParams(params);
	}

	private AdView adViewRect, adViewBanner1, adViewBanner2;
	
	public void setAdViewSize(int bannerType) {
		// Needs dialog to be already set with a layout that contains linearLayoutAdView;
		// showDialogClose calls this right after setDialog.
		LinearLayout linearLayoutAdView = (LinearLayout) dialog.findViewById(R.id.linearLayoutAdView);
		int width = Util.dipToPx(context, 300);
		// bannerType 1 gives a 300 × 300 dp box for the web page; any other value gives 300 × 250
		// dp, the medium-rectangle ad size.
		int height = bannerType == 1 ? width:Util.dipToPx(context, 250);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		linearLayoutAdView.setLayoutParams(params);
	}

	public void setSurfaceView() {
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		
		int width = displayWidth;
		// Matches the 640 × 960 movie; at a 1080 px width the height is 1620 px.
		int height = (int) ((double) width / 640 * 960);
	    
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(params);	//	動画サイズ640*960

		// Making the view visible lets its surface be created, and surfaceCreated then starts the
		// movie.
		surfaceView.setVisibility(View.VISIBLE);
		findViewById(R.id.textViewSkip).setVisibility(View.VISIBLE);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the list overlay if it is open; otherwise it asks whether to quit.
			// Returning true stops the default back handling from finishing the activity.
			if (findViewById(R.id.linearLayoutList).getVisibility() == View.VISIBLE) {
				sound.startSe(R.raw.se11, 0.3f);
				findViewById(R.id.linearLayoutList).setVisibility(View.GONE);
			} else {
				showDialogClose();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		
		return flag;
	}
	
	public void loadJson() {
		loadJsonAsync task = new loadJsonAsync();
		task.execute();
	}
	
	/**
	 * Each task keeps the jsonUrl it was started with. onPostExecute puts that URL and the
	 * response back in jsonUrl and jsonData on the UI thread, and runs parseJson only when the
	 * response is non-empty. parseJson then works out which request it was from jsonUrl.
	 */
	class loadJsonAsync extends AsyncTask<Object, Object, Object> {
		/**
		 * Initialised in the constructor on the calling thread, so a later change to jsonUrl does
		 * not redirect a task that has already been created.
		 */
		String url = jsonUrl;

		@Override
		protected Object doInBackground(Object... params) {			
			// The reply may be null or empty; onPostExecute skips parsing in that case.
			return Util.sendRequest(url);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			jsonUrl = url;
			jsonData = (String) result;
			if (jsonData != null && !jsonData.equals("")) {
				parseJson();
			}
		}	
	}
	
	public void sendName() {
		sendNameAsync task = new sendNameAsync();
		task.execute();
	}
	
	/**
	 * Sends the name and ignores the reply. showDialogName subclasses it to open the ranking once
	 * the send is done.
	 */
	class sendNameAsync extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {			
			// Reads sendNameUrl when the background step runs, not when the task is created.
			Util.sendRequest(sendNameUrl);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
		}	
	}
	
	public void parseJson() {		
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			
			// The branch is chosen by a substring of the URL that this reply came from.
			if (jsonUrl.contains("setting.php")) {
		 	    // getInt throws JSONException when a key is missing. That skips the rest of this
		 	    // branch, including the screen choice and the follow-up json.php request.
		 	    opMovie		= jsonObject.getInt("op_movie");			//	1:表示
		 	    startBanner	= jsonObject.getInt("start_banner");	//	1:Logi, 2:admob
		 	    endBanner	= jsonObject.getInt("end_banner");
		 	    topBanner	= jsonObject.getInt("top_banner");
		 	    topBanner2	= jsonObject.getInt("top_banner2");
		 	    resultBanner= jsonObject.getInt("result_banner");
		 	    startBanner2= jsonObject.getInt("start_banner2");
		 	    gameOverBanner= jsonObject.getInt("game_over_banner");
		 	    endNextBanner = jsonObject.getInt("end_next_banner");
			    
				// Launch routing: showIndex goes to the index; notificationBoot opens loadUrl and
				// then the index. Otherwise opMovie 0 with startBanner 0 goes to the index,
				// opMovie 0 with any other startBanner goes to the start panel, and a nonzero
				// opMovie plays the movie.
				if (action != null && action.equals("showIndex")) {
					onClickShowIndex(null);	//	Top
				} else if (action != null && action.equals("notificationBoot")) {
					showBrowser(loadUrl);
					onClickShowIndex(null);	//	Top
				} else {
					if (opMovie == 0) {
						if (startBanner == 0) {
							onClickShowIndex(null);
						} else {
							onClickShowStart(null);	//	Start
						}
					} else {
						setSurfaceView();				//	Movie
					}
				}
	
				// Chains the second request for the player's name and high score, keyed by spid.
				jsonUrl = urlJson + "&spid=" + serialId;
				loadJson();
			} else if (jsonUrl.contains("json.php")) {
				name 		= jsonObject.getString("name");
				highScore 	= jsonObject.getInt("highScore");
			    
				if (name != null && !name.equals("")) {				
			 	    TextView textViewName = (TextView) findViewById(R.id.textViewName);
			 	    String name_ = name;
			 	    if (appType == 1) {
			 	    	name_ += "　High:" + highScore;
			 	    }
			        textViewName.setText(name_);
				}
			} else if (jsonUrl.contains("help.php")) {
				String help = jsonObject.getString("help");			
				// The response arrives asynchronously after onClickShowDialogHelp. By then the help
				// dialog may be closed, or another dialog open, and the text is dropped.
				final TextView textViewHelpMessage = dialog == null ? null : (TextView) dialog.findViewById(R.id.textViewHelpMessage);
				
				if (textViewHelpMessage != null) {
					textViewHelpMessage.setText(Html.fromHtml(help));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
        }
	}

	public String getVersionName() {
	    PackageInfo packageInfo = null;

	    try {
	        // Asks for the package named in the call, and returns its versionName.
	        packageInfo = getPackageManager().getPackageInfo("jp.peldavio.block", PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return packageInfo.versionName;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public String getDeviceId_2() {
	    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	    String deviceId = telephonyManager.getDeviceId();
	    if (deviceId == null || deviceId.equals("")) {
	        deviceId = Build.SERIAL;
	    }
	    return deviceId;
	}
	
	public String getAndroidId() {
	    // Returns "" instead of null.
	    String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (id == null) {
	        id = "";
	    }
	    return id;
	}
	
	public void onClickShowStart(View view) {
		// Releases the movie player, whether this was reached by a skip tap, the end of the movie
		// or a playback error.
		resetMediaPlayer();
		
		// The tap sound plays only in movie mode, where this runs as the skip action.
		if (opMovie == 1) {
			sound.startSe(R.raw.se11, 0.3f);
		}

		// With startBanner2 1, an interstitial appears instead of the start panel. interState is
		// still 0 unless changed, so closing the ad shows the index.
		if (startBanner2 == 1) {
			displayInterstitial();
		} else {

			setInfoView();
			
			WebView webViewStart = (WebView) findViewById(R.id.webViewStart);
		    TextView textViewSkip = (TextView) findViewById(R.id.textViewSkip);
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			LinearLayout linearLayoutStart = (LinearLayout) findViewById(R.id.linearLayoutStart);
			RelativeLayout relativeLayoutIndex = (RelativeLayout) findViewById(R.id.relativeLayoutIndex);
			
			textViewSkip.setVisibility(View.GONE);
			surfaceView.setVisibility(View.GONE);
			linearLayoutStart.setVisibility(View.VISIBLE);
			relativeLayoutIndex.setVisibility(View.GONE);

			if (startBanner == 1) {
				webViewStart.setWebViewClient(webViewClientWrapper);

		    	clearWebView(webViewStart);
		    	webViewStart.loadUrl(urlStart);
			} else if (startBanner == 2) {
				webViewStart.setVisibility(View.GONE);
				
				// An AdView can have only one parent, and addView throws if it is still attached
				// elsewhere, so it is detached first.
				ViewGroup parent = (ViewGroup) adViewRect.getParent();
				if (parent != null) {
					parent.removeView(adViewRect);
				}
				linearLayoutStart.addView(adViewRect);
			}
		}
	}

	@SuppressLint("NewApi")
	public void onClickShowIndex(View view) {
		// A null view marks a call from code rather than a tap, so no sound plays.
		if (view != null) sound.startSe(R.raw.se11, 0.3f);
		
		WebView webViewBanner = (WebView) findViewById(R.id.webViewBanner);
		WebView webViewIndex = (WebView) findViewById(R.id.webViewIndex);
		WebView webViewFooter = (WebView) findViewById(R.id.webViewFooter);
		WebView webViewList = (WebView) findViewById(R.id.webViewList);
		TextView textViewSkip = (TextView) findViewById(R.id.textViewSkip);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		LinearLayout linearLayoutStart = (LinearLayout) findViewById(R.id.linearLayoutStart);
		RelativeLayout relativeLayoutIndex = (RelativeLayout) findViewById(R.id.relativeLayoutIndex);
		
		textViewSkip.setVisibility(View.GONE);
		surfaceView.setVisibility(View.GONE);
		linearLayoutStart.setVisibility(View.GONE);
		relativeLayoutIndex.setVisibility(View.VISIBLE);

		webViewBanner.setWebViewClient(webViewClientWrapper);
		webViewIndex.setWebViewClient(webViewClientWrapper);
		webViewList.setWebViewClient(webViewClientWrapper);

    	clearWebView(webViewIndex);
		webViewIndex.loadUrl(urlIndex);
		
		// topBanner2 fills the upper slot: 1 loads the top-three page, 2 places adViewBanner1.
		if (topBanner2 == 1) {
	    	clearWebView(webViewBanner);
			webViewBanner.loadUrl(urlTop3);
			// A transparent background, plus software rendering on API levels above 11, lets the
			// layout show through the page.
			webViewBanner.setBackgroundColor(0);
			if (Build.VERSION.SDK_INT > 11) {
				webViewBanner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} else if (topBanner2 == 2) {
			webViewBanner.setVisibility(View.GONE);
			
			LinearLayout linearLayoutAdViewBanner = (LinearLayout) findViewById(R.id.linearLayoutAdViewBanner);
			ViewGroup parent = (ViewGroup) adViewBanner1.getParent();
			if (parent != null) {
				parent.removeView(adViewBanner1);
			}
			linearLayoutAdViewBanner.addView(adViewBanner1);
		}
		
		// topBanner fills the footer slot in the same way: 1 loads a page, 2 places adViewBanner2.
		if (topBanner == 1) {
	    	clearWebView(webViewFooter);
			webViewFooter.loadUrl(urlTop);
		} else if (topBanner == 2) {
			webViewFooter.setVisibility(View.GONE);
			
			LinearLayout linearLayoutAdViewFooter = (LinearLayout) findViewById(R.id.linearLayoutAdViewFooter);
			ViewGroup parent = (ViewGroup) adViewBanner2.getParent();
			if (parent != null) {
				parent.removeView(adViewBanner2);
			}
			linearLayoutAdViewFooter.addView(adViewBanner2);
		}
		
		startAnimation();
	}

	public void onClickShowDialogRanking(View view) {
		if (dialog == null) {
			// Without a name, the name dialog opens instead. Its OK button sends the name and then
			// calls this method again.
			if (name != null && !name.equals("")) {
				sound.startSe(R.raw.se11, 0.3f);
				setDialog(R.layout.dialog_ranking);
				
				WebView webViewRanking = (WebView) dialog.findViewById(R.id.webViewRanking);
				
		    	clearWebView(webViewRanking);
				webViewRanking.loadUrl(urlRanking + "&spid=" + serialId);
				
				Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sound.startSe(R.raw.se11, 0.3f);
						dialog.dismiss();
						dialog = null;
					}
				});
												
				dialog.show();
			} else {
				showDialogName();
			}
		}
	}
	
	public void onClickGameStart(View view) {
		sound.startSe(R.raw.se11, 0.3f);
		// Stops the pulse loop before leaving so it does not keep posting for a finished screen.
		stopAnimation();

    	// The banner settings and high score from the server go to the game screen. finish removes
    	// this screen from the back stack.
    	Intent intent = new Intent(getApplicationContext(), classMain);
    	intent.putExtra("serialId", serialId);
    	intent.putExtra("highScore", highScore);
    	intent.putExtra("endBanner", endBanner);
    	intent.putExtra("resultBanner", resultBanner);
    	intent.putExtra("gameOverBanner", gameOverBanner);
    	intent.putExtra("endNextBanner", endNextBanner);
    	startActivity(intent);
    	finish();
	}
	    
	public void showBrowser(String url) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Clears the notification with id 1 before the browser opens.
    	notificationManager.cancel(1);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	public void clearWebView(WebView webView) {
		// Passing true also deletes cached files on disk, so the next loadUrl fetches the page
		// again.
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearMatches();
	}
	
	public void onClickShowDialogHelp(View view) {
		if (dialog == null) {
			sound.startSe(R.raw.se11, 0.3f);
		    setDialog(R.layout.dialog_help);
		    
		    // The task takes this jsonUrl, so parseJson treats its reply as help text. The dialog
		    // is created first, so its text view is there unless it closes before the reply.
		    jsonUrl = urlHelp;
		    loadJson();
		    
			Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sound.startSe(R.raw.se11, 0.3f);
					dialog.dismiss();
					dialog = null;
				}
			});
						
			dialog.show();
		}
	}
	
	public void onClickShowDialogConfig(View view) {
		if (dialog == null) {
			sound.startSe(R.raw.se11, 0.3f);
			setDialog(R.layout.dialog_config);
			Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
			Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			EditText editTextName = (EditText) dialog.findViewById(R.id.editTextName);
			CheckBox checkBoxBgm = (CheckBox) dialog.findViewById(R.id.checkBoxBgm);
			CheckBox checkBoxSe = (CheckBox) dialog.findViewById(R.id.checkBoxSe);
			CheckBox checkBoxNs = (CheckBox) dialog.findViewById(R.id.checkBoxNs);
			
			TextView textViewConfigName = (TextView) dialog.findViewById(R.id.textViewConfigName);
			// Tool mode shows a different prompt above the name field.
			if (appType == 2) {
				textViewConfigName.setText(resources.getString(R.string.name_message_tool));
			}
			
			if (!name.equals("")) {
				editTextName.setText(name);
			}
			checkBoxBgm.setChecked(configBgm);
			checkBoxSe.setChecked(configSe);
			checkBoxNs.setChecked(configNs);

			buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sound.startSe(R.raw.se11, 0.3f);
					// Views are looked up again through the dialog field, which still refers to
					// this dialog while it is open.
					EditText editTextName = (EditText) dialog.findViewById(R.id.editTextName);
					CheckBox checkBoxBgm = (CheckBox) dialog.findViewById(R.id.checkBoxBgm);
					CheckBox checkBoxSe = (CheckBox) dialog.findViewById(R.id.checkBoxSe);
					CheckBox checkBoxNs = (CheckBox) dialog.findViewById(R.id.checkBoxNs);
					
					configBgm = checkBoxBgm.isChecked();
					configSe = checkBoxSe.isChecked();
					configNs = checkBoxNs.isChecked();

				    SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
				    SharedPreferences.Editor editor = preferences.edit();
				    editor.putBoolean("configBgm", configBgm);
				    editor.putBoolean("configSe", configSe);
				    editor.putBoolean("configNs", configNs);
				    editor.commit();
				    
				    // SoundLite takes the new flags at once. configNs is only saved here.
				    sound.configBgm = configBgm;
				    sound.configSe = configSe;

					String newName = editTextName.getText().toString();
					
					// Old "" and new "" leaves the dialog open with an error hint. Old "Taro" and
					// new "" keeps Taro and closes. A new name that differs is stored, sent and
					// shown, then the dialog closes.
					if (!name.equals("") || !newName.equals("")) {
						if (!newName.equals("") && !newName.equals(name)) {
							name = newName;
				 	 	    // The name is URL-encoded, so spaces and & stay in it.
				 	 	    sendNameUrl = urlName + "&spid=" + serialId + "&name=" + Uri.encode(name);
				 	 	    sendName();
				 	 	    
				 	 	    TextView textViewName = (TextView) findViewById(R.id.textViewName);
				 	 	    String name_ = name;
				 	 	    if (appType == 1) {
					 	 	    name_ += "　High:" + highScore;
				 	 	    }
				 	        textViewName.setText(name_);
						}
						dialog.dismiss();
						dialog = null;
					} else {
						editTextName.setHint(resources.getString(R.string.edit_error));
					}
				}
			});
			
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sound.startSe(R.raw.se11, 0.3f);
					dialog.dismiss();
					dialog = null;
				}
			});
						
			dialog.show();
		}
	}

	public void showDialogName() {	
		if (dialog == null) {
			sound.startSe(R.raw.se11, 0.3f);
			setDialog(R.layout.dialog_name);
			Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
			Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			
			buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sound.startSe(R.raw.se11, 0.3f);
					EditText editTextName = (EditText) dialog.findViewById(R.id.editTextName);
					String newName = editTextName.getText().toString();
					
					if (!newName.equals("")) {
						name = newName;
			 	 	    // Set before the task below starts, because the task reads it in the
			 	 	    // background.
			 	 	    sendNameUrl = urlName + "&spid=" + serialId + "&name=" + Uri.encode(name);
			 	 	    
						// The dialog field is cleared first so that the null check in
						// onClickShowDialogRanking lets the ranking dialog open.
						dialog.dismiss();
						dialog = null;

						//	RankingのDialogを表示（名前を送り終えてから。その間に閉じた画面には出さない）
						new sendNameAsync() {
							@Override
							protected void onPostExecute(Object result) {
								if (!isFinishing()) {
									BaseActivity.this.onClickShowDialogRanking(null);
								}
							}
						}.execute();
					} else {
						editTextName.setHint(resources.getString(R.string.edit_error));
					}
				}
			});
			
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sound.startSe(R.raw.se11, 0.3f);
					dialog.dismiss();
					dialog = null;
				}
			});
						
			dialog.show();
		}
	}
	
	public void showDialogClose() {
		if (dialog == null) {
			sound.startSe(R.raw.se11, 0.3f);
		    setDialog(R.layout.dialog_close);
			
			// Sizes the ad box for endBanner before it is filled below.
			setAdViewSize(endBanner);
			
			Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
			Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			WebView webViewEnd = (WebView) dialog.findViewById(R.id.webViewEnd);
			
			if (endBanner == 1) {
				webViewEnd.loadUrl(urlEnd);
			} else if (endBanner == 2) {
				webViewEnd.setVisibility(View.GONE);
				LinearLayout linearLayoutAdView = (LinearLayout) dialog.findViewById(R.id.linearLayoutAdView);

				ViewGroup parent = (ViewGroup) adViewRect.getParent();
				if (parent != null) {
					parent.removeView(adViewRect);
				}
				linearLayoutAdView.addView(adViewRect);
			}
			
			buttonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					dialog = null;
					
					// endNextBanner 0 quits at once. Otherwise interState 3 makes the
					// interstitial's close, or its failure to load, finish the activity.
					if (endNextBanner == 0) {
						finish();
					} else {
						interState = 3;
						displayInterstitial();
					}
				}
			});
			
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					dialog = null;
				}
			});
						
			dialog.show();
		}
	}
	
	public void setDialog(int id) {
		// Back and outside touches are disabled so that only the buttons close a dialog, and they
		// also reset the dialog field.
		dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(id);      
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The window wraps its content instead of the theme's default size.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
	}

	public void onClickShowList(View view) {
		sound.startSe(R.raw.se11, 0.3f);
		// The back key hides this overlay again (see onKeyDown).
		findViewById(R.id.linearLayoutList).setVisibility(View.VISIBLE);
		WebView webViewList = (WebView) findViewById(R.id.webViewList);
    	clearWebView(webViewList);

		webViewList.loadUrl(urlList);
	}
	
	public void setInfoView() {
		LinearLayout linearLayoutStart = (LinearLayout) findViewById(R.id.linearLayoutStart);
		
		int width = Util.dipToPx(context, 300);
		// 300 × 380 dp when the start panel holds the web page, 300 × 330 dp otherwise.
		int height = startBanner == 1 ? Util.dipToPx(context, 380):Util.dipToPx(context, 330);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		linearLayoutStart.setLayoutParams(params);
	}
	
	/**
	 * type 1 builds LinearLayout params and any other value builds RelativeLayout params; they
	 * must match the view's parent layout.
	 */
	public void setLayoutParams(View view, int type, int width, int height) {
		if (type == 1) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			view.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			view.setLayoutParams(params);
		}
	}

	@SuppressLint("HandlerLeak")
	private static Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (imageViewStart != null) {
				Message massage = new Message();
				int time = 500;
				switch (msg.what) {
					case 0:			//	小→大
						massage.what = 1;
						time = 700;
						imageViewStart.startAnimation(scaleUp);

						break;
					case 1:			//	大→小
						massage.what = 0;
						time = 700;
						imageViewStart.startAnimation(scaleDown);

						break;
				}
				sendMessageDelayed(massage, time);
			}
		}
	};

	//	Startボタンアニメーション
	public void startAnimation() {
		// 表示のたびに新しい繰り返しを重ねないよう、前のものを止めてから
		stopAnimation();
		animationHandler.sendEmptyMessage(0);
	}

	public void stopAnimation() {
		// Removing both message kinds drops the next queued step; a scale already running still
		// finishes its 700 ms.
		animationHandler.removeMessages(0);
		animationHandler.removeMessages(1);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        try {
        	// The player is kept between surface creations and reset, not rebuilt, if the surface
        	// returns before release.
        	if (mediaPlayer == null) {
        		mediaPlayer = new MediaPlayer();
        	} else {
        		mediaPlayer.reset();
        	}
            // Plays the raw movie resource packaged in this app.
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.movie));
            mediaPlayer.setLooping(false);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                	try {
                		mediaPlayer.start();
                    } catch(Exception e) {
						e.printStackTrace();
					}
                }

            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                	// Both normal completion and a playback error move on to the start panel,
                	// which releases the player.
                	onClickShowStart(null);
                }
            });
            //	ムービー読み込みエラーの場合
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer player, int what, int extra) {
                	onClickShowStart(null);
                    return false;
                }
            });
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the player when its surface goes away.
        resetMediaPlayer();
	}
	
	public void resetMediaPlayer() {
		// The field is nulled after release, so a second call does nothing.
		if (mediaPlayer != null) {
	        try {
	        	mediaPlayer.stop();
	        } catch (IllegalStateException e) {
	        	// stop() が IllegalStateException を投げても、release はする
	        	e.printStackTrace();
	        }
	        mediaPlayer.release();
	        mediaPlayer = null;
		}
	}
}
