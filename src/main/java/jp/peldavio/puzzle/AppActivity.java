/*
 * Base game activity that sets up the shared ads, sound and server URLs once, then runs the
 * result, share and exit dialogs. onCreate reads the launch extras (serial id, high score, banner
 * modes) and builds the request URLs from the game id and language, and the dialog methods rely on
 * those fields. Only one dialog exists at a time: every show path checks that dialog is null, and
 * every close path dismisses it and sets it back to null. An interstitial can appear before the
 * result dialog or before the app closes, and interState tells its close listener how to continue.
 * The empty no-argument onClick hooks let a subclass react to dialog buttons.
 */
package jp.peldavio.puzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/*
 * ゲーム共通Activity
 */
public class AppActivity extends Activity {

	/**
	 * Assigned only in onCreate, so it also serves as the flag that limits onCreate's setup to one
	 * run.
	 */
	Context context;
	Resources res;

	/**
	 * Current game score, set through setScore and used in the result URL and the share message.
	 */
	int score = 0;
	/**
	 * Raised by setScore whenever score passes it, and its value when the upload runs is what
	 * uploadHighScoreEncode sends.
	 */
	int highScore = 0;		// 開始時に設定
	/**
	 * Set to 1 or 2 from the app_type string; 2 hides the retry entry and switches the share
	 * message to the tool text.
	 */
	int appType = 1;
	String lang = "";

	/**
	 * Decides what the interstitial close listener does next: 1 shows result dialog type 3, 2
	 * shows type 4, and 3 finishes the activity.
	 */
	int interState = 1;
	private InterstitialAd mInterstitialAd;
	/**
	 * Set by onAdFailedToLoad and reset each time createInterstitial builds a new ad, so
	 * displayInterstitial stops polling for an ad that will never load.
	 */
	private boolean interFailed = false;		// 読み込めなかった (表示されない)
	private Handler interHandler = new Handler();

	/**
	 * One instance of each ad view is shared across all dialogs through setAdView and destroyed in
	 * onDestroy.
	 */
	private AdView adViewBanner;
	private AdView adViewRect;

	Dialog dialog;

	String serialId;

	SoundLite sound;

	/**
	 * Prefix that onCreate joins to each of the relative paths below, followed by args.
	 */
	String urlBaseDir = "http://game-site.example/app/";
	// ゲーム別
	String urlResult = "game/result2.php";
	String urlScore = "game/high_score.php";
	String urlEnd = "game/end.php";

	// for dialogEnd
	int endBanner = 2;
	// for dialogResult
	int resultBanner = 1;
	// for dialogGameOver
	int gameOverBanner = 0;
	/**
	 * A nonzero value makes the exit button show an interstitial and finish only after it closes;
	 * 0 finishes at once.
	 */
	int endNextBanner = 0;

	// 通信共通パラメータ (GET)
	String args = "";

	/*
	 * 共通
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is null only on the first run for this instance. res is read before
		// createInterstitial is called because that method reads the unit id from it.
		if (context == null) {
			// 一回だけ実行

			res = getResources();

			// InterStitialを読み込み
			createInterstitial();

			// 共通
			context = getApplicationContext();
			// Any app_type value other than "1" gives 2.
			appType = res.getString(R.string.app_type).equals("1") ? 1 : 2;

			// サーバーに送信する共通通信パラメータ
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				// Only a default locale equal to Locale.JAPAN gives "ja"; every other locale falls
				// back to "en".
				lang = "ja";
			} else {
				lang = "en";
			}
			// args begins with "?", so later code can add more parameters to these URLs with "&".
			args = "?game_id=" + res.getString(R.string.game_id) + "&lang=" + lang;

			// URLを宣言
			urlResult = urlBaseDir + urlResult + args;
			// Turns the relative paths into full URLs. This is safe only because the guard above
			// runs it once; a second run would add the prefix again.
			urlScore = urlBaseDir + urlScore + args;
			urlEnd = urlBaseDir + urlEnd + args;


			// 広告
			adViewBanner = new AdView(this);
			adViewBanner.setAdUnitId(res.getString(R.string.admob_unit_id));
			adViewBanner.setAdSize(AdSize.BANNER);

			adViewRect = new AdView(this);
			adViewRect.setAdUnitId(res.getString(R.string.admob_unit_id));
			adViewRect.setAdSize(AdSize.MEDIUM_RECTANGLE);


			// リクエスト
			AdRequest adRequest = new AdRequest.Builder()
		    .build();

			// Both ad views start loading now so they are ready before any dialog attaches them.
			adViewBanner.loadAd(adRequest);
			adViewRect.loadAd(adRequest);


			// 渡された値をセット
			Intent intent = getIntent();
			serialId = intent.getStringExtra("serialId");
			// The defaults for missing extras match the field initialisers.
			highScore = intent.getIntExtra("highScore", 0);
			endBanner = intent.getIntExtra("endBanner", 2);
			resultBanner = intent.getIntExtra("resultBanner", 1);
			gameOverBanner = intent.getIntExtra("gameOverBanner", 0);
			endNextBanner = intent.getIntExtra("endNextBanner", 0);


			// BGM/SE
			SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
			boolean configBgm = pref.getBoolean("configBgm", true);
			boolean configSe = pref.getBoolean("configSe", true);
			// Sound settings come from the "config" preferences and default to on. se11 is loaded
			// here because every dialog button plays it.
			sound = new SoundLite(getApplicationContext(), configBgm, configSe, false);
			sound.loadSe(R.raw.se11);
		}
	}

	// InterStitial
	public void createInterstitial() {
		// リクエスト
		AdRequest adRequest = new AdRequest.Builder()
	    .build();
		// A new InterstitialAd is built for each showing. The close listener calls this method
		// again for states 1 and 2 so that a later showing has a fresh ad.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(res.getString(R.string.inter_unit_id));
		interFailed = false;
		mInterstitialAd.loadAd(adRequest);

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
			    // Example: showDialogMenu(1) with gameOverBanner 1 sets interState to 1. When the
			    // ad closes, this calls showDialogMenu(3), which skips the interstitial branch
			    // because the type is 3.
			    switch (interState) {
			    case 1:
					showDialogMenu(3);
					createInterstitial();
			    	break;
			    case 2:
					showDialogMenu(4);
					createInterstitial();
			    	break;
			    case 3:
					// State 3 comes only from the exit button, so closing the ad ends the activity
					// without building another ad.
					finish();
			    	break;
			    }
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				interFailed = true;
			}
		});
	}
	/**
	 * Polls every 500 ms until the ad is loaded or marked as failed. A failed ad goes straight to
	 * the close listener so the dialog or exit flow still continues.
	 */
	public void displayInterstitial() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else if (interFailed) {
			// 読み込めなかった広告は出ないので、閉じたときと同じく次へ進む
			mInterstitialAd.getAdListener().onAdClosed();
		} else {
			interHandler.postDelayed(new displayInterstitialDelay(), 500);
		}
	}
	/**
	 * Posted on interHandler so the retry runs on the main thread, and onDestroy can drop it if it
	 * is still pending.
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
		// Drops any pending displayInterstitialDelay so polling stops once the activity is gone.
		interHandler.removeCallbacksAndMessages(null);
		sound = null;
		adViewBanner.destroy();
		adViewRect.destroy();
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both ad views are paused and resumed along with the activity lifecycle.
		adViewBanner.pause();
		adViewRect.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adViewBanner.resume();
		adViewRect.resume();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit = false;
		// Back is always consumed here and opens the exit confirmation instead of leaving
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻るボタンを押した時の処理を記入する
			showDialogClose();
			exit = true;
		} else {
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}

	// レイアウト切り替え用
	public boolean getOrientation() {
		boolean isPortrait = false;
		final Configuration config = getResources().getConfiguration();
		// 1 and 2 are Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE; any other
		// value is treated as portrait.
		if (config.orientation == 1) {
			isPortrait = true;
		} else if (config.orientation == 2){
			isPortrait = false;
		} else {
			isPortrait = true;
		}
		return isPortrait;
	}
	/*
	 * Dialog リザルト
	 * type=1,2 で gameOverBanner==1 の場合は先にInterstitialを表示
	 * type=1,3 閉じるボタンあり  type=2,4 閉じるボタンなし(end=1)
	 */
	public void showDialogMenu(int type) {

		// Does nothing while another dialog is open, so repeated calls cannot stack dialogs.
		if (dialog == null) {
			// Type 1 maps to interState 1 and type 2 to interState 2, which later reopen this
			// method as types 3 and 4.
			if ((type == 1 || type == 2) && gameOverBanner == 1) {
				// Interstitial
				interState = type == 1 ? 1 : 2;
				displayInterstitial();
			} else {

					int layout;

					boolean isPortrait = getOrientation();
					if (isPortrait == true) {
						layout = R.layout.dialog_result;
					} else {
						layout = R.layout.dialog_result_land;
					}

					// サーバに送信(スコア or ハイスコア)
					uploadHighScore();


					// ダイアログ基本設定
					setDialog(layout);


					// 部品取得用
					TextView textViewMenuRetry = (TextView)dialog.findViewById(R.id.textViewMenuRetry);
					TextView textViewMenuBackTitle = (TextView)dialog.findViewById(R.id.textViewMenuBackTitle);
					TextView textViewMenuShare = (TextView)dialog.findViewById(R.id.textViewMenuShare);
					TextView textViewMenuPostReview = (TextView)dialog.findViewById(R.id.textViewMenuPostReview);
					Button buttonCloseMenu = (Button)dialog.findViewById(R.id.buttonCloseMenu);
					WebView webViewResult = (WebView)dialog.findViewById(R.id.webViewResult);
					ImageView imageViewShareClose = (ImageView)dialog.findViewById(R.id.imageViewShareClose);
					ImageView imageViewShareTw = (ImageView)dialog.findViewById(R.id.imageViewShareTw);
					ImageView imageViewShareFb = (ImageView)dialog.findViewById(R.id.imageViewShareFb);
					ImageView imageViewShareLine = (ImageView)dialog.findViewById(R.id.imageViewShareLine);
					LinearLayout linearLayoutAdView = (LinearLayout)dialog.findViewById(R.id.linearLayoutAdView);


					// 広告表示(Rect or Banner)
					if (resultBanner == 1) {
						// resultBanner 1 hides the ad area; any other value attaches the shared
						// rectangle ad.
						linearLayoutAdView.setVisibility(View.GONE);
					} else {
						linearLayoutAdView.setVisibility(View.VISIBLE);
						setAdView(linearLayoutAdView, 1);
					}


					// リザルト読み込み end or menu
					int end = 0;
					// Types 1 and 3 show the close button and play the sound. Types 2 and 4 hide
					// the button and send end=1 to the result page. Any other type keeps end at 0
					// and leaves the button as the layout sets it.
					if (type == 1 || type == 3) {
						sound.startSe(R.raw.se11, 0.3f);
						buttonCloseMenu.setVisibility(View.VISIBLE);
					} else if (type == 2 || type == 4) {
						end = 1;
						buttonCloseMenu.setVisibility(View.GONE);
					}
					webViewResult.setWebViewClient(new WebViewClientWrapper());
					// Example: type 3 with score 120 and highScore 300 adds end=0, the serial id,
					// score=120 and hscore=300 to urlResult.
					webViewResult.loadUrl(urlResult + "&end=" + end + "&spid=" + serialId + "&score=" + score + "&hscore=" + highScore);


					// ボタンの調整
					if (appType == 2) {
						textViewMenuRetry.setVisibility(View.GONE);
					}


					// リスナ
					textViewMenuRetry.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickRetry(v);
						}
					});
					textViewMenuBackTitle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickBackTitle(v);
						}
					});

					textViewMenuShare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickShare(v);
						}
					});
					textViewMenuPostReview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickPostReview(v);
						}
					});
					buttonCloseMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickCloseDialog(v);
							// The shared close step dismisses and clears the dialog before the
							// subclass hook runs.
							onClickCloseDialogMenu();
						}
					});


					// Shareダイアログ内
					imageViewShareClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickCloseShare(v);
						}
					});
					// The share targets are numbered 1, 2 and 3, as onClickOpenShareApp expects.
					imageViewShareTw.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickOpenShareApp(1);
						}
					});
					imageViewShareFb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickOpenShareApp(2);
						}
					});
					imageViewShareLine.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickOpenShareApp(3);
						}
					});


					// 表示
					dialog.show();
			}
		}
	}
	/*
	 * Dialog 終了確認
	 */
	public void showDialogClose() {

		// Shows nothing if any dialog is already open.
		if (dialog == null) {

					sound.startSe(R.raw.se11, 0.3f);

					// サーバに送信(ハイスコアだけ)
					uploadHighScore();

					// ダイアログ基本設定
					setDialog(R.layout.dialog_close);


					// Before these views are looked up, the ad area is sized from endBanner: 1
					// gives 300x300 dip, and any other value gives 300x250.
					Button buttonClose;
					Button buttonCancel;
					WebView webViewEnd;


					// 広告
					setAdViewSize(endBanner);


					// 部品共通
					buttonClose = (Button)dialog.findViewById(R.id.buttonClose);
					buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
					webViewEnd = (WebView)dialog.findViewById(R.id.webViewEnd);


					// リザルト読み込み
					if (endBanner == 1) webViewEnd.loadUrl(urlEnd);
					else if (endBanner == 2) {
						// endBanner 1 loads the end web page; 2 hides the web view and shows the
						// rectangle ad instead; any other value does neither.
						webViewEnd.setVisibility(View.GONE);
						LinearLayout linearLayoutAdView = (LinearLayout)dialog.findViewById(R.id.linearLayoutAdView);
						setAdView(linearLayoutAdView, 1);
					}

					
					// リスナ
					buttonClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sound.startSe(R.raw.se11, 0.3f);
							// The dialog is cleared before onClickCloseApp runs, so the hook sees
							// no open dialog.
							dialog.dismiss();
							dialog = null;
							onClickCloseApp();
							// When endNextBanner is nonzero, finish happens later in the
							// interstitial close listener under state 3, or at once if the ad
							// failed to load.
							if (endNextBanner == 0) {
								finish();
							} else {
								interState = 3;
								displayInterstitial();
							}
						}
					});
					buttonCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickCloseDialog(v);
							onClickCloseDialogClose();
						}
					});


					// 表示
					dialog.show();

					// リスナ
					onClickShowDialogClose();
		}

	}
	public void onClickCloseApp() {}
	public void onClickShowDialogClose(){}

	// ダイアログ基本設定
	public void setDialog(int layout) {
		// Each call replaces dialog with a new dialog that cannot be cancelled, so back and
		// outside touches cannot dismiss it. The button listeners are the only way out, and each
		// must set the field to null.
		dialog = new Dialog(this, android.R.style.Theme_Dialog);			// ダイアログ生成
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルを非表示に
		dialog.setContentView(layout);			// レイアウトを指定
		dialog.setCancelable(false);			// 閉じないように
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();			// サイズを変更
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
	}
	/**
	 * Looks up the container in the activity's own layout, unlike the overload the dialogs use.
	 */
	public void setAdView(int res, int type) {
			LinearLayout linearLayoutAdView = (LinearLayout)findViewById(res);
			setAdView(linearLayoutAdView, type);
	}
	/**
	 * type 1 picks the rectangle ad; any other value picks the banner.
	 */
	public void setAdView(LinearLayout linearLayoutAdView, int type) {
			AdView adView;
			if (type == 1) adView = adViewRect;		// Rect
			else adView = adViewBanner;		// or Banner

			// 広告表示(Rect or Banner)
			ViewGroup parent = (ViewGroup)adView.getParent();
			// An AdView can have only one parent, so it is detached from an earlier dialog or
			// layout before being added here.
			if (parent != null) {
				parent.removeView(adView);
			}
			linearLayoutAdView.addView(adView);
	}
	public void setAdViewSize(int type) {
			// Needs dialog to be set, because the container is looked up in the dialog's layout.
			LinearLayout linearLayoutAdView = (LinearLayout)dialog.findViewById(R.id.linearLayoutAdView);
			int viewWidth, viewHeight;
			if (type == 1) {
				viewWidth = Util.dipToPx(context, 300);
				viewHeight = Util.dipToPx(context, 300);
			} else {
				viewWidth = Util.dipToPx(context, 300);
				viewHeight = Util.dipToPx(context, 250);
			}
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(viewWidth, viewHeight);
			linearLayoutAdView.setLayoutParams(lp1);
	}


	/*
	 * clickイベント (dialog 共通)
	 */
	public void closeActivity() {
		// Returns to BaseActivity's index through the showIndex action, then finishes so this game
		// activity leaves the back stack.
		Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
		intent.setAction("showIndex");
		startActivity(intent);

		finish();
	}

	/**
	 * The shared button handlers play the click sound, clear the dialog, then call the matching
	 * no-argument hook, which is empty here.
	 */
	public void onClickRetry(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		dialog.dismiss();
		dialog = null;
		onClickRetry();
	}
	public void onClickRetry() {}
	public void onClickBackTitle(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		dialog.dismiss();
		dialog = null;
		onClickBackTitle();
		// The hook runs before closeActivity, so a subclass can still act while the activity is
		// running.
		closeActivity();
	}
	public void onClickBackTitle() {}
	public void onClickPostReview(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		// Opens the store page for this app's own package through the market scheme.
		String str = "market://details?id=" + getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
		startActivity(intent);
	}
	public void onClickCloseDialog(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		dialog.dismiss();
		dialog = null;
	}
	public void onClickCloseDialogMenu() {}
	public void onClickCloseDialogClose() {}

	public void onClickShare(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		View linearLayoutShare = dialog.findViewById(R.id.linearLayoutShare);
		// The share panel belongs to the result dialog layout, so these handlers need the result
		// dialog to be the open one.
		linearLayoutShare.setVisibility(View.VISIBLE);
	}

	public void onClickCloseShare(View v) {
		sound.startSe(R.raw.se11, 0.3f);
		View linearLayoutShare = dialog.findViewById(R.id.linearLayoutShare);
		linearLayoutShare.setVisibility(View.GONE);

		TextView textViewShareError = (TextView)dialog.findViewById(R.id.textViewShareError);
		// Clears any not-installed message left from an earlier attempt.
		textViewShareError.setText("");
	}
	public void onClickOpenShareApp(int type) {
		String message, strUrl = null;

		if (appType == 1) {
			// appType 1 puts the score into the share message; type 2 uses a fixed tool message. A
			// blank line and the site link with args follow either one.
			message = res.getString(R.string.share_message_game, score);
		} else {
			message = res.getString(R.string.share_message_tool);
		}
		message += "\n\n" + "http://game-site.example/app/index.php" + args;

		TextView textViewShareError = (TextView)dialog.findViewById(R.id.textViewShareError);
		switch (type) {
		case 1:		// twitter
			// Each target checks for its package first and shows an error text instead of
			// launching if it is missing. A successful launch clears the error.
			if (isInstalled("com.twitter.android") == false) {
				textViewShareError.setText(res.getString(R.string.share_error_tw));
			} else {
				textViewShareError.setText("");
				// Target 1 sends the message URI-encoded inside a view URI, target 2 sends it as
				// plain text to a fixed package, and target 3 URL-encodes it as UTF-8.
				strUrl = "twitter://post?message=" + Uri.encode(message);
				Intent intentTw = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(intentTw);
			}
			break;
		case 2:		// facebook
			if (isInstalled("com.facebook.katana") == false) {
				textViewShareError.setText(res.getString(R.string.share_error_fb));
			} else {
				textViewShareError.setText("");
				Intent intentFb = new Intent(Intent.ACTION_SEND);
				intentFb.setType("text/plain");
				intentFb.putExtra(Intent.EXTRA_TEXT, message);
				intentFb.setPackage("com.facebook.katana");		// アプリで開く
				startActivity(intentFb);
			}
			break;
		case 3:		// line
			if (isInstalled("jp.naver.line.android") == false) {
				textViewShareError.setText(res.getString(R.string.share_error_line));
			} else {
				textViewShareError.setText("");
				try {
					strUrl = "line://msg/text/" + URLEncoder.encode(message, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Intent intentTw = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(intentTw);
			}
			break;
		}

	}
	/**
	 * getPackageInfo throws NameNotFoundException for a missing package, and that is the only way
	 * this returns false.
	 */
	boolean isInstalled(String uri) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}


	/*
	 * スコア送信
	 */

	public void uploadHighScore() {
		// Runs the upload on an AsyncTask background thread so the network call stays off the main
		// thread. The result is ignored.
		new uploadHighScoreAsync().execute();
	}
	class uploadHighScoreAsync extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			uploadHighScoreEncode();
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {}
	}
	/**
	 * Builds param as "a", "b" and "c", each followed by 8 hex digits: two fixed numbers and the
	 * masked high score, each XORed with the same key. Example: a value whose hex form is 1a is
	 * padded to 0000001a.
	 */
	public void uploadHighScoreEncode() {
		int key = 912345678;
		int aa = 489434;
		int bb = 946156;
		int hs = highScore & 268435455;
		aa = aa ^ key;
		bb = bb ^ key;
		hs = hs ^ key;
		// toHexString gives lowercase digits with no leading zeros, which is why the padding loops
		// below are needed.
		String aa_ = Integer.toHexString(aa);
		String bb_ = Integer.toHexString(bb);
		String highScore_ = Integer.toHexString(hs);

		// 8桁になるまで0埋め
		if (aa_.length() < 8) {
		  while (8 > aa_.length()) aa_ = "0" + aa_;
		}
		if (bb_.length() < 8) {
		  while (8 > bb_.length()) bb_ = "0" + bb_;
		}
		if (highScore_.length() < 8) {
		  while (8 > highScore_.length()) highScore_ = "0" + highScore_;
		}

		// The serial id and the encoded param are added to urlScore, which already carries args.
		String param = "a" + aa_ + "b" + bb_ + "c" + highScore_;
		String urls = urlScore + "&spid=" + serialId + "&param=" + param;
		Util.sendRequest(urls);
	}


	/*
	 * ゲーム固有必須処理
	 */

	// スコア セット
	public void setScore(int nScore) {
		// highScore never goes down here. Example: with highScore 300, setScore(120) leaves it at
		// 300 and setScore(450) raises it to 450.
		score = nScore;
		if (score > highScore){
			highScore = score;
		}
	}

	// サウンド再生
	public void loadSe(int res) {
		// These sound wrappers do nothing once onDestroy has cleared sound.
		if (sound != null) sound.loadSe(res);
	}
	public void startSe(int res, float vol) {
		// This overload plays at the normal rate of 1.
		if (sound != null) sound.startSe(res, vol, 1f);
	}
	public void startSe(int res, float vol, float rate) {
		if (sound != null) sound.startSe(res, vol, rate);
	}
	public void startBgm(int res, float vol) {
		if (sound != null) sound.startBgmAsync(res, vol);
	}
	public void stopBgm() {
		if (sound != null) sound.stopBgm();
	}


}
