/*
 * Draws a scrolling memory graph on a SurfaceView from its own thread: surfaceCreated starts
 * run(), and surfaceDestroyed clears running and joins that thread. Each frame reads
 * ActivityManager memory info, adds the available fraction to the list given to setList, trims the
 * list to maxSamples + 1 entries, and repaints the background, the filled area, the line and a
 * fixed grid with percent labels. The list is shared with the caller and written from the draw
 * thread. setPageScrollState holds the loop between frames while its flag is nonzero.
 */
package com.dalnoto.smarttaskkiller.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class MemGraphView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	/**
	 * Number of graph segments; the list keeps one extra point so that 200 segments have both
	 * ends.
	 */
	public static final int maxSamples = 200;

	public int pauseFlag;
	public long lastFrameTime;

	public SurfaceHolder holder;
	public Thread drawThread;
	public boolean running;
	public List<Float> samples;
	/**
	 * Count of samples handed in through setList that are still in the list. It is lowered as old
	 * samples are trimmed, and the region it covers gets a translucent overlay.
	 */
	public int offset;

	@Override
	public void run(){

		final ActivityManager manager = (ActivityManager)getContext().getSystemService(
									Context.ACTIVITY_SERVICE);

		float dpi = getContext().getResources().getDisplayMetrics().density;
		int groundColor = Color.WHITE;
		int bg1 = Color.rgb(9,254,241);
		int bg2 = Color.rgb(2,157,201);

		int MARGIN = 0;
		// The size is read once when the thread starts, so the graph keeps these dimensions until
		// the surface is recreated.
		int width = getWidth();
		int height = getHeight();
		int graphWidth = width - MARGIN ;
		int graphHeight = height - MARGIN;

		int padding = MARGIN;
		boolean addFirstPoint = false;

		while(running){
			SurfaceHolder holder = getHolder();
			Canvas canvas =holder.lockCanvas();

			if(canvas != null){
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setTextSize((int)(10 * dpi));
				int numberWidth = (int)paint.measureText("0");
				paint.setColor(groundColor);
				canvas.drawRect(0, 0, width, height, paint);

				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(info);
				// For example, 1.5 GB available of 4 GB total gives 0.375.
				float avail = (float)info.availMem / info.totalMem;
				if(samples != null){
					if(!addFirstPoint){
						// A 1.0 marker is inserted once per thread start. Segments touching it are
						// drawn flat at the bottom and without a line, which separates new data
						// from samples that were there before.
						samples.add(1.0f);
						addFirstPoint = true;
					}
					samples.add(avail);
					// Trimming the oldest sample also shifts the restored region left by one slot.
					while(samples.size() > maxSamples + 1){
						samples.remove(0);
						offset--;
					}
					float yMin = Float.MAX_VALUE;

					paint.setStrokeWidth(1);
					paint.setStyle(Paint.Style.FILL);
					Shader shader =
						new LinearGradient(width / 2, 0, width / 2,
							height, bg1, bg2, Shader.TileMode.CLAMP);
					paint.setShader(shader);
					canvas.drawRect(MARGIN, padding, graphWidth + MARGIN, graphHeight + 0, paint);
					paint.setShader(null);

					// Blank space for slots with no data yet, computed with integer division. For
					// example, with 52 samples and a width of 400, (200 - 52 + 1) * 400 / 200 =
					// 298 px.
					float freeSamplesWidth =
							MARGIN + (maxSamples - samples.size() + 1) * (graphWidth) / maxSamples;
					if(freeSamplesWidth > 0){
						paint.setColor(Color.WHITE);
						canvas.drawRect(MARGIN, padding, freeSamplesWidth, MARGIN + graphHeight,
										paint);
					}

					float offsetWidth =
							MARGIN + (maxSamples - samples.size() + 1 + offset) * (graphWidth) / maxSamples;
					if(offsetWidth > 0){
						paint.setColor(Color.argb(100, 255, 255, 255));
						canvas.drawRect(MARGIN, padding, offsetWidth, MARGIN + graphHeight, paint);
					}

					for(int i = 0; i < maxSamples; i++){
						// Sample k lands in slot k - size + 201, so the newest sample is always at
						// the right edge. Slots with no sample on their left are skipped.
						int sampleIndex = samples.size() - maxSamples + i - 1;
						if(sampleIndex >= 0){
							float v1 = samples.get(sampleIndex);
							float v2 = samples.get(sampleIndex + 1);
							float x1 = MARGIN + (i) * (graphWidth) / maxSamples;
							float x2 = MARGIN + (i + 1) * (graphWidth) / maxSamples;
							// A canvas y grows downward, and the area above the line is filled
							// white, so the colored band left below it is the used fraction. For
							// example, with v = 0.3 and a height of 400, y = 120 and 280 px (70%)
							// stays colored, matching the labels.
							float y1 = MARGIN + graphHeight * v1;
							float y2 = MARGIN + graphHeight * v2;

							if(y1 < yMin && y1 > 0){
								yMin = y1;
							}
							if(v1 == 1.0f){
								y2 = MARGIN + graphHeight * 1.0f;
							}
							if(v2 == 1.0f){
								y1 = MARGIN + graphHeight * 1.0f;
							}
							Path path = new Path();
							path.moveTo(x1, y1);
							path.lineTo(x2, y2);
							path.lineTo(x2, 0);
							path.lineTo(x1, 0);
							path.lineTo(x1, y1);

							paint.setStrokeWidth(1);
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(Color.WHITE);
							canvas.drawPath(path, paint);

							if(v1 != 1.0f && v2 != 1.0f){
								paint.setStrokeWidth(3);
								paint.setAntiAlias(true);
								paint.setStyle(Paint.Style.FILL);
								paint.setColor(Color.rgb(2, 254, 241));
								canvas.drawLine(x1, y1, x2, y2, paint);
							}
						}
					}
				}

				paint.setColor(Color.argb(210,240,240,240));
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1);
				// Draws seven vertical lines at sevenths of the width, from x = 0 to x = 42.
				for(int x = 0; x <= 42; x += 7){
					float x1 = MARGIN + (42 - x) * (graphWidth) / 42;
					canvas.drawLine(x1, 0, x1, MARGIN + graphHeight, paint);
				}

				for(int y = 0; y <= 100; y += 20){
					float y1 = MARGIN + (100 - y) * (graphHeight) / 100 - 1;
					canvas.drawLine(0, y1, MARGIN + graphWidth, y1, paint);
				}

				paint.setColor(Color.BLACK);
				for(int y = 0; y <= 100; y += 20){
					if(y < 100){
						// Labels 0 to 80 sit just above their lines at the right edge; 100 is
						// skipped because its line is at the top.
						canvas.drawText(""+y, MARGIN + graphWidth - (""+y).length() * numberWidth - 1, MARGIN + (100 - y) * (graphHeight) / 100 - 3, paint);
					}
					canvas.drawLine(MARGIN + graphWidth - 5 * numberWidth - 1, MARGIN + (100 - y) * (graphHeight) / 100 - 1, MARGIN + graphWidth, MARGIN + (100 - y) * (graphHeight) / 100 - 1, paint);

				}

				holder.unlockCanvasAndPost(canvas);
			}

			// Frames are at least 100 ms apart, with the wait done in 40 ms sleeps.
			while(System.currentTimeMillis() < lastFrameTime + 100){
				try{
					Thread.sleep(40);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			// Holds between frames while a pause is set, but still leaves the loop once running
			// turns false.
			while(pauseFlag != 0 && running){
				try{
					Thread.sleep(40);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
		Log.d(MemGraphView.class.getName() ,"run():loop end");
	}

	public MemGraphView(Context context, AttributeSet attrs){
		super(context,attrs);
		init();
	}

	public MemGraphView(Context context){
		super(context);
		init();
	}

	public final void init(){
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().addCallback(this);
		setFocusable(true);

		setZOrderOnTop(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		Log.d(MemGraphView.class.getName() ,"surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		Log.d(MemGraphView.class.getName() ,"surfaceCreated");
		this.holder = holder;
		running = true;
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		Log.d(MemGraphView.class.getName() ,"surfaceDestroyed");
		boolean retry = true;
		synchronized(this.holder){
			running = false;
		}
		// Waits for run() to finish, because the surface can't be drawn on after this callback
		// returns.
		while(retry){
			try{
				drawThread.join();
				retry = false;
			} catch(InterruptedException e){
			}
		}
		drawThread = null;
	}

	public void setList(List<Float> aList){
		samples = aList;
		// Marks every sample already present as restored data for the overlay.
		offset = aList.size();
	}

	public void setPageScrollState(int pPauseFlag) {
		this.pauseFlag = pPauseFlag;
	}

}
