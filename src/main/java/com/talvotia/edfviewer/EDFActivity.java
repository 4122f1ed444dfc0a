/*
 * Full-screen viewer that draws the loaded signals from the shared AppState onto a SurfaceView and
 * pans through time with horizontal drags. The surface callback stores the screen size in AppState
 * before the first repaint, and both the touch handler and the drawing code depend on those sizes.
 * The menu opens the settings and header-info activities. Pressing back returns RESULT_OK to the
 * caller.
 */
package com.talvotia.edfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.text.DecimalFormat;

public class EDFActivity extends Activity {

	EDFView edfView;
	AppState appState;
	
	boolean touchdown=false;
	int touchdownx,touchdowny;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    appState = AppState.getInstance();
	
		edfView = new EDFView(this);
		setContentView(edfView);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edf, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_params:
				Intent intent = new Intent(EDFActivity.this, SettingsActivity.class);
				startActivity(intent);
                return true;
            case R.id.menu_edfdata:
				Intent intent1 = new Intent(EDFActivity.this, EDFDataActivity.class);
				startActivity(intent1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	int action = event.getAction();
    	int gx=(int)event.getX();
    	int gy=(int)event.getY();
    	if (action==MotionEvent.ACTION_DOWN)
    	{
    		touchdownx=gx;
    		touchdowny=gy;
    		touchdown=true;
    	}
    	else if ((action==MotionEvent.ACTION_UP)||(action==MotionEvent.ACTION_MOVE))
    	{
    		int dx=gx-touchdownx;
    		int dy=gy-touchdowny;
    		if (action==MotionEvent.ACTION_UP)
    		{
    			touchdown=false;
    		}
    		// Ignore small movements
    		if (Math.abs(dx)<appState.width/50) dx=0;
    		// The dead zone is two percent of each dimension, e.g. 20 px on a 1000 px wide
    		// surface. The anchor only moves when dx is nonzero, so small moves add up until they
    		// cross it. dy is computed but only dx drives scrolling.
    		if (Math.abs(dy)<appState.height/50) dy=0;
    		if (dx!=0)
    		{
    			// Horizontal drag scrolls the visible time window
    			float dtime = appState.edfData.screenTime/appState.width*dx;
    			// Pixels convert to seconds at screenTime/width. With screenTime 1.0 s and width
    			// 1000 px, a 100 px drag to the right gives 0.1 s and moves startTime back by that
    			// amount.
    			appState.edfData.startTime-=dtime;
    			// The end is clamped before the start, so when the recording is shorter than
    			// screenTime the window ends up at 0 rather than at a negative time.
    			if (appState.edfData.startTime+appState.edfData.screenTime > appState.edfData.totalTime)
    				appState.edfData.startTime=appState.edfData.totalTime-appState.edfData.screenTime;
    			if (appState.edfData.startTime<0) appState.edfData.startTime=0;
    			// The anchor is moved after every applied scroll, so each MOVE event adds only the
    			// distance since the last accepted one.
    			touchdownx=gx;
    			touchdowny=gy;
    			edfView.repaint();
    		}
    	}
    	return true; // event consumed
    }
	
	@Override
	public void onBackPressed() {
	     super.onBackPressed();
	     Intent i = new Intent();
	     setResult(RESULT_OK, i);
	     finish();
	}
    
	
	/**
	 * SurfaceView that draws every visible signal on its holder's canvas. It redraws only when
	 * repaint() is called, on surface changes and from the activity's touch handler.
	 */
	static class EDFView extends SurfaceView implements SurfaceHolder.Callback
	{

		AppState appState;
		
		public EDFView(Context context)
		{
			super(context);
			getHolder().addCallback(this);
			setFocusable(true);
			
			appState = AppState.getInstance();
			
		}
	
		private void repaint(Canvas canvas)
		{
			Paint paint=new Paint();
			paint.setTextSize(12);
			
			int numofvis=0,ivis=0;
			boolean mustprintback=true;
			
			canvas.drawColor(Color.BLACK);
			
			int ysize;
			if (!appState.edfData.allinone)
			{
				for (int i=0;i<appState.edfData.numofsignals;++i)
				{
					if (appState.edfData.sigs[i].visible) numofvis++;
				}
				// The height is split evenly among visible signals, e.g. height 600 with 3 visible
				// gives 200 px lanes. The max avoids dividing by zero when none are visible.
				ysize = appState.height / Math.max(numofvis, 1);
			}
			else
			{
				ysize = appState.height;
			}
			for (int i=0;i<appState.edfData.numofsignals;++i)
			{
				if (appState.edfData.sigs[i].visible)
				{
					if (!appState.edfData.allinone)
					{
						// The k-th visible signal, counting from 0, spans ysize*k to ysize*(k+1).
						// ivis is incremented after drawing, so the label and separator below use
						// ivis-1 for this lane.
						appState.edfData.sigs[i].draw(canvas, ysize*ivis, ysize*(ivis+1),true,-1);
						ivis++;
						if (appState.edfData.drawlabels)
						{
							paint.setColor(0xFFAAAAAA);
							canvas.drawText(appState.edfData.sigs[i].label, 2, 13+(ivis-1)*ysize,paint);
						}
						// A separator is drawn at the top of every lane except the first.
						if (ivis!=1)
						{
							paint.setColor(0xFFDDDDDD);
							canvas.drawLine(0, (ivis-1)*ysize, appState.width, (ivis-1)*ysize, paint);
						}
					}
					else 
					{
						// Every signal shares the full height. The colour comes from ivis%6 before
						// the increment, so the first visible signal is white, the next five get
						// distinct colours, and the cycle repeats every six.
						int color=0xFFFFFFFF;
						if (ivis%6==1)
						{
							color=0xFFBB4444;
						}
						else if (ivis%6==2)
						{
							color=0xFFBB33BB;
						}
						else if (ivis%6==3)
						{
							color=0xFF4444CC;
						}
						if (ivis%6==4)
						{
							color=0xFFBBBB44;
						}
						else if (ivis%6==5)
						{
							color=0xFF33AAAA;
						}
						ivis++;
						// Only the first six labels are printed, side by side in sixths of the
						// width.
						if (ivis<=6)
						{
							paint.setColor(color);
							canvas.drawText(appState.edfData.sigs[i].label, (ivis-1)*appState.width/6, 13, paint);
						}
						// mustprintback is true only for the first visible signal's draw call.
						appState.edfData.sigs[i].draw(canvas, 0, ysize,mustprintback,color);
						mustprintback=false;
		    		}
				}
			}
			if (appState.edfData.drawtime)
			{
				paint.setColor(0xFFA8A8A8);
			    // Start time and window length are shown with up to two decimals, with the length
			    // placed 48 px from the right edge.
			    canvas.drawText(new DecimalFormat("#.##").format(appState.edfData.startTime)+" sec", 8, appState.height-1,paint);
			    canvas.drawText("+"+new DecimalFormat("#.##").format(appState.edfData.screenTime)+" sec", appState.width-48, appState.height-1,paint);
			}
		}
		
		public void repaint()
		{
			Canvas canvas = null;
			try {
				// The finally block posts the locked canvas even if drawing throws.
				canvas = getHolder().lockCanvas();
				repaint(canvas);
			}
			finally {
				if (canvas != null) {
					// Don't leave the Surface in an inconsistent state
					getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// The surface size becomes the shared width and height that lane layout, the touch
				// dead zone and time scaling all read.
				appState.height=height;
				appState.width=width;
			
			    repaint();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		
	}
	
}
