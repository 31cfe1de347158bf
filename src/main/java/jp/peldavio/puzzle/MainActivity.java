/*
 * Runs a match-three drop puzzle battle. The player drags a drop across a 5×6 grid drawn by
 * mSurfaceView. On release, checkDelete marks runs of three or more, deleteDrops and addDrops show
 * each combo and refill the columns, and checkDelete runs again until no run remains. The combo
 * total then becomes damage to the enemy, and HP bars on both sides move in small steps through
 * many delayed posts to mHandler. A countdown driven by TimerHandler hurts the player each time it
 * reaches zero, and it is paused while the grid resolves, menus are open or the screen is hidden.
 * Each enemy comes from two chained image loads, a random background and then a character whose
 * number is the enemy level; destroying the enemy fades it out and starts the chain again.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("WrongCall") 
public class MainActivity extends AppActivity {

    /**
     * Set on the first window focus so the first draw and the sound loading run only once.
     */
    private boolean mBoot = false;
    private String imageDir;
    private LinearLayout linearLayoutEffect, linearLayoutLock;
    /**
     * Pixel sizes derived in onCreate from the screen width; fromRow, fromCol and fromIndex track
     * the cell under the finger and the drop being held.
     */
    private int displayWidth = 0, dropWidth = 0, mainHeight = 0, moveDropWidthHalf = 0,
                fromRow = 0,  fromCol = 0, fromIndex = 0;
    /**
     * Grid size; the touch clamps and the loops that start at row 4 rely on these being 5 and 6.
     */
    private final int row = 5, col = 6;
    /**
     * Working copy of the grid for one pass of checkDelete. Values below 99 are drop kinds, 99 is
     * the held cell, and 100 or more marks a cell as deleted by combo group (value − 100).
     */
    private int[][] delete = new int[row][col];
    /**
     * combo counts groups over the whole move, including cascades, and is reset only on
     * ACTION_DOWN. comboStart is the next group to show, comboHeart counts groups of drop kind 0,
     * and dropsCount counts the drops in new groups.
     */
    private int combo = 0, comboStart = 0, comboHeart = 0, dropsCount = 0;
    private TextView textViewCombo, textViewScore, textViewPlayerHp;
    private ImageView imageViewDrop, imageViewMainBg, imageViewMainChar;
    private static ProgressBar progressBarEnemyTime;
    RelativeLayout.LayoutParams paramsCombo, paramsDrop, paramsEffect;
    private AnimationSet  animationCombo, animationPlayerQuake, animationEnemyQuake,
                    animationGameOver;
    private AlphaAnimation alphaIn, alphaOut1, alphaOut2, alphaOut3, alphaFlash;
    private SurfaceViewExt mSurfaceView;
    private Handler mHandler = new Handler();
    /**
     * Enemy stats all equal enemyLv and player stats all equal playerLv. enemyDamage and
     * playerDamage hold the amount that the next HP animation will move.
     */
    private int enemyLoop = 1, enemyAtk = 0, enemyDef = 0, enemyAgi = 0, enemyLv = 0,
                enemyHp = 0, enemyHpMax = 0, enemyDamage = 0, playerAtk = 0, playerDef = 0,
                playerAgi = 0, playerLv = 100, playerHp = 0, playerHpMax = 0, playerDamage = 0;
    private ProgressBar progressBarEnemyHp, progressBarPlayerHp;
    /**
     * At one tick per 100 ms, 50 ticks give about five seconds between enemy attacks.
     */
    private static int timeCounter = 50, timeCounterMax = 50;
    /**
     * Direction of the next HP animation: true fills toward the maximum, false drains toward zero.
     */
    private boolean enemyHpPlus = false, playerHpPlus = false;
    // 画面が隠れている間 (onPause から onResume まで) はカウントダウンを進めず、戻ったときに始める
    private boolean paused = false, timerOnResume = false;
    /**
     * Enemy numbers not yet used in the current loop; getEnemyIndex draws from and refills it.
     */
    private ArrayList<Integer> enemyIndexes = new ArrayList<Integer>();

    @SuppressLint("NewApi")
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_main );
        RelativeLayout relativeLayoutMain = (RelativeLayout) findViewById( R.id.relativeLayoutMain );

        textViewCombo       = (TextView) findViewById( R.id.textViewCombo );
        textViewScore       = (TextView) findViewById( R.id.textViewScore );
        textViewPlayerHp    = (TextView) findViewById( R.id.textViewPlayerHp );

        imageViewDrop       = (ImageView) findViewById( R.id.imageViewDrop );
        imageViewMainBg     = (ImageView) findViewById( R.id.imageViewMainBg );
        imageViewMainChar   = (ImageView) findViewById( R.id.imageViewMainChar );

        linearLayoutLock    = (LinearLayout) findViewById( R.id.linearLayoutLock );
        linearLayoutEffect  = (LinearLayout) findViewById( R.id.linearLayoutEffect );

        progressBarEnemyHp   = (ProgressBar) findViewById( R.id.progressBarEnemyHp );
        progressBarPlayerHp  = (ProgressBar) findViewById( R.id.progressBarPlayerHp );
        progressBarEnemyTime = (ProgressBar) findViewById( R.id.progressBarEnemyTime );

        mSurfaceView = (SurfaceViewExt) findViewById( R.id.surfaceView );
        // The transparent format, with the surface placed above the window, lets the views behind
        // show through where no drop is drawn.
        mSurfaceView.getHolder().setFormat( android.graphics.PixelFormat.TRANSPARENT );
        mSurfaceView.setZOrderOnTop( true );

        // Base path for every image load; setEnemyImage and onPostExecute append file names to it.
        imageDir = "http://images.example/member/newflash/rpg3/images/";

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display  = wm.getDefaultDisplay();
        displayWidth     = display.getWidth();
        // For example, a 1080-pixel-wide screen gives dropWidth 180, mainHeight 900 (five rows),
        // moveDropWidth 270 and moveDropWidthHalf 135.
        dropWidth        = (int) ( displayWidth / 6.0f );
        mainHeight       = (int) ( dropWidth * 5.0f );
        int moveDropWidth = (int) (dropWidth * 1.5f );
        moveDropWidthHalf = (int) ( moveDropWidth / 2.0f );

        // Starts the first enemy's load chain and the player's HP fill animation.
        setEnemyIndexes();
        setEnemyImage();
        setPlayerParam();

        textViewScore.setText( "Score:0" );

        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mainHeight );
        relativeLayoutMain.setLayoutParams( paramsMain );

        // The surface must know its width and cell size before initDrops fills the grid.
        mSurfaceView.setSize( displayWidth, dropWidth );
        mSurfaceView.initDrops();

        paramsDrop = new RelativeLayout.LayoutParams( moveDropWidth, moveDropWidth );
        imageViewDrop.setLayoutParams( paramsDrop );
        // The floating drop is half transparent so the grid stays visible under the finger.
        imageViewDrop.setAlpha( 0.5f );

        paramsCombo  = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT );

        // コンボ文字アニメーション
        long duration1 = 400, duration2 = 2000, duration3 = 50, duration4 = 1000, duration5 = 100;

        // Combo text grows from 0.9 to 1.2 while it fades out over 400 ms; fill-after keeps it
        // hidden when the animation ends.
        ScaleAnimation animation1 = new ScaleAnimation(
                0.9f, 1.2f, 0.9f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
        AlphaAnimation animation2 = new AlphaAnimation( 1.0f, 0.0f );

        animation1.setDuration( duration1 );
        animation2.setDuration( duration1 );

        animationCombo = new AnimationSet( true );
        animationCombo.addAnimation( animation1 );
        animationCombo.addAnimation( animation2 );
        animationCombo.setFillAfter( true );

        // エネミーアニメーション
        alphaIn = new AlphaAnimation( 0.0f, 1.0f );
        // Fades the new enemy in over one second; it is started when the character bitmap arrives.
        alphaIn.setFillAfter( true );
        alphaIn.setDuration( duration4 );

        // Used for the enemy damage number.
        alphaOut1 = new AlphaAnimation( 1.0f, 0.0f );
        alphaOut1.setFillAfter( true );
        alphaOut1.setDuration( duration2 );

        // Used for the player damage number.
        alphaOut2 = new AlphaAnimation( 1.0f, 0.0f );
        alphaOut2.setFillAfter( true );
        alphaOut2.setDuration( duration2 );

        // Enemy fade-out on defeat. Its end listener asks for the next enemy, so the next load
        // starts only after the fade ends.
        alphaOut3 = new AlphaAnimation( 1.0f, 0.0f );
        alphaOut3.setFillAfter( true );
        alphaOut3.setDuration( duration4 );
        alphaOut3.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationEnd( Animation animation )       { setEnemyImage(); }
            public void onAnimationRepeat( Animation animation )    {}
            public void onAnimationStart( Animation animation )     {}
        });

        // The shake moves 20 px right, left, down and up, twice, with each step 50 ms long.
        TranslateAnimation animation3 = new TranslateAnimation( 0.0f, 20.0f, 0.0f, 0.0f ),
                            animation4 = new TranslateAnimation( 0.0f, -20.0f, 0.0f, 0.0f ),
                            animation5 = new TranslateAnimation( 0.0f, 0.0f, 0.0f, 20.0f ),
                            animation6 = new TranslateAnimation( 0.0f, 0.0f, 0.0f, -20.0f ),
                            animation7 = new TranslateAnimation( 0.0f, 20.0f, 0.0f, 0.0f ),
                            animation8 = new TranslateAnimation( 0.0f, -20.0f, 0.0f, 0.0f ),
                            animation9 = new TranslateAnimation( 0.0f, 0.0f, 0.0f, 20.0f ),
                            animation10 = new TranslateAnimation( 0.0f, 0.0f, 0.0f, -20.0f );

        animation3.setDuration( duration3 );
        animation4.setDuration( duration3 );
        animation5.setDuration( duration3 );
        animation6.setDuration( duration3 );
        animation7.setDuration( duration3 );
        animation8.setDuration( duration3 );
        animation9.setDuration( duration3 );
        animation10.setDuration( duration3 );

        // The staggered offsets chain the eight steps back to back into a 400 ms shake.
        animation4.setStartOffset( duration3 * 1 );
        animation5.setStartOffset( duration3 * 2 );
        animation6.setStartOffset( duration3 * 3 );
        animation7.setStartOffset( duration3 * 4 );
        animation8.setStartOffset( duration3 * 5 );
        animation9.setStartOffset( duration3 * 6 );
        animation10.setStartOffset( duration3 * 7 );

        animationPlayerQuake = new AnimationSet( true );
        animationPlayerQuake.addAnimation( animation3 );
        animationPlayerQuake.addAnimation( animation4 );
        animationPlayerQuake.addAnimation( animation5 );
        animationPlayerQuake.addAnimation( animation6 );
        animationPlayerQuake.addAnimation( animation7 );
        animationPlayerQuake.addAnimation( animation8 );
        animationPlayerQuake.addAnimation( animation9 );
        animationPlayerQuake.addAnimation( animation10 );


        // The same eight step instances also go into the enemy shake, so both sets share their
        // timing.
        animationEnemyQuake = new AnimationSet( true );
        animationEnemyQuake.addAnimation( animation3 );
        animationEnemyQuake.addAnimation( animation4 );
        animationEnemyQuake.addAnimation( animation5 );
        animationEnemyQuake.addAnimation( animation6 );
        animationEnemyQuake.addAnimation( animation7 );
        animationEnemyQuake.addAnimation( animation8 );
        animationEnemyQuake.addAnimation( animation9 );
        animationEnemyQuake.addAnimation( animation10 );

        // Starting at full opacity, the two reversed repeats run 1→0, 0→1 and 1→0, about 300 ms in
        // total. The listener shows the effect layer only while the flash runs.
        alphaFlash = new AlphaAnimation( 1.0f, 0.0f );
        alphaFlash.setRepeatMode( AlphaAnimation.REVERSE );
        alphaFlash.setRepeatCount( 2 );
        alphaFlash.setDuration( duration5 );
        alphaFlash.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationEnd( Animation animation )       { linearLayoutEffect.setVisibility( View.GONE ); }
            public void onAnimationRepeat( Animation animation )    {}
            public void onAnimationStart( Animation animation )     { linearLayoutEffect.setVisibility( View.VISIBLE); }
        });

        // The game-over text grows over the first two seconds, and scaleDown begins after a
        // two-second offset, so the whole set lasts four seconds.
        ScaleAnimation scaleUp = new ScaleAnimation(
                0.0f, 1.2f, 0.0f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f ),
                scaleDown = new ScaleAnimation(
                        1.2f, 1.0f, 1.2f, 1.0f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f );

        scaleUp.setFillAfter( true );
        scaleDown.setFillAfter( true );

        scaleUp.setDuration( duration2 );
        scaleDown.setDuration( duration2 );

        scaleDown.setStartOffset( duration2 );

        animationGameOver = new AnimationSet( true );
        animationGameOver.addAnimation( scaleUp );
        animationGameOver.addAnimation( scaleDown );
        // When the game-over animation ends, the text is hidden and the menu dialog is shown with
        // argument 2.
        animationGameOver.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationEnd( Animation animation )       {
                findViewById( R.id.textViewGameOver ).setVisibility( View.GONE );
                showDialogMenu( 2 );
            }
            public void onAnimationRepeat( Animation animation )    {}
            public void onAnimationStart( Animation animation )     {}
        });

        mSurfaceView.setOnTouchListener( new View.OnTouchListener() {
            @SuppressLint( "ClickableViewAccessibility" )
            @Override
            public boolean onTouch( View v, MotionEvent event ) {

                // Offsets the floating drop by half its size so it is centred on the finger.
                final int defMargin = moveDropWidthHalf;

                float fy = event.getY();
                // Integer division maps pixels to cells; with dropWidth 180, y = 455 gives row 2.
                // The float multiply does not change the result.
                int y = Math.round( fy ),
                    x = Math.round( event.getX() ),
                    row = (int) ( ( y / dropWidth ) * 1.0f ),
                    col = (int) ( ( x / dropWidth ) * 1.0f );

                // Clamping keeps drags past the grid edge on the border cells, so getDrop and
                // setDrop stay in range.
                if ( row < 0 ) {
                    row = 0;
                } else if ( row > 4 ) {
                    row = 4;
                }

                if ( col < 0 ) {
                    col = 0;
                } else if ( col > 5) {
                    col = 5;
                }

                switch ( event.getAction() ) {

                    case MotionEvent.ACTION_DOWN: {

                        // A new move starts counting combos, hearts and drops from zero.
                        combo        = 0;
                        comboStart   = 0;
                        comboHeart   = 0;
                        dropsCount   = 0;
                        fromRow      = row;
                        fromCol      = col;
                        fromIndex    = mSurfaceView.getDrop( row, col );

                        // The held cell is marked 99 while its drop follows the finger as
                        // imageViewDrop.
                        mSurfaceView.setDrop( row, col, 99);
                        mSurfaceView.onDraw();

                        // Shows the floating drop centred on the touch point with the held drop's
                        // image.
                        setDropParams( x - defMargin, y - defMargin);
                        setDropImage( fromIndex );

                        break;
                    }

                    case MotionEvent.ACTION_UP: {

                        // The countdown stops and the grid is locked while the result resolves;
                        // checkDelete restarts the timer once nothing more matches.
                        stopTimer();

                        linearLayoutLock.setVisibility( View.VISIBLE );
                        mSurfaceView.setLock( true );

                        // Drops the held kind into the cell where the finger was lifted.
                        mSurfaceView.setDrop( row, col, fromIndex );
                        mSurfaceView.onDraw();

                        imageViewDrop.setVisibility( View.GONE );

                        checkDelete();

                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // A swap happens only when the finger enters a new cell, so small moves
                        // inside one cell only move the floating image.
                        if ( fromRow != row || fromCol != col ) {

                            startSe( R.raw.pzb_move1, 1.0f );

                            // Swaps the previous cell with the new one, so the held cell travels
                            // with the finger.
                            mSurfaceView.changeDrops( fromRow, fromCol, row, col );
                            mSurfaceView.onDraw();

                            fromRow = row;
                            fromCol = col;
                        }

                        setDropParams( x - defMargin, y - defMargin);

                        break;
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );

        // onWindowFocusChanged runs on every focus change; this guard limits the body to the first
        // one.
        if ( ! mBoot ) {

            mBoot = true;

            mSurfaceView.onDraw();

            loadSe( R.raw.pzb_move1 );
            loadSe( R.raw.pzb_combo1 );
        }
    }

    /**
     * The timer is held while the dialog is shown and restarted when it closes.
     */
    @Override
    public void onClickShowDialogClose() {
        stopTimer();
    }

    @Override
    public void onClickCloseDialogClose() {
        startTimer();
    }

    /**
     * Fills the pool with enemy numbers 1 to 132, each once.
     */
    public void setEnemyIndexes() {
        enemyIndexes = new ArrayList<Integer>();
        for ( int i = 1; i < 133; i++ ) {
            enemyIndexes.add( i );
        }
    }

    /**
     * Draws a random number from the pool and removes it, so no enemy repeats within a loop. When
     * only one number is left, it is returned, the pool is refilled with all 132, and enemyLoop
     * goes up, which raises getPlayerDamage.
     */
    public int getEnemyIndex() {

        int size   = enemyIndexes.size(),
            index  = (int) ( Math.random() * size ),
            enemyIndex = enemyIndexes.get( index );
        if ( size == 1 ) {
            setEnemyIndexes();
            enemyLoop++;
        } else {
            enemyIndexes.remove( index );
        }

        return enemyIndex;
    }

    /**
     * Chooses one of three background groups with equal chance, then a file numbered from 1 to the
     * group's count, for example 1..26 for the first group. The background is loaded as type "Bg",
     * which then loads the enemy.
     */
    public void setEnemyImage() {

        String dir     = "",
               ntitle  = "";
        int imageCount = 0;
        int num = (int) ( Math.random() * 3 );
        switch ( num ) {
            case 0:
                dir = "sougen";
                imageCount = 26;
                break;
            case 1:
                dir = "mori";
                imageCount = 8;
                break;
            case 2:
                dir = "kouya";
                imageCount = 8;
                break;
        }

        num = (int) ( Math.random() * imageCount ) + 1;

        ntitle = dir + num + ".png";

        loadImage( imageDir + ntitle, "Bg" );
    }

    /**
     * Each call starts a new task, because an AsyncTask instance can be executed only once.
     */
    public void loadImage( String url, String type ) {
        loadImageAsync lia = new loadImageAsync();
        lia.execute( url, type );
    }

    /**
     * Stats follow the level: enemyHpMax = 3 × lv × 40, so level 5 gives 600. The bar then fills
     * from zero.
     */
    public void setEnemyParam() {
        enemyAtk = enemyLv;
        enemyDef = enemyLv;
        enemyAgi = enemyLv;

        enemyHpMax = ( enemyAtk + enemyDef + enemyAgi ) * 40;

        TextView textViewEnemyLv = (TextView) findViewById( R.id.textViewEnemyLv );
        textViewEnemyLv.setText( "Lv : " + enemyLv );
        progressBarEnemyHp.setMax( enemyHpMax );

        // Filling from zero reuses the damage animation: enemyDamage is set to the full amount and
        // the direction to plus.
        enemyHp = 0;
        enemyHpPlus = true;
        enemyDamage = enemyHpMax;
        // The countdown starts full, also after a game over left it at -1, so the timer that
        // starts when the bar fills keeps running even before the picture arrives.
        timeCounter = timeCounterMax;

        changeEnemyHp();
    }

    /**
     * With playerLv 100, playerHpMax = 3 × 100 × 10 = 3000, which fills in 750 steps of 4.
     */
    public void setPlayerParam() {
        playerAtk = playerLv;
        playerDef = playerLv;
        playerAgi = playerLv;
        playerHpMax = ( playerAtk + playerDef + playerAgi ) * 10;

        textViewPlayerHp.setText( playerHp + " / " + playerHpMax );
        progressBarPlayerHp.setMax( playerHpMax );

        playerHp = 0;
        playerHpPlus = true;
        playerDamage = playerHpMax;

        changePlayerHp();
    }

    /**
     * Shows one combo group per run: marks its cells on the surface, plays the combo sound, places
     * and animates the combo text, and shows the damage dealt so far. deleteDrops posts it once
     * per new group, 500 ms apart.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Stops showing combos once the player has lost.
            if ( playerHp <= 0 ) {
                return;
            }

            TextView textViewEnemyDamage;

            int imageDropCount = 0, topMargin = 0, leftMargin = 0;
            // Scans from the bottom row up. The second matching cell found sets where the combo
            // text appears, a third of a cell below that cell's top.
            for ( int i = 4; i > -1; i-- ) {
                for ( int j = 0; j < col; j++ ) {
                    int index = delete[i][j];
                    if ( index == comboStart + 100 ) {
                        mSurfaceView.setDrop( i, j, index );
                        imageDropCount++;

                        if ( imageDropCount == 2 ) {
                            topMargin = ( i * dropWidth ) + (int) ( dropWidth / 3f );
                            leftMargin = j * dropWidth;
                        }
                    }
                }
            }

            // After this increment, comboStart also serves as the number of combos shown so far in
            // the text and the damage.
            comboStart++;

            // The sound pitch rises with each combo: the first plays at 0.761, the second at
            // 0.852.
            float rate = (float) ( 0.67 + comboStart * 0.091 );
            startSe( R.raw.pzb_combo1, 1.0f, rate );

            paramsCombo.topMargin  = topMargin;
            paramsCombo.leftMargin = leftMargin;

            textViewCombo.setLayoutParams( paramsCombo );
            textViewCombo.setText( comboStart + "コンボ！" );
            textViewCombo.startAnimation( animationCombo );

            // comboStart + 99 now equals the mark of the group just shown (its old value + 100).
            mSurfaceView.setDeleteIndex( comboStart + 99 );
            mSurfaceView.onDraw();

            // Damage for the combos so far, using the dropsCount of the whole move.
            int comboDamage = getEnemyDamage( comboStart );

            textViewEnemyDamage = (TextView) findViewById( R.id.textViewEnemyDamage );
            textViewEnemyDamage.setText( "" + comboDamage );
            textViewEnemyDamage.startAnimation( animationCombo );
        }
    };

    /**
     * runnable2 to runnable6 let the handler call the steps below after a delay; runnable3 refills
     * the grid and runnable2 checks it again.
     */
    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            checkDelete();
        }
    };

    private Runnable runnable3 = new Runnable() {
        @Override
        public void run() {
            addDrops();
        }
    };

    private Runnable runnable4 = new Runnable() {
        @Override
        public void run() {
            changePlayerHp2();
        }
    };

    private Runnable runnable5 = new Runnable() {
        @Override
        public void run() {
            changeEnemyHp2();
        }
    };

    private Runnable runnable6 = new Runnable() {
        @Override
        public void run() {
            changeScore2();
        }
    };

    /**
     * Adds num to the score in steps of two, 3 ms apart; an odd remainder is added at once. For
     * example, 7 adds 1 now and then 2 three times.
     */
    public void changeScore( int num ) {

        int loopMax;
        if ( ( num % 2 ) != 0 ) {
            num--;
            score++;
        }
        loopMax = (int) Math.floor( num / 2 );
        int k = 0;
        for ( int i = 0; i < loopMax; i++ ) {
            mHandler.postDelayed( runnable6,  k * 3 );
            k++;
        }
    }

    public void changeScore2() {
        score += 2;
        textViewScore.setText( "Score:" + score );
    }

    /**
     * Queues one step of 10 HP for each whole ten of enemyDamage. The integer division runs before
     * Math.ceil, so 445 damage queues 44 steps, which is 440 HP.
     */
    public void changeEnemyHp() {

        int damage = (int) Math.ceil( enemyDamage / 10 );
        int k = 0;
        for ( int i = 0; i < damage; i++ ) {
            mHandler.postDelayed( runnable5,  k * 3 );
            k++;
        }
    }

    /**
     * One step of the enemy HP animation. Steps that arrive after the bar is empty or full do
     * nothing.
     */
    public void changeEnemyHp2() {
        if ( ! enemyHpPlus ) {
            if ( enemyHp <= 0 ) {
                return;
            }
            enemyHp -= 10;
        } else {
            if ( enemyHp == enemyHpMax ) {
                return;
            }
            enemyHp += 10;
            if ( enemyHp > enemyHpMax ) {
                enemyHp = enemyHpMax;
            }
            // The countdown starts only when a new enemy's HP bar is full.
            if ( enemyHp == enemyHpMax ) {
                startTimer();
            }
        }

        progressBarEnemyHp.setProgress( enemyHp );

        // Only the draining step that reaches zero calls enemyDestroy, because later steps return
        // early.
        if ( enemyHp <= 0 ) {
            enemyDestroy();
        }
    }

    /**
     * Queues one step of 4 HP for each whole four of playerDamage, 3 ms apart.
     */
    public void changePlayerHp() {
        int damage = playerDamage / 4;
        int k = 0;
        for ( int i = 0; i < damage; i++ ) {
            mHandler.postDelayed( runnable4,  k * 3 );
            k++;
        }
    }

    /**
     * Steps after the bar is empty or full do nothing, so game over is triggered once.
     */
    public void changePlayerHp2() {
        if ( ! playerHpPlus ) {
            if ( playerHp <= 0 ) {
                return;
            }
            playerHp -= 4;
        } else {
            if ( playerHp == playerHpMax ) {
                return;
            }
            playerHp += 4;
            if ( playerHp  > playerHpMax ) {
                playerHp = playerHpMax;
            }
        }

        textViewPlayerHp.setText( playerHp + " / " + playerHpMax );
        progressBarPlayerHp.setProgress( playerHp );

        // Only the step that reaches zero calls showGameOver.
        if ( playerHp <= 0 ) {
            showGameOver();
        }
    }

    /**
     * Awards the enemy's level as score. It then cancels any fade-in still running and fades the
     * enemy out; the end of that fade loads the next enemy.
     */
    public void enemyDestroy() {

        stopTimer();
        startSe( R.raw.pzb_enemy_destroy, 1.0f );

        changeScore( enemyLv );

        alphaIn.cancel();
        imageViewMainChar.startAnimation( alphaOut3 );

    }

    /**
     * Setting the counter to −1 means no pending or later timer message will continue the
     * countdown or attack.
     */
    public void showGameOver()  {

        timeCounter = -1;
        stopTimer();
        stopBgm();

        startSe( R.raw.jingle14, 1.0f );

        linearLayoutLock.setVisibility( View.VISIBLE );
        mSurfaceView.setLock( true );

        TextView textViewGameOver = (TextView) findViewById( R.id.textViewGameOver );
        textViewGameOver.setVisibility( View.VISIBLE );
        textViewGameOver.startAnimation( animationGameOver );

        // Passes the final score to setScore.
        setScore( score );
    }

    /**
     * Plays the sound, shows the total damage as a fading number, shakes the enemy and flashes a
     * pale blue overlay.
     */
    public void showEnemyDamage() {
        startSe( R.raw.pzb_enemy_damage, 1.0f );

        TextView textViewEnemyDamage = (TextView) findViewById( R.id.textViewEnemyDamage );
        textViewEnemyDamage.setText( "" + enemyDamage );
        textViewEnemyDamage.startAnimation( alphaOut1 );

        imageViewMainChar.startAnimation( animationEnemyQuake );
        linearLayoutEffect.setBackgroundColor( 0x99ccccff );
        linearLayoutEffect.startAnimation( alphaFlash );
    }

    /**
     * Shows the damage taken, shakes the player's HP bar and flashes a red overlay.
     */
    public void showPlayerDamage() {

        startSe( R.raw.pzb_player_damage, 1.0f );

        TextView textViewPlayerDamage = (TextView) findViewById( R.id.textViewPlayerDamage );
        textViewPlayerDamage.setText( "-" + playerDamage );
        textViewPlayerDamage.startAnimation( alphaOut2 );

        progressBarPlayerHp.startAnimation( animationPlayerQuake );
        linearLayoutEffect.setBackgroundColor( 0x99ff3333 );
        linearLayoutEffect.startAnimation( alphaFlash );
    }

    /**
     * Resets score and enemy loop, refills the player's HP by the full maximum in steps, loads a
     * new enemy, and unlocks the grid. The new enemy's setEnemyParam resets the countdown.
     */
    @Override
    public void onClickRetry() {

        startBgm( R.raw.pzb_bgm, 0.6f );

        score      = 0;
        enemyLoop  = 1;
        textViewScore.setText( "Score:0" );

        playerHpPlus = true;
        playerDamage = playerHpMax;
        changePlayerHp();

        setEnemyImage();

        mSurfaceView.setLock( false );
        mSurfaceView.setDeleteIndex( 99 );
        mSurfaceView.onDraw();

        linearLayoutLock.setVisibility( View.GONE );
        textViewCombo.setVisibility( View.GONE );
    }

    /**
     * Only kinds 0 to 5 set an image; any other index passes 0 to setImageResource.
     */
    public void setDropImage( int imageIndex  ) {

        int image = 0;
        switch ( imageIndex ) {
            case 0 :
                image = R.drawable.pzb_drop0;
                break;
            case 1 :
                image = R.drawable.pzb_drop1;
                break;
            case 2 :
                image = R.drawable.pzb_drop2;
                break;
            case 3 :
                image = R.drawable.pzb_drop3;
                break;
            case 4 :
                image = R.drawable.pzb_drop4;
                break;
            case 5 :
                image = R.drawable.pzb_drop5;
                break;
        }
        imageViewDrop.setImageResource( image );
    }

    /**
     * Any number other than 1 to 5 falls back to the drop0 image.
     */
    public int getImageResource( int num ) {

        int image = R.drawable.pzb_drop0;
        switch ( num ) {
            case 1 :
                image = R.drawable.pzb_drop1;
                break;
            case 2 :
                image = R.drawable.pzb_drop2;
                break;
            case 3 :
                image = R.drawable.pzb_drop3;
                break;
            case 4 :
                image = R.drawable.pzb_drop4;
                break;
            case 5 :
                image = R.drawable.pzb_drop5;
                break;
        }
        return image;
    }

    /**
     * Moves the floating drop by its margins in the surrounding layout and shows it.
     */
    public void setDropParams( int x, int y ) {

        paramsDrop.leftMargin = x;
        paramsDrop.topMargin  = y;
        imageViewDrop.setLayoutParams( paramsDrop );
        imageViewDrop.setVisibility( View.VISIBLE );
    }

    /**
     * Stops the countdown and passes the current score to setScore before the menu opens; closing
     * the menu starts the timer again.
     */
    public void onClickShowMenu( View v ) {
        stopTimer();
        setScore( score );
        showDialogMenu( 1 );
    }

    @Override
    public void onClickCloseDialogMenu() {
        startTimer();
    }

    /**
     * Records whether a countdown message was pending and removes it, so the countdown does not
     * run while hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopBgm();

        timerOnResume = timerHandler.hasMessages( 0 );
        timerHandler.removeMessages( 0 );
        paused = true;
    }

    /**
     * Resumes the countdown only if it was running at pause time or startTimer was called while
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startBgm( R.raw.pzb_bgm, 0.6f );

        paused = false;
        if ( timerOnResume ) {
            startTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The static bar would keep this finished screen alive. A newer battle may already have
        // put its own bar there, and that one stays.
        if ( progressBarEnemyTime == findViewById( R.id.progressBarEnemyTime ) ) {
            progressBarEnemyTime = null;
        }
    }

    /**
     * Finds runs of three or more equal drops, scanning each cell from the bottom row up. It
     * counts a horizontal run to the right and a vertical run upward. Returns true when any run
     * was marked, which hands control to deleteDrops. Otherwise it finishes the move: it unlocks
     * the grid and applies the combo damage and healing.
     */
    public boolean checkDelete() {

        // Cell kinds are read from mSurfaceView, while the marks (100 or more) go into delete.
        delete = mSurfaceView.getDrops();

        boolean deleted = false, deletedCombo;
        int deletedState, localCombo = 0;

        for ( int i = row - 1; i > -1; i-- ) {

            for ( int j = 0; j < col; j++ ) {

                ArrayList<Integer> deleteArrayX = new ArrayList<Integer>();
                ArrayList<Integer> deleteArrayY = new ArrayList<Integer>();

                int index = mSurfaceView.getDrop( i, j );
                deleteArrayX.add( index );
                deleteArrayY.add( index );

                // Counts equal drops to the right of (i, j), stopping at the first different kind.
                for ( int k = j + 1; k < col; k++ ) {
                    int index2 = mSurfaceView.getDrop( i, k );
                    if ( index != index2 ) {
                        break;
                    }
                    deleteArrayX.add( index );
                }

                // Counts equal drops upward from (i, j), toward row 0.
                for ( int k = i - 1; k > -1; k-- ) {
                    int index2 = mSurfaceView.getDrop( k, j );
                    if ( index != index2 ) {
                        break;
                    }
                    deleteArrayY.add( index );
                }

                int x = deleteArrayX.size(),
                        y = deleteArrayY.size();

                // Later cells inside a long run are found again as shorter runs. For example, four
                // in a row at columns 0–3 is marked at j = 0 and seen again at j = 1. Cells that
                // already carry a mark join that group instead of adding a combo.
                if ( x >= 3 ) {
                    deletedCombo = false;
                    deletedState = 0;

                    for ( int k = 0; k < x; k++ ) {

                        int state = delete[i][ j + k ];

                        // A marked cell found partway along the run gives its group to the cells
                        // before it, so the run joins an existing group.
                        if ( state >= 100 ) {
                            deletedCombo = true;
                            deletedState = state;
                            if ( k != 0 ) {
                                for ( int l = 0; l < k; l++ ) {
                                    delete[i][ j + l ] = deletedState;
                                }
                            }
                        } else {
                            delete[i][ j + k ] = deletedCombo ? deletedState : combo + 100;
                        }
                    }

                    // Only a run with no marked cell counts as a new combo. localCombo counts just
                    // this pass, for deleteDrops.
                    if ( ! deletedCombo ) {
                        combo++;
                        localCombo++;
                        dropsCount += x;
                        // Runs of drop kind 0 count toward healing.
                        if ( deleteArrayX.get( 0 ) == 0 ) {
                            comboHeart++;
                        }
                    }

                    deleted = true;
                }

                // The vertical run uses the same merge rule, but here only cells after the first
                // marked one take its group.
                if ( y >= 3 ) {

                    deletedCombo = false;
                    deletedState = 0;

                    for ( int k = 0; k < y; k++ ) {

                        int state = delete[i - k][j];

                        if ( state >= 100 ) {
                            deletedCombo = true;
                            deletedState = state;
                        } else {
                            delete[i - k][j] = deletedCombo ? deletedState : combo + 100;
                        }
                    }

                    if ( ! deletedCombo ) {
                        combo++;
                        localCombo++;
                        dropsCount += y;
                        if ( deleteArrayY.get( 0 ) == 0 ) {
                            comboHeart++;
                        }
                    }

                    deleted = true;
                }
            }
        }

        // After game over, no more matches are handled and the grid stays locked.
        if ( playerHp <= 0 ) {

            deleted = false;

        } else if ( deleted ) {

            // Shows this pass's new groups; the refill then calls checkDelete again, so cascades
            // add to combo.
            deleteDrops( localCombo );

        } else {

            mSurfaceView.setLock( false );
            mSurfaceView.setDeleteIndex( 99 );
            mSurfaceView.onDraw();

            linearLayoutLock.setVisibility( View.GONE );
            textViewCombo.setVisibility( View.GONE );

            // A move with no match only restarts the countdown.
            if ( combo == 0 ) {

                startTimer();

            } else {

                enemyDamage  = getEnemyDamage( combo );
                enemyHpPlus  = false;

                changeEnemyHp();
                showEnemyDamage();

                if ( comboHeart >= 1 ) {

                    // heal
                    playerHpPlus = true;
                    // Each heart group heals a tenth of max HP; with 3000 max and two groups, that
                    // is 600.
                    playerDamage = (int) ( playerHpMax / 10 * comboHeart );
                    changePlayerHp();
                }

                startTimer();
            }
        }

        return deleted;
    }

    /**
     * Damage = playerAtk × combo² × (1 + 0.1 × (drops − 3 × combo)). For example, atk 100, two
     * combos and seven drops give 100 × 4 × 1.1 = 440.
     */
    public int getEnemyDamage( int _combo ) {

        double x = playerAtk * 1.0,
                y = _combo * _combo * 1.0,
                z = 1.0 + ( ( dropsCount - _combo * 3 ) * 0.1 );
        return (int) ( x * y * z );
    }

    /**
     * With enemyAtk 50 in the first loop, the attack is 50 × 9 = 450.
     */
    public int getPlayerDamage() {
        return enemyAtk * ( enemyLoop + 8 );
    }

    /**
     * The new groups of this pass are numbered combo − localCombo up to combo − 1. Each one is
     * shown 500 ms apart by runnable, and the refill is posted after the last one.
     */
    public void deleteDrops( int localCombo ) {

        textViewCombo.setVisibility( View.VISIBLE );

        comboStart = combo - localCombo;

        int k = 0;
        for ( int i = comboStart; i < combo; i++ ) {
            mHandler.postDelayed( runnable,  k * 500 );
            k++;
        }

        mHandler.postDelayed( runnable3,  k * 500 );
    }

    /**
     * Moves each column down over every cell marked 99 or higher, with a new random drop entering
     * at row 0. It redraws after every move, then checks the grid again after 300 ms.
     */
    public void addDrops() {

        if ( playerHp <= 0 ) {

            return;
        }

        for ( int j = 0; j < col; j++ ) {

            for ( int i = 4; i > -1; i-- ) {

                // Cells above 98 are the held marker (99) or deleted groups (100 and up).
                if ( delete[i][j] > 98 ) {
                    for ( int k = i; k > -1; k-- ) {

                        // Shifts the column down by one from row i to the top; row 0 gets a new
                        // random drop.
                        delete[k][j] = k == 0 ? mSurfaceView.getRandomIndex() : delete[k-1][j];

                        // Sleeping 10 ms per moved cell blocks the main thread for the whole
                        // refill.
                        try {
                            Thread.sleep(10);
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                        }

                        mSurfaceView.setDrop( k, j, delete[k][j] );
                        mSurfaceView.onDraw();
                    }
                    // If the cell that moved into row i is also cleared, i++ cancels the loop's
                    // i-- so the same row is shifted again. Two cleared cells in rows 4 and 3
                    // therefore shift the column twice.
                    if ( delete[i][j] >= 99 ) {
                        i++;
                    }
                }

            }
        }

        // Checks again after the refill, so new matches form cascades.
        mHandler.postDelayed( runnable2, 300 );
    }

    /**
     * Loads a bitmap off the main thread. On success, a "Bg" result triggers the enemy load and
     * the HP setup, and any other type shows the enemy. A null bitmap ends the chain with no
     * change.
     */
    class loadImageAsync extends AsyncTask< String, Void, Bitmap > {

        private String imageViewType = "Bg";

        @Override
        protected Bitmap doInBackground( String... params ) {

            Bitmap bitmap = Util.getImageBitmap( params[0] );
            // Each task keeps its own type, so overlapping loads don't see another task's type.
            imageViewType = params[1];
            return bitmap;
        }

        @Override
        protected void onPostExecute( Bitmap bitmap ) {

            if ( bitmap != null ) {
                // Picks the next enemy number, which is also its level, then loads its picture and
                // starts the HP fill at the same time.
                if ( imageViewType.equals( "Bg" ) ) {
                    imageViewMainBg.setImageBitmap( bitmap );
                    enemyLv = getEnemyIndex();
                    loadImage( imageDir + enemyLv + ".png", "Char" );
                    setEnemyParam();
                } else {
                    // Stops any fade-out still running so the new enemy fades in from the start.
                    alphaOut3.cancel();

                    imageViewMainChar.setImageBitmap( bitmap );
                    imageViewMainChar.startAnimation( alphaIn );

                    // Each new enemy starts with a full countdown.
                    timeCounter = timeCounterMax;
                    progressBarEnemyTime.setProgress( timeCounter );
                }
            }
        }
    }

    /**
     * While paused, the start is only remembered for onResume. Otherwise any pending tick is
     * removed before one is sent, so only one tick chain runs and the countdown does not speed up.
     */
    public void startTimer() {
        if ( paused ) {
            timerOnResume = true;
            return;
        }
        timerHandler.removeMessages( 0 );
        timerHandler.sendEmptyMessage( 0 );
    }

    /**
     * Also clears the request remembered during a pause, so a stop while paused keeps the timer
     * off after resume.
     */
    public void stopTimer() {
        timerOnResume = false;
        timerHandler.removeMessages( 0 );
    }

    /**
     * Created with the activity; a message with what 0 is one countdown tick.
     */
    TimerHandler timerHandler = new TimerHandler( this );
    /**
     * Static with a weak reference so queued delayed messages do not keep the activity alive.
     * timeCounter and progressBarEnemyTime are static for the same reason, and they are shared by
     * every instance; onDestroy clears the bar.
     */
    private static class TimerHandler extends Handler {

        /**
         * The weak reference lets the activity be collected while ticks are still queued; a
         * cleared reference skips the attack.
         */
        private WeakReference<MainActivity> reference;

        private TimerHandler( MainActivity mainActivity ) {
            this.reference = new WeakReference<MainActivity>( mainActivity );
        }

        @Override
        public void handleMessage( Message msg ) {

            // The tick after the counter reaches zero makes the enemy attack and refills the
            // counter, so the countdown repeats.
            if ( timeCounter == 0 ) {

                if ( reference != null ) {
                    MainActivity mainActivity = reference.get();
                    if ( mainActivity != null ) {
                        mainActivity.playerHpPlus = false;
                        mainActivity.playerDamage = mainActivity.getPlayerDamage();
                        mainActivity.changePlayerHp();
                        mainActivity.showPlayerDamage();
                    }
                }
                timeCounter = timeCounterMax;
            }

            // Each tick lowers the counter, updates the bar and sends the next tick 100 ms later.
            // A counter of −1 or a cleared bar ends the chain.
            if ( progressBarEnemyTime != null && timeCounter > 0 ) {
                Message massage = new Message();
                timeCounter--;
                progressBarEnemyTime.setProgress( timeCounter );
                sendMessageDelayed( massage, 100 );
            }
        }
    }
}
