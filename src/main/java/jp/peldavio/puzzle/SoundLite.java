/*
 * Plays looping background music on one MediaPlayer, short effects from a SoundPool and voice
 * clips fetched over HTTP on a second MediaPlayer, each kind gated by its own flag set at
 * construction. Effects are loaded on demand and their pool IDs cached in soundIds by resource ID.
 * Music is named by an android.resource URI built from the package name. While a voice plays,
 * music is lowered to 0.3 and set back to 1.0 when the voice ends or is stopped.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * サウンド再生用クラス
 */
public class SoundLite{
	/**
	 * サウンド再生に使うプレイヤー
	 */
	private MediaPlayer bgm = new MediaPlayer();
	private MediaPlayer voice = new MediaPlayer();
	/**
	 * Up to 30 effect streams at once on the music stream; the last argument is the sample-rate
	 * converter quality.
	 */
	private SoundPool se = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
	
	/**
	 * resSe and volSe hold the one pending effect that the load listener in startSe plays.
	 */
	public int resSe = 0;
	
	/**
	 * resBgmCurt is the track last selected; resBgmNext is the one startBgm() loads.
	 */
	public int resBgmCurt = 0;
	public int resBgmNext = 0;
	
	public float volSe = 1.0f;
	public float volBgm = 1.0f;
	/**
	 * Only the latest looping effect from startTypeSe is kept, so stopTypeSe stops just that one.
	 */
	public int streamId = 0;
	
	/**
	 * Static, so each new instance replaces the context for all of them.
	 */
	static Context context;
	private String path = null;
	
	public boolean configBgm = true;
	public boolean configSe = true;
	public boolean configVoice = true;
	
	public SoundLite(Context _context,boolean _bgm,boolean _se,boolean _voice){
		this.context = _context;
		configBgm = _bgm;
		configSe = _se;
		configVoice = _voice;
		
		// Appending a resource ID gives the music URI, e.g. ID 42 becomes ".../42" after the
		// package name.
		path = "android.resource://" + context.getPackageName() + "/";
		
		//シークの完了などを受け取るコールバック登録
		setEventListener(bgm);
		// These listeners do nothing; startvoice later replaces the completion listener on voice.
		setEventListener(voice);
	}
	
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer,Integer> soundIds = new HashMap<Integer,Integer>();
	/**
	 * Preloading lets startSe play at once; loading the same resource again loads a second sample
	 * and overwrites the cached ID.
	 */
	public void loadSe(int res){
		soundIds.put(res,se.load(context, res, 1));
		
	}
	
	public void startSe(int res,float volume){
		startSe(res,volume,1.0f);
	}
	
	/**
	 * A cached effect plays at once at the given speed; an uncached one is loaded first and played
	 * from the load callback.
	 */
	public void startSe(int res,float volume,float speed){
		if(configSe){
			if(soundIds.containsKey(res)){
				//読み込み済みの場合はすぐに再生する
				se.play(soundIds.get(res), volume, volume, 0, 0, speed);
			}else{
				resSe = res;
				volSe = volume;
				// Replaces any earlier listener on the shared pool, so only the most recent
				// pending effect is played when its own load completes, at normal speed regardless
				// of the requested one. The listener then removes itself, so later loads play
				// nothing.
				se.setOnLoadCompleteListener(new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
						if(soundIds.containsKey(resSe) && soundIds.get(resSe) == sampleId){
							se.play(soundIds.get(resSe), volSe, volSe, 0, 0, 1f);
							soundPool.setOnLoadCompleteListener(null);
						}
					}
				});
				// The ID is cached as soon as load returns, so the listener can compare it with
				// the sampleId it is handed.
				soundIds.put(res,se.load(context, res, 1));
			}
		}
	}
	
	
	@SuppressLint("NewApi")
	public void startTypeSe(int res,float volume){
		if(configSe){
			// Loop -1 repeats until stopTypeSe; res must already be in soundIds, since a missing
			// key unboxes null and throws.
			streamId = se.play(soundIds.get(res), volume, volume, 0, -1, 1f);
		}
	}
	public void stopTypeSe(){
		if(configSe){
			se.stop(streamId);
		}
	}
	
	
	
	public void startBgmAsync(int res,float volume){
		// Runs startBgm on an AsyncTask thread so its blocking prepare() stays off the caller's
		// thread.
		new StartBgmAsync().execute(res,volume);
	}
	
	class StartBgmAsync extends AsyncTask<Object,Object,Object>{
		
		@Override
		protected Object doInBackground(Object... params) {
			startBgm((Integer)params[0],(Float)params[1]);
			return null;
		}
		
	}

	/**
	 * With track 5 selected, a call with 5 only restarts if nothing is playing; a call with 7
	 * stops 5 and loads 7. The volume is stored either way but applied only on a restart.
	 */
	public void startBgm(int res,float volume){
		if(configBgm){
			
			resBgmNext = res;
			volBgm = volume;
			
			if(resBgmCurt != resBgmNext){ 
				resBgmCurt = resBgmNext;
	
				stopBgm();
				
				startBgm();
			}else{
				if(bgm == null || !bgm.isPlaying()){
					startBgm();
				}
			}
		}
	}
	
	/**
	 * Resets to idle, sets source, volume and looping, then prepares synchronously; playback
	 * begins in the prepared callback. Any exception is printed and swallowed, leaving music
	 * silent.
	 */
	public void startBgm(){
		try {
			bgm.reset();
			bgm.setDataSource(context,Uri.parse(path + resBgmNext));
			bgm.setVolume(volBgm,volBgm);
			bgm.setLooping(true);
			bgm.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					bgm.start();
				}
			});
			try {
				bgm.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only while playing; a prepared but unstarted player is left as it is, and resBgmCurt is
	 * kept.
	 */
	public void stopBgm(){
		if(bgm != null && bgm.isPlaying()){
			bgm.pause();
			bgm.reset();
		}
	}
	
	/**
	 * Applied only while playing and not saved to volBgm, so the next restart uses volBgm again.
	 */
	public void setVolumeBgm(float volume){
		if(bgm != null && bgm.isPlaying()){
			bgm.setVolume(volume,volume);
		}
	}
	
	/**
	 * ボイスを演奏する
	 * 
	 * @param url
	 */
	public boolean startVoice(String url){
		// Returns true only when prepare succeeds; url is appended to a fixed host with no
		// trailing slash, so it should start with "/".
		boolean ret = false;
		if(configVoice){
			//再生中の場合は停止してから次の音を再生させる
			if(voice != null && voice.isPlaying()){
				stopVoice();
			}
			
			try {
				voice.reset();
				voice.setDataSource("http://app-host.example" + url);
				
				//http
				ret = startvoice();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Pausing then resetting returns the player to idle so the next startVoice can set a new
	 * source.
	 */
	public void stopVoice(){
		if(voice != null && voice.isPlaying()){
			voice.pause();
			voice.reset();
			// The completion listener, which restores the music, won't run for a stopped voice.
			if(bgm != null && bgm.isPlaying()){
				bgm.setVolume(1.0f,1.0f);
			}
		}
	}
	
	/**
	 * Clearing resBgmCurt makes the next startBgm treat any track as new, so it reloads instead of
	 * only resuming.
	 */
	final Runnable delayBgmStop = new Runnable() {
		@Override
		public void run() {
			stopBgm();
			resBgmCurt = 0;
		}
	};
	
	/**
	 * Expects a data source already set; prepare() blocks until the streamed clip is ready.
	 */
	public boolean startvoice(){
		boolean ret = false;
		voice.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(bgm != null && bgm.isPlaying()){
					// Music is lowered only while the voice plays; both restore paths set it back
					// to 1.0.
					bgm.setVolume(0.3f,0.3f);
				}
				voice.start();
			}
		});
		voice.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reset returns the voice player to idle so isPlaying is false for the next
				// startVoice.
				voice.reset();
				if(bgm != null && bgm.isPlaying()){
					bgm.setVolume(1.0f,1.0f);
				}
			}
		});
		try {
			voice.prepare();
			ret = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * All listeners here are empty; onInfo returning false marks the info as not handled.
	 */
	public void setEventListener(MediaPlayer player){
		player.setOnCompletionListener(new OnCompletionListener() {
			/* 再生であるファイルの再生が完了した際に通知されます */
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			/* ストリーム再生中のバッファリンク状態の更新を通知します */
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});

		player.setOnInfoListener(new OnInfoListener() {
			/* 再生中の情報や警告の発生を通知します */
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			/* シーク動作が完了した際に通知されます */
			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
		player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
			/* ビデオのサイズが変更された際、またはビデオが最初に表示されるときに通知されます。 */
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
	}
}
