/*
 * Turns raw touches on list rows into four callbacks: click, long press, left slide and right
 * slide, each given the row position held in the row view's tag. SwipeListener is attached to a
 * row and passes every event to a gesture detector, whose TapListener reports taps and long
 * presses. It also tracks raw screen coordinates from finger down to release. While the finger
 * moves, the row is shifted sideways by the distance so far. On release, the total travel goes to
 * touchAction, which classifies the slide on the UI thread, and the row is put back; the pixel
 * thresholds it compares against are set in onCreate.
 */
package com.bit.mobilewaiter.forms.lists;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import bit.lib.common.Log;

public abstract class ListSwipeActivity extends ListActivity{

	protected final static int ITEM_CLICK=0;
	protected final static int ITEM_LEFT_SLIDE=1;
	protected final static int ITEM_RIGHT_SLIDE=2;
	protected final static int ITEM_LONG_CLICK=3;

	/**
	 * Minimum horizontal travel in pixels for a slide, and also the limit that vertical travel
	 * must stay under; set in onCreate.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	/**
	 * Horizontal travel in pixels that a release must exceed before it is checked as a slide at
	 * all.
	 */
	private int REL_SWIPE_TAP_DISTANCE;
	
	
	/**
	 * One instance holds the coordinates of one gesture at a time. Raw screen coordinates are used
	 * because the row moves under the finger, which would shift view-relative positions.
	 */
	class  SwipeListener implements View.OnTouchListener {
		private TapListener tapListener=new TapListener();
		private GestureDetectorCompat mDetector;
		private float action_down_x;
		private float action_down_y;
		private float action_up_x;
		private float action_up_y;
		
        public SwipeListener(Context context){
            mDetector=new GestureDetectorCompat(context,tapListener);
        }
		
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {

        	// The detector's tap and long-press callbacks read the view stored here, so it is set
        	// before the event is passed on.
        	tapListener.setView(v);
        	mDetector.onTouchEvent(event);
        	
        	int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            	// Release, cancel and a second finger lifting all end the gesture the same way.
            	action_up_x=event.getRawX();
            	action_up_y=event.getRawY();
            	
            	float moveX=action_up_x-action_down_x;
	            float moveY=action_up_y-action_down_y;
	            
	            // The row view's tag must hold its position as an Integer.
	            final int pos=(Integer)v.getTag();
	            // A plain tap also ends here, but its small travel makes touchAction fire no
	            // slide; the click itself comes from TapListener.
	            touchAction(pos,moveX,moveY);
                
                // Left edge goes back to 0, so the row returns to rest after every gesture.
                showShift(v,0);
            	break;
            	
            case MotionEvent.ACTION_DOWN:
                action_down_x = event.getRawX();
                action_down_y = event.getRawY();
                action_up_x = action_down_x;
	            action_up_y = action_down_y;
            	break;
            	
            case MotionEvent.ACTION_MOVE:

                action_up_x = event.getRawX();
                action_up_y = event.getRawY();
                
                // Only horizontal travel moves the row: a finger 30 px right of its down point
                // puts the row's left edge at 30.
                float shift=action_up_x-action_down_x;
	            
                showShift(v,shift);
            	break;
            	
            }
            
            // Returning true for every action keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
        
        
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	protected void showShift(View v,float shift){
        try {
			// setLeft exists only from Honeycomb on; on older systems the row does not move,
			// though slide callbacks still fire.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				v.setLeft((int) shift);
			}

        } catch (Exception e) { 	
    		Log.i(TAG,"onTouch exception: "+e.getMessage()); 
    		e.printStackTrace();
        }
	}
	
	protected void touchAction(final int position, final float moveX, final float moveY){
		//run in UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
			    Log.i(TAG, "touch "+moveX+":"+moveY);
			    // A slide needs vertical travel under the minimum and horizontal travel over it.
			    // With a minimum of 40 px, moveX -60 and moveY 10 give a left slide, while moveX
			    // 25 gives nothing.
			    if ((Math.abs(moveY) < REL_SWIPE_MIN_DISTANCE)
                        && (Math.abs(moveX) > REL_SWIPE_TAP_DISTANCE)) {
                    if (-moveX > REL_SWIPE_MIN_DISTANCE) {
                        // Right to left swipe
                        onListItemLeftSlide(position);
                    } else if (moveX > REL_SWIPE_MIN_DISTANCE) {
                        // Left to right swipe
                        onListItemRightSlide(position);
                    }
                }
            }
        });
	}
	
	/**
	 * The position comes from the view that SwipeListener stores before passing each event to the
	 * detector.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		
		private View view;
		
		public void setView(View v){
			view=v;
		}
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	int pos=(Integer)view.getTag();
	    	OnListItemClick(pos);
	        return true;
	    }
	    
	    @Override
	    public void onLongPress (MotionEvent e) {
	    	int pos=(Integer)view.getTag();
	    	onListItemLongPress(pos);
	    }
		
	}

	protected abstract void OnListItemClick(int pos);

	protected abstract void onListItemLeftSlide(int position);

	protected abstract void onListItemRightSlide(int position);

	protected abstract void onListItemLongPress (int position);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final float MIN_DP=20;
		final float TAP_DP=2;
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// Converts dp to pixels with rounding: at densityDpi 320, 20 dp gives 40.5, so 40 px, and
		// 2 dp gives 4.5, so 4 px.
		REL_SWIPE_MIN_DISTANCE=(int)(MIN_DP*dm.densityDpi/160.0f+0.5);
		REL_SWIPE_TAP_DISTANCE=(int)(TAP_DP*dm.densityDpi/160.0f+0.5);
		Log.i(TAG,"min="+REL_SWIPE_MIN_DISTANCE+" tap="+REL_SWIPE_TAP_DISTANCE);
	}	

	
	
}
