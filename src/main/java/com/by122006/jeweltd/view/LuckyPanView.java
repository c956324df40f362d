/*
 * Draws a prize wheel on a SurfaceView from a background thread. surfaceCreated sets up the paints
 * and arc bounds and starts a loop that redraws about every 50 ms until surfaceDestroyed clears
 * isRunning. setData supplies the per-slice bitmaps, names and alternating colours. spinTo picks a
 * random starting speed and switches to the red arrow, and startScroll resets the angle and turns
 * on deceleration of one degree per frame. When a decelerating spin reaches zero speed the
 * callback's reset() runs, while execute() runs as spinTo begins.
 */
package com.by122006.jeweltd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.by122006.jeweltd.Callback;
import com.by122006.jeweltd.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 转盘抽奖View
 */
public class LuckyPanView extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {
	private SurfaceHolder mHolder;
	private Canvas mCanvas;
	/**
	 * Loop flag for the drawing thread; set true in surfaceCreated and false in surfaceDestroyed.
	 */
	private boolean isRunning;
	private Callback luckyCallback;

    /**
	 * 绘制的线程
	 */
	private Thread mThread;

	/**
	 * 盘块的颜色
	 */
	private int[] colors = { 0xffFFC300, 0xffF17E01, 0xffFFC300, 0xffF17E01, 0xffFFC300, 0xffF17E01 };

	/**
	 * 图片
	 */
	private Bitmap[] mImgs;

	/**
	 * 文字
	 */
	private String[] mStrs;

	/**
	 * 抽奖项的个数
	 */
	private int mItemCount = 6;
	/**
	 * 圆弧的绘制范围
	 */
	private RectF mRange = new RectF();
	/**
	 * 整个盘块的直径
	 */
	private int diameter;
	/**
	 * Left padding, used as the offset of the wheel and the arrow from the view's edge.
	 */
	private int padding;
	/**
	 * 绘制盘块的画笔
	 */
	private Paint mArcPaint;
	/**
	 * 绘制文字的画笔
	 */
	private Paint mTextPaint;
	/**
	 * 滚动的速度
	 */
	private float speed;
	/**
	 * 是否处于减速滚动中
	 */
	private boolean scrolling;
	/**
	 * Half the square side including padding, used as the centre coordinate when placing slice
	 * images.
	 */
	private int radius;
	/**
	 * 滚动起始角度
	 */
	private float startAngle = 0;
	/**
	 * 背景图
	 */
	private Bitmap mBgBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.lucky_bg2);
	/**
	 * 20sp converted to pixels with the current display density.
	 */
	private float mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
			getResources().getDisplayMetrics());
	/**
	 * 盘块颜色交替使用的数组
	 */
	private int[] colorArr = { 0xffFFC300, 0xffF17E01 };
	/**
	 * 中心箭头
	 */
	Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.lucky_arrow_green);

	/**
	 * Registering as the holder callback ties the drawing thread to the surface lifecycle; the
	 * translucent format lets areas outside the drawn wheel stay transparent.
	 */
	public LuckyPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setKeepScreenOn(true);
	}

    // 注入数据
    public void setData(ArrayList<HashMap<String, Object>> data, Callback luckyCallback) {
        // Each map needs a Bitmap under "bitmap" and a String under "name"; colours alternate, so
        // even slices take the first colorArr entry and odd slices the second.
        this.luckyCallback = luckyCallback;
        this.mItemCount = data.size();
        mImgs = new Bitmap[mItemCount];
        mStrs = new String[mItemCount];
        colors = new int[mItemCount];
        for (int i = 0; i < mItemCount; i++) {
            mImgs[i] = (Bitmap) data.get(i).get("bitmap");
            mStrs[i] = (String) data.get(i).get("name");
            colors[i] = colorArr[i % colorArr.length];
        }

    }

	public LuckyPanView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Uses the smaller measured side for both dimensions, so the view is square; for example,
		// 600 wide with 20 padding on each side gives diameter 560 and radius 300.
		int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
		diameter = width - getPaddingLeft() - getPaddingRight();

        padding = getPaddingLeft();
		radius = width / 2;
		setMeasuredDimension(width, width);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 初始化绘制圆弧的画笔
		mArcPaint = new Paint();
		mArcPaint.setAntiAlias(true);
		mArcPaint.setDither(true);
		// 初始化绘制文字的画笔

		mTextPaint = new Paint();

		mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextSize(mTextSize);

        // 圆弧的绘制范围
		mRange = new RectF(getPaddingLeft(), getPaddingLeft(), diameter
				+ getPaddingLeft(), diameter + getPaddingLeft());

		// A new thread is started each time the surface is created; surfaceDestroyed only clears
		// the flag and does not wait for the thread.
		isRunning = true;
		mThread = new Thread(this);
		mThread.start();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isRunning = false;
	}

	@Override
	public void run() {
		// 不断的进行draw

		while (isRunning) {

			// Paces frames to about 50 ms: a 12 ms draw sleeps 38 ms, while a draw over 50 ms is
			// followed at once by the next.
			long start = System.currentTimeMillis();
			draw();
			long end = System.currentTimeMillis();
			try {
				if (end - start < 50) {
					Thread.sleep(50 - (end - start));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

    private void draw() {
        try {
            // 获得canvas
            mCanvas = mHolder.lockCanvas();
            // lockCanvas can return null when the surface is not ready, in which case the frame is
            // skipped.
            if (mCanvas != null) {
                // 绘制背景
                drawBg();
                float tmpAngle = startAngle;
                // Each slice gets an equal share, for example 60 degrees with 6 items.
                float sweepAngle = 360.0f / mItemCount;

                // 绘制每个弧形
                for (int i = 0; i < mItemCount; i++) {
                    // 颜色
                    mArcPaint.setColor(colors[i]);
                    // 绘制扇形
                    mCanvas.drawArc(mRange, tmpAngle, sweepAngle, true, mArcPaint);
                    // 绘制图片
                    drawText(tmpAngle, i);
                    tmpAngle += sweepAngle;
                }
                // 如果在转，就不断的将他的起始角度增加
                startAngle += speed;
                // speed is never negative, so startAngle stays in [0, 360).
                startAngle = startAngle % 360;
                // Speed falls only while scrolling, so after spinTo alone the wheel keeps turning
                // at the chosen speed.
                if (scrolling) {
                    speed -= 1;
                }
                // 再次进行判断
                if (speed <= 0) {// 缓速完成
                    speed = 0;
                    // 结束
                    if (scrolling) {
                        // reset() runs once per decelerating spin, on the frame that speed first
                        // reaches zero, because scrolling is cleared right after.
                        luckyCallback.reset();
                    }
                    scrolling = false;
                }
                updateSelection(startAngle);
                // 绘制箭头
                int width = diameter / 6;
                // The arrow is a square reaching diameter/6 on each side of the centre; a diameter
                // of 560 gives 93 pixels each way.
                if (arrowBitmap != null && !arrowBitmap.isRecycled()) {
                    mCanvas.drawBitmap(
                            arrowBitmap,
                            null,
                            new Rect(
                                    padding + diameter / 2 - width,
                                    padding + diameter / 2 - width,
                                    padding + diameter / 2 + width,
                                    padding + diameter / 2 + width
                            ),
                            new Paint()
                    );
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posting in finally unlocks the surface even when drawing throws.
            if (mCanvas != null) {
                // 释放canvas对象并提交画布
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * 绘制背景
     */
    private void drawBg() {

        // The background extends half the padding beyond the wheel; the measured width is used for
        // both sides because the view is square.
        mCanvas.drawBitmap(mBgBitmap, null, new Rect(padding / 2, padding / 2,
                getMeasuredWidth() - padding / 2, getMeasuredWidth() - padding
                / 2), null);

    }

    // 选中状态更新
    public void updateSelection(float useAngle) {
        // 箭头指向第一个区域显示
        useAngle = (float) ((90 + useAngle) % 360.0);
        for (int i = 0; i < mItemCount; i++) {
            // 公式关系转换
            float ang1 = 360 - (i + 1) * (360 / mItemCount);
            float ang2 = (ang1 + 360 - (360 / mItemCount) * i);
            // 对应状态选择
            if (useAngle > ang1 && useAngle < ang2) {
                break;
            }
        }

    }

    /**
     * 在盘块中间绘制对应的图片
     */
    private void drawText(float startAngle, int index) {
        // 获取图片的宽度
        int imgWidth = diameter / 8;
        // 盘块中线的角度（弧度）
        float angle = (float) (((float) (360.0 / mItemCount) / 2f + startAngle) * (Math.PI / 180));
        // Centres the image on the slice's bisector at diameter/3 from the centre; with 6 items
        // and a start of 0 the bisector lies at 30 degrees.
        int x = (int) (radius + (diameter / 3) * Math.cos(angle));
        int y = (int) (radius + (diameter / 3) * Math.sin(angle));
        Rect rect = new Rect(x - imgWidth / 2, y - imgWidth / 2, x + imgWidth
                / 2, y + imgWidth / 2);
        // mImgs[index] must be set by setData before any frame is drawn.
        mCanvas.drawBitmap(mImgs[index], null, rect, null);
    }

    /**
     * Meant to be followed by startScroll: the target and speed assume the spin starts at angle 0
     * and loses 1 per frame.
     */
    public void spinTo(int n) {
        luckyCallback.execute();
        arrowBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.lucky_arrow_red);

        // Angle per slice, for example 60 with 6 items.
        float unit = 360.0f / mItemCount;
        // 计算目标角度

        float target = (270 - (n + 1) * unit) % 360;
        // 速度每帧减1，初速度v转过的角度为v(v+1)/2，据此反推初速度范围
        float min = (float) (Math.sqrt((target + 1080) * 8 + 1) - 1) / 2;
        // A speed v that drops by 1 each frame covers about v(v+1)/2 degrees, so v =
        // (sqrt(8d+1)-1)/2. min gives three turns plus target, and max gives three turns plus
        // target+unit. With 6 items and n=0, target is 210, min is about 50.3 (1290 degrees) and
        // max is about 51.5 (1350 degrees). The wheel then stops with canvas angle 270, straight
        // up, inside slice n.
        float max = (float) (Math.sqrt(((unit + target) % 360 + 1080) * 8 + 1) - 1) / 2;
        // Picks a random speed in [min, max) so the stopping point varies within the slice.
        speed = (float) ((max - min) * Math.random() + min);

        // Deceleration stays off until startScroll, so until then the wheel turns at the full
        // chosen speed.
        scrolling = false;
    }

    // 开始滚动
    public void startScroll() {
        startAngle = 0;
        scrolling = true;
    }

    /**
     * True while speed is non-zero, which includes the constant-speed phase between spinTo and
     * startScroll.
     */
    public boolean isSpinning() {
        return speed != 0;
    }

    /**
     * True from startScroll until the frame on which the speed reaches zero.
     */
    public boolean isStarted() {
        return scrolling;
    }

    public Callback getLuckyCallback() {
        return luckyCallback;
    }

    public void setLuckyCallback(Callback luckyCallback) {
        this.luckyCallback = luckyCallback;
    }
}
