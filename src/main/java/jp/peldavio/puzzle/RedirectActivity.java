/*
 * Serves as a pass-through launch screen: it asks for a full-screen, untitled window, starts
 * BaseActivity with the action "redirectBoot", and finishes at once, so it shows no content of its
 * own.
 */
package jp.peldavio.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class RedirectActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //フルスクリーンにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //タイトル非表示のテーマ
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent next = new Intent(getApplicationContext(),BaseActivity.class);
        next.setAction("redirectBoot");
        startActivity(next);
        // Finishing here keeps this screen off the back stack, so Back from BaseActivity does not
        // land on it.
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.runFinalization();
        System.gc();
    }
    
    
}
