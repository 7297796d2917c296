/*
 * Draws drop-shadow bitmaps beside or around page areas, in one of six modes chosen at
 * construction. The constructors take the shadow bitmaps and their source rectangles from
 * YPubManager.mShadowData by file name, so those entries must be loaded first; they also store the
 * coordinates that onDraw uses. Modes 0 to 3 stretch a shadow strip across the whole view by
 * scaling the canvas, mode 4 frames a rectangle with four stretched strips, and mode 5 draws top
 * and bottom strips into two given rectangles. The view size is held in static fields, so the most
 * recent construction sets it for every instance.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * 影描画ビュー
 *
 */
public class OmfsetShadow extends View {

	/*
	 * Mode
	 * 0:左から右にシャドーを出す
	 * 1:右から左にシャドーを出す
	 * 2:上下にシャドーを出す
	 * 3:左右にシャドーを出す
	 * 4:４辺全部だす。左は左に、右は右に、上は上に、下は下に。
	 * 5:指定矩形に上下のシャドーを出す
	 */
	private int mode;
	/**
	 * Static and shared by every instance; it is assigned only by the constructors that take a
	 * mode and a view size, either directly or through chaining.
	 */
	static private int viewHeight;
	private Paint paint = new Paint();
	
	static private int viewWidth;
	private float w_zahyou;
	private float w2_zahyou;
	private float h_zahyou;
	private float h2_zahyou;
	
	private RectF r1;
	private RectF r2;
	private RectF r3;
	private RectF r4;
	private RectF r5;
	private RectF r6;
	private RectF r7;
	private RectF r8;
	
	private Bitmap bitmap;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmap4;
	private Bitmap bitmap5;
	private Bitmap bitmap6;
	private Bitmap bitmap7;
	private Bitmap bitmap8;
	private Bitmap subbitmap;
	private Matrix matrix;

	private Rect src1;
	private Rect src2;
	private Rect src3;
	private Rect src4;
	private Rect src5;
	private Rect src6;
	private Rect src7;
	private Rect src8;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public OmfsetShadow(Context context) {
		super(context);
	}


	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param mode Mode
	 * @param w_zahyou ｘ座標
	 * @param viewWidth ビューWidth幅
	 * @param viewHeight　ビューHeight高さ
	 */
	public OmfsetShadow(Context context, int mode, float w_zahyou, int viewWidth, int viewHeight) {
		super(context);

		this.w_zahyou = w_zahyou;
		this.mode = mode;
		OmfsetShadow.viewWidth = viewWidth;
		OmfsetShadow.viewHeight = viewHeight;

		// bitmap and bitmap5 hold the right-edge shadow, bitmap2 and bitmap6 the left, bitmap3 and
		// bitmap7 the top, and bitmap4 and bitmap8 the bottom; onDraw uses only the first four.
		bitmap = YPubManager.mShadowData.get("shadowSingleRight.png").bmps;
		bitmap2 = YPubManager.mShadowData.get("shadowSingleLeft.png").bmps;
		bitmap3 = YPubManager.mShadowData.get("shadowSingleTop.png").bmps;
		bitmap4 = YPubManager.mShadowData.get("shadowSingleBottom.png").bmps;
		bitmap5 = YPubManager.mShadowData.get("shadowSingleRight.png").bmps;
		bitmap6 = YPubManager.mShadowData.get("shadowSingleLeft.png").bmps;
		bitmap7 = YPubManager.mShadowData.get("shadowSingleTop.png").bmps;
		bitmap8 = YPubManager.mShadowData.get("shadowSingleBottom.png").bmps;
		
		src8 = YPubManager.mShadowData.get("shadowSingleBottom.png").src;
		src7 = YPubManager.mShadowData.get("shadowSingleTop.png").src;
		src6 = YPubManager.mShadowData.get("shadowSingleLeft.png").src;
		src5 = YPubManager.mShadowData.get("shadowSingleRight.png").src;
		
		src4 = YPubManager.mShadowData.get("shadowSingleBottom.png").src;
		src3 = YPubManager.mShadowData.get("shadowSingleTop.png").src;
		src2 = YPubManager.mShadowData.get("shadowSingleLeft.png").src;
		src1 = YPubManager.mShadowData.get("shadowSingleRight.png").src;
	}


	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param r1 ビットマップrect
	 * @param r2 ビットマップrect
	 */
	public OmfsetShadow(Context context,RectF r1,RectF r2) {
		super(context);
		this.r1 = r1;
		this.r2 = r2;
		// Mode 5 needs only the top and bottom strips, which it draws into r1 and r2, so no view
		// size or coordinates are stored.
		mode = 5;
		bitmap3 = YPubManager.mShadowData.get("shadowSingleTop.png").bmps;
		bitmap4 = YPubManager.mShadowData.get("shadowSingleBottom.png").bmps;
		src3 = YPubManager.mShadowData.get("shadowSingleTop.png").src;
		src4 = YPubManager.mShadowData.get("shadowSingleBottom.png").src;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param mode Mode
	 * @param w_zahyou ｘ座標
	 * @param w2_zahyou ｘ座標
	 * @param viewWidth ビューWidth幅
	 * @param viewHeight　ビューHeight高さ
	 */
	public OmfsetShadow(Context context, int mode, float w_zahyou, float w2_zahyou,int viewWidth, int viewHeight) {
		// Chains to the five-argument constructor so the bitmaps and the view size are set before
		// the second coordinate.
		this(context, mode, w_zahyou, viewWidth, viewHeight);

		this.w2_zahyou = w2_zahyou;
	}


	/**
	 * コンストラクタ
	 * @param context context
	 * @param mode Mode
	 * @param w_zahyou ｘ座標
	 * @param w2_zahyou ｘ座標
	 * @param h_zahyou y座標
	 * @param h2_zahyou y座標
	 * @param viewWidth ViewWidth幅
	 * @param viewHeight ViewHeight高さ
	 */
	public OmfsetShadow(Context context,
			int mode,
			float w_zahyou,
			float w2_zahyou,
			float h_zahyou,
			float h2_zahyou,
			int viewWidth, int viewHeight
			) {
		this(context, mode, w_zahyou, w2_zahyou,viewWidth, viewHeight);


		this.h_zahyou = h_zahyou;
		this.h2_zahyou = h2_zahyou;
	}

	@Override
	public void onDraw(Canvas canvas) {

		Canvas cs = canvas;
		switch (mode) {

		case 0:
			double kakeritu;

			// 高さとウィンドウの差の割合から縦倍を求める.
            kakeritu = ((double)viewHeight / 
            		(double)(bitmap.getHeight()));
            
            // Stretches vertically so one strip spans the full view height: a 100 px tall bitmap
            // in a 1200 px view gives a factor of 12. Only y is scaled, so w_zahyou stays in view
            // pixels.
            cs.scale(1, (float)kakeritu);
			
            // The right-edge shadow starts at w_zahyou and extends to the right.
            cs.drawBitmap(bitmap,
					w_zahyou , 0,
					paint);
			break;
		case 1:
            // 高さとウィンドウの差の割合から縦倍を求める.
            kakeritu = ((double)viewHeight / 
            		(double)(bitmap2.getHeight()));
            
            cs.scale(1, (float)kakeritu);

            
			// Drawn at w_zahyou minus its own width so the left shadow ends exactly at w_zahyou.
			canvas.drawBitmap(bitmap2,
					(w_zahyou -bitmap2.getWidth()) , 0,
					paint);
			break;
		case 2:
			
            // 横幅とウィンドウの差の割合から横倍を求める.
            kakeritu = ((double)viewWidth / 
            		(double)(bitmap3.getWidth()));
            
            // Scales only x, so the strips span the view width; in this mode w_zahyou and
            // w2_zahyou act as y positions, and the bottom shadow hangs below y = w_zahyou.
            cs.scale((float)kakeritu, 1);

            //下側の影、上側の影
			cs.drawBitmap(bitmap4,
					0 , w_zahyou,
					paint);
			// Offset by its own height so the top shadow ends exactly at y = w2_zahyou.
			cs.drawBitmap(bitmap3,
					0 , w2_zahyou -bitmap3.getHeight(),
					paint);
			
			break;
			
		case 3:
			// 高さとウィンドウの差の割合から縦倍を求める.
            kakeritu = ((double)viewHeight / 
            		(double)(bitmap.getHeight()));
            
            // The factor comes from the right bitmap's height, but the same scale also stretches
            // the left bitmap drawn after it.
            cs.scale(1, (float)kakeritu);
			
            // The left shadow ends at w_zahyou and the right shadow starts at w2_zahyou, framing
            // the region between them.
            cs.drawBitmap(bitmap2,
					(w_zahyou -bitmap2.getWidth()) , 0,
					paint);
            cs.drawBitmap(bitmap,
					w2_zahyou , 0,
					paint);
			break;
			
			
			/*
			 * 4:４辺全部だす。左は左に、右は右に下は下に。
			 * bitmap3 は上、bitmap4 は下
			 * bitmap は右、bitmap2 は左
			 */
		case 4:
			// The framed area runs from x = 32 to 32 + viewWidth and from y = h2_zahyou down to
			// h_zahyou, and the top strip reaches past both side shadows to cover the corners.
			// With viewWidth 600, side widths of 10, a top height of 8 and h2_zahyou 100, the
			// rectangle is (22, 92, 642, 100).
			Rect rtop_shadowLeft2 = new Rect(
					(int)32 - bitmap2.getWidth(),//左
					(int)h2_zahyou - bitmap3.getHeight(),//上
					(int)32 + viewWidth +bitmap.getWidth(),//右
					(int)h2_zahyou);//下
			canvas.drawBitmap(bitmap3, src3, rtop_shadowLeft2, null);

			// The bottom strip starts at h_zahyou and spans the same widened width as the top
			// strip.
			Rect rbottom_shadowLeft2 = new Rect(
					(int)32 - bitmap2.getWidth(),//左
					(int)h_zahyou,//上
					(int)32 + viewWidth +bitmap.getWidth(),//右
					(int)h_zahyou +bitmap4.getHeight());//下
			canvas.drawBitmap(bitmap4, src4, rbottom_shadowLeft2, null);

			// The side strips stretch from the top of the top shadow to the bottom of the bottom
			// shadow, so they overlap the corners.
			Rect rleft_shadowLeft2 = new Rect(
					(int)32 - bitmap2.getWidth(),//左
					(int)h2_zahyou- bitmap3.getHeight(),//上
					(int)32 ,//右
					(int)h_zahyou+bitmap4.getHeight());//下
			canvas.drawBitmap(bitmap2, src2, rleft_shadowLeft2, null);

			Rect rright_shadowLeft2 = new Rect(
					(int)32 + viewWidth,//左
					(int)h2_zahyou- bitmap3.getHeight(),//上
					(int)32 + viewWidth +bitmap.getWidth(),//右
					(int)h_zahyou +bitmap4.getHeight());//下
			canvas.drawBitmap(bitmap, src1, rright_shadowLeft2, null);
			
			break;
			
		case 5:
			// Each source rectangle is scaled to fill its destination, so the strips take the size
			// of r1 and r2.
			canvas.drawBitmap(bitmap3, src3, r1, null);
			canvas.drawBitmap(bitmap4, src4, r2, null);
			
			break;
		default:
			break;
		}
		

	}
}
