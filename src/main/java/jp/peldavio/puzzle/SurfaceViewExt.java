/*
 * Draws a 5-row by 6-column board of drops on a SurfaceView. The grid holds bitmap indices 0 to 5,
 * 99 for an empty cell and values above 99 for drops being cleared. Callers edit it through
 * setDrop, changeDrops and initDrops, then call onDraw or onDrawSlide to paint, since the surface
 * callbacks paint nothing. Each cell is dropWidth pixels square, so setSize must come first or
 * every cell is drawn zero-sized. A lock flag dims the board.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("Instantiatable")
class SurfaceViewExt extends SurfaceView implements SurfaceHolder.Callback {
	private final Resources mResources = getResources();
    private SurfaceHolder mSurfaceHolder;
    
    /**
     * Ten slots, but loadBitmap fills only indices 0 to 5.
     */
    private Bitmap[] mBitmaps = new Bitmap[10];
    /**
     * ドロップの幅
     */
    private int dropWidth = 0;
    /**
     * Sized from pzb_drop0 and used as the source for every drop bitmap.
     */
    private Rect src;
    /**
     * 行
     */
    private final int row = 5;
    /**
     * 列
     */
    private final int col = 6;
    /**
     * ドロップ情報が格納された２次元配列
     */
    private int[][] drops = new int[row][col];
    /**
     * ロック
     */
    private boolean lock = false;
    /**
     * 消去時にアニメーションをみせるスプライト画像がどこのcols_rowまで終わったかという情報を渡すためのもの
     */
    private int deleteIndex = 99;
    
    public SurfaceViewExt(Context context) {
        super(context);
        loadBitmap();
        initSurfaceView(context);
    }

	public SurfaceViewExt(Context context, AttributeSet attrs){  
    	super(context, attrs);  
    	loadBitmap();
        initSurfaceView(context);
    }  
  
    public SurfaceViewExt(Context context, AttributeSet attrs, int defStyle){  
    	super(context, attrs, defStyle);  
    	loadBitmap();
        initSurfaceView(context);
    }  
    
    public void setDeleteIndex(int _deleteIndex){
    	deleteIndex = _deleteIndex;
    }
    
    /**
     * Only the cell side is stored; with 120 the board is 6×120 = 720 pixels wide and 5×120 = 600
     * tall.
     */
    public void setSize(int _displayWidth,int _dropWidth){
    	dropWidth = _dropWidth;
    }
    
    public void setLock(boolean _lock){
    	lock = _lock;
    }
    
    /**
     * Rows are copied one by one so the caller cannot change the board through the returned array.
     */
    public int[][] getDrops(){
    	//ディープコピーが必要
    	int[][] copy = new int[drops.length][];
		for(int i=0; i<drops.length; i++) {
		    copy[i] = new int[drops[i].length];
		    System.arraycopy(drops[i], 0, copy[i], 0, drops[i].length);
		}
    	return copy;
    }
    
    /**
     * Fills each cell with a random drop; rows of matching drops may already form.
     */
    public void initDrops(){
    	for(int i=0; i < row; i++){
    		for(int j=0; j < col; j++){
    			int index = getRandomIndex(); 
    			drops[i][j] = index;
    		}
    	}
    }
    
    /**
     * Swaps two cells; the same cell twice leaves the board unchanged. Rows must be 0 to 4 and
     * columns 0 to 5.
     */
    public void changeDrops(int fromRow,int fromCol,int toRow,int toCol){
		int fromIndex = drops[fromRow][fromCol];
    	int toIndex = drops[toRow][toCol];
    	
    	drops[toRow][toCol] = fromIndex;
    	drops[fromRow][fromCol] = toIndex;
    }
    
    /**
     * The parameters hide the row and col fields; index 99 empties a cell.
     */
    public void setDrop(int row,int col,int index){
    	drops[row][col] = index;
    }
    
    public int getDrop(int row,int col){
    	return drops[row][col];
    }
    
    private void loadBitmap(){
        mBitmaps[0] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop0);
        mBitmaps[1] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop1);
        mBitmaps[2] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop2);
        mBitmaps[3] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop3);
        mBitmaps[4] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop4);
        mBitmaps[5] = BitmapFactory.decodeResource(mResources, R.drawable.pzb_drop5);
        int w = mBitmaps[0].getWidth();
        int h = mBitmaps[0].getHeight();
        
        src = new Rect(0,0,w,h);
    }
    /**
     * ランダムインデックス取得
     */
    public int getRandomIndex(){
    	int rnd;
    	// Math.random() is in [0,1), so truncating times 6 gives 0 to 5, e.g. 0.95 × 6 = 5.7
    	// becomes 5.
    	rnd = (int)(Math.random() * 6);
    	return rnd;
    }
    
    private void initSurfaceView(Context context) {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }
    
    public void onDraw(){
    	// lockCanvas returns null while the surface is not ready; nothing is drawn then.
    	Canvas canvas = mSurfaceHolder.lockCanvas();
    	if(canvas == null) return;
        // Calls the overridden draw below, which clears the surface before painting the board.
        draw(canvas);
        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }
    
    /**
     * Surface callbacks are empty; painting happens only when onDraw or onDrawSlide is called.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,  
            int height) {  
    }
  
    public void surfaceCreated(SurfaceHolder holder) {
    	
    }
  
    public void surfaceDestroyed(SurfaceHolder holder) {  
    	
    }
    
    /**
     * Paints the board plus a white vertical line at column boundary x: 0 is the left edge, 6 the
     * right.
     */
    public void onDrawSlide(int x){
    	Canvas canvas = mSurfaceHolder.lockCanvas();
    	if(canvas == null) return;
        
        draw(canvas);
        drawSlide(canvas,x);
        
        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }
    
    /**
     * 描画用の関数
     */
    @Override
    public void draw(Canvas canvas) {
    	//透明に塗りつぶす
    	canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
    	
    	for(int i=0; i < row; i++){
    		for(int j=0; j < col; j++){
    			int index = drops[i][j];
    			//99は空きマス、それより大きい値は消去中のドロップ
    			if(index != 99){
    				// A drop being deleted has no bitmap, whether or not deleteIndex has reached it
    				// (a retry after a game over in a combo resets deleteIndex to 99 under its cells).
    				if(index < 99){
	    				int x = j * dropWidth;
	    	    		int y = i * dropWidth;
	    	    		
	    	    		Rect dst = new Rect(x, y, x+dropWidth, y+dropWidth);
	    	    		canvas.drawBitmap(mBitmaps[index], src, dst, null);
    				}
    			}
    		}
    	}
    	// 0x3f000000 is black at alpha 63 of 255, about a quarter opacity over the whole board.
    	if(lock){
    		canvas.drawColor(0x3f000000);
    	}
    }
    
    public void drawSlide(Canvas canvas,int x){
    	Paint p = new Paint(); 
		p.setColor(Color.WHITE);
    	// The line runs the full board height, dropWidth × 5, matching the five rows.
    	canvas.drawLine(dropWidth*x,0,dropWidth*x,dropWidth*5, p);
    }

}
