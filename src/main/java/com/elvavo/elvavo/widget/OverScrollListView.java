package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvavo.Log;
import com.elvavo.elvavo.core.R;

/**
 * ListView with a pull-down parallax header: a square header whose background image shifts as it
 * opens, plus fling momentum that a self-reposting runnable plays out frame by frame.
 */
public class OverScrollListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {

	public int pullHeight;
	private int pullLimit;
	int initialOffset; // starting offset is controlled manually
	public int headerCount = 1; // number of header items
	public int footerCount = 1; // number of footer items
	public int dividerHeight = 0; // height of dividing lines between items
	public int frameDelay = 10;
	
	private int previousWidth;
	private float imageScale;
	private float imageOffset;
	private int overscrollTop;		
	private int measuredWidth;
	private int firstVisibleItem;
	private int visibleItemCount;
	private int lastVisibleItem;
	private int totalItemCount;
	private int scrollState;

	private long flingTime;
	
	private boolean bounce = true; // controls whether the overscroll effect bounces or not
	
	private boolean scrollActive = false;  // scroll state flags
	private boolean flinging = false;
	private boolean trackballActive = false;
	
	private float velocity;  // holds velocity of fling for use in calculating scroll change
	
	private GestureDetector gestureDetector;  // detects flings

	private ViewGroup headerContainer;  // view container of background and foreground layers
	private ImageView background;  // background image view in header
	private View foreground;  // foreground view in header
	private Drawable backgroundImage;
	private Drawable foregroundImage;
	
	private MRunnable scrollRunnable = new MRunnable();
	private Matrix imageMatrix = new Matrix();

	private boolean showFooterSpacer = false;

	private boolean runnableIdle = true;
	public Handler handler = new Handler();
	protected static float breakSpeed = 4.0F; // velocity threshold at which the scroll stops
	protected static float elasticity = 0.67F; // factor applied to the velocity on each frame
	
	Object lock = new Object();
	boolean firstLayout = true;
	Paint paint = new Paint();
	int headerTop = -1;
	
	/**
	 * One animation frame. It reposts itself only while scrollActive stays true, so clearing that
	 * flag ends the loop.
	 */
	public class MRunnable implements Runnable {
		public void run() {
			// Cleared before any early return, so the next trigger can post again. Set back to
			// false only when this run reposts.
			runnableIdle = true;
			
			// Drops any pending copy so two frame loops never run at once.
			handler.removeCallbacks(scrollRunnable);

			// terminate if trackball scrolling is at end of list
			if (trackballActive && firstVisibleItem < headerCount && lastVisibleItem >= totalItemCount) {
				trackballActive = false;
				scrollActive = false;
				return;
			}

			if (scrollActive) {  // if there is momentum from the last fling

				// Top bounce applies only while the header is on screen and still below
				// overscrollTop, its fully closed position.
				if (firstVisibleItem < headerCount && headerContainer.getTop() > overscrollTop) {
					// if the header section is visible, apply bounce effect for top of list					
					
					OverScrollListView.this.getChildAt(headerCount);
					
					boolean flag = false;
					
					if ( flinging ){ // decay the fling velocity by the time elapsed since the fling
						// A stale fling counts for less. For example, a 500 ms delay divides the
						// velocity by 1.5.
						velocity /= ((System.currentTimeMillis()-flingTime) / 1000f) + 1f;
						flinging = false;
					}
					// Caps each frame's step at 60 px. A 3000 px/s fling gives 120, which is cut
					// to 60.
					if ( Math.abs(velocity) > 60 ){ // limit max velocity
						if ( velocity > 0 ){
							velocity = 60;
						}else{
							velocity = -60;
						}
					}
					// Read before scrolling. With the header top at exactly 0, the loop keeps
					// running even after the velocity drops below breakSpeed.
					if ( headerContainer.getTop() == 0 )
						flag = true;
					
					// Negative velocity closes the header. The last step is trimmed so the header
					// top lands on overscrollTop and goes no further.
					if ( velocity < 0 && headerContainer.getTop() + velocity <= overscrollTop ){
						velocity = overscrollTop - headerContainer.getTop();  // limit top scroll to top of overscroll bar
						scrollActive = false;
					}
					
					smoothScrollBy((int) -velocity, 0);
					
					// Positive velocity decays geometrically: 60, 40.2, 26.9, 18.0, 12.1, 8.1,
					// 5.4, 3.6, then stops. Anything else shrinks by breakSpeed each frame, so the
					// header keeps closing until the clamp above stops it.
					if (velocity > breakSpeed) {
						velocity = velocity * elasticity;
						// if difference is small, stop scrolling
						if ( velocity < breakSpeed )
							resetScrollFlags();
						if ( flag )
							scrollActive = true;
					} else {
						velocity = velocity - breakSpeed;
					}
					
					
				} else if ( lastVisibleItem >= totalItemCount && showFooterSpacer ) {
					// last item is visible
					
					if ( flinging ){ // decay the fling velocity by the time elapsed since the fling
						velocity /= ((System.currentTimeMillis()-flingTime) / 1000f) + 1f;
						flinging = false;
					}
					
					// At the bottom of the list, the footer branch mirrors the top: it rebounds
					// with elasticity and stops once below breakSpeed.
					if ( lastVisibleItem == totalItemCount - headerCount - footerCount ){
						resetScrollFlags();
					} else {

						if ( visibleItemCount > (headerCount + footerCount) ){ // if there are more than just the header/footer items visible
							View last = getChildAt(visibleItemCount-headerCount-footerCount);  // get the last list element
							if ( last.getBottom() + velocity > getHeight() - dividerHeight ){  // if the user is scrolling below the screen
								velocity = -velocity * elasticity;
	
								if ( !bounce || Math.abs(velocity) < breakSpeed ){  // no bounce is enabled, just stop at the bottom
									resetScrollFlags();
								} else { // set the view at the height where it should sit if the bottom of the list were at the bottom of the screen
									setSelectionFromTop(lastVisibleItem - headerCount - footerCount , 
											getHeight() - dividerHeight - last.getHeight() - 1);	
								}
							}	
						} else {
							if ( velocity < 0 )
								velocity = -velocity;
						}
						
						if ( scrollActive ){
							smoothScrollBy((int) -velocity, 0);

							if (velocity < -breakSpeed ) {
								velocity = velocity * elasticity;
								if ( velocity > - breakSpeed / elasticity )
									resetScrollFlags();
							} else {
								velocity = velocity + breakSpeed;
							}
						}						
					}
				} else if (scrollState == SCROLL_STATE_IDLE) {
					// otherwise reset scroll state
					resetScrollFlags();
				}

				// runnableIdle guarantees that at most one frame is queued at a time.
				if (runnableIdle) {    // restart scroll runnable if needed
					runnableIdle = false;
					ViewCompat.postOnAnimationDelayed(OverScrollListView.this, scrollRunnable, frameDelay);
				}
			}
		}
	}
	
	private class GestureListener implements GestureDetector.OnGestureListener {

		public boolean onDown(MotionEvent ev) {
			resetScrollFlags();
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			scrollActive = true;
			flinging = true;
			// Turns the px/s fling speed into a per-frame pixel step.
			velocity = velocityY / 25; // initialise velocity
			flingTime = System.currentTimeMillis();
			return false;
		}

		public void onLongPress(MotionEvent e) {
			// no action
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
			// no action
		}

		public boolean onSingleTapUp(MotionEvent e) {
			scrollActive = true;
			flinging = false;
			velocity = 0;
			return false;
		}			
	}
	public OverScrollListView(Context context) {
		this(context, null);
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
			foregroundImage = a.getDrawable(0);
			backgroundImage = a.getDrawable(1);
			a.recycle();
		}
		setup(context);
	}	
	private void setup(Context context) {
		
		this.setScrollingCacheEnabled(true);
		
		 // The header is a square whose height tracks the width, set in onMeasure. It goes in
		 // through super because addHeaderView is blocked here.
		 headerContainer = (FrameLayout) LayoutInflater.from(context).inflate(
		                com.elvavo.elvavo.R.layout.overscroll_listview_header, null);
		 headerContainer.setLayoutParams(new AbsListView.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		 
		background = (ImageView) headerContainer.findViewById(com.elvavo.elvavo.R.id.overScrollListView_background);
		foreground = headerContainer.findViewById(com.elvavo.elvavo.R.id.overScrollListView_foreground);

		background.setScaleType(ImageView.ScaleType.MATRIX);
		
		// Not selectable, so item selection and trackball focus skip it.
		super.addHeaderView(headerContainer, null, false);
		
		// no default overscroll drawables
		setOverscrollHeader(null);
		setOverscrollFooter(null);
		
		applyHeaderDrawable(context.getResources().getDrawable(com.elvavo.elvavo.R.color.secondary_text_color), -1);
		
		
		if (showFooterSpacer) {
			View footer = new View(context);
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
			
			Point size = new Point();
			display.getSize(size);
			footer.setMinimumHeight(size.y);
			
			this.addFooterView(footer, null, false);
		}
		
		gestureDetector = new GestureDetector(context, new GestureListener());
		gestureDetector.setIsLongpressEnabled(false); // ignore long press
		
		flingTime = System.currentTimeMillis();
		
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		
		this.setOnTouchListener(this);
		this.setOnScrollListener(this);
		this.setOnItemSelectedListener(this);
	}
	
	private void resetState(){
		// Runs on every layout. Header and footer counts and the divider height are re-read, and
		// the cached scroll positions start again at 0.
		headerCount = getHeaderViewsCount();
		footerCount = getFooterViewsCount();
		dividerHeight = getDividerHeight();
		firstVisibleItem = 0;
		visibleItemCount = 0;
		lastVisibleItem = 0;
		totalItemCount = 0;
		
		scrollActive = true;
		if(this.getAdapter() == null)
			Log.e("OverScrollListView", "screewwwdd");
	}
	
	private View applyHeaderDrawable(Drawable drawable, int res) {
		if(drawable != null) {
			background.setImageDrawable(drawable);
			if(backgroundImage != null) {
				background.setBackground(backgroundImage);
			}
		}	
		
		return headerContainer;
	}
	
	public ViewGroup getHeaderView(){
		return headerContainer;
		
	}
	/**
	 * Replaces the foreground view and pins it to the bottom of the header. LayoutParams of any
	 * type are converted to FrameLayout params.
	 */
	public View setHeaderForeground(View header) {
		headerContainer.removeView(foreground);
		ViewGroup.LayoutParams params = header.getLayoutParams();
		if (params == null) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		} else {
			params = new FrameLayout.LayoutParams(params);
		}
		((FrameLayout.LayoutParams) params).gravity = Gravity.BOTTOM;
		header.setLayoutParams(params);
		headerContainer.addView(header);
		
		foreground = header;
		if(foregroundImage != null) {
			foreground.setBackground(foregroundImage);
		}		
		return headerContainer;
	}
	
	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		Log.e("OverScrollListView", "Don't call this method. Call addHeaderViewForeground OR addHeaderViewBackground instead");
		// Always throws. The only header is headerContainer; extra content goes in through
		// setHeaderForeground.
		throw new RuntimeException("Don't call this method. Call addHeaderViewForeground OR addHeaderViewBackground instead");
	}
	
	/** Modifiers for Overscroll effect */
	
	public void setBounce(boolean enabled) {
		bounce = enabled;
	}
	
	public void setBreakSpeed(float speed) {
		// Static, so the value is shared by every instance. The magnitude is used, and values
		// below 1.05 are ignored.
		if ( Math.abs(speed) >= 1.05f )
			OverScrollListView.breakSpeed = Math.abs(speed);   // This can't be less than 1.05!
	}
	
	public void setElasticity(float elasticity) {
		// Static and shared. The limit keeps the per-frame decay at 25% or more, which keeps the
		// bounce finite.
		if ( Math.abs(elasticity) <= 0.75f )  // values above 0.75 are ignored
			OverScrollListView.elasticity = Math.abs(elasticity);
	}
	
	/** ListView Modifiers */
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		resetScrollFlags();  // stop scrolling when the view is detached
	}
	
	/** Positions the list below the header offset on the first layout */
	@Override  
	protected void layoutChildren () {
		
		// onMeasure has already run, so pullHeight is set. Item 1, the first row after the header,
		// starts pullHeight down, which leaves the header open by that amount.
		if (firstLayout) {
			firstLayout = false;
			initialOffset = pullHeight;
			setSelectionFromTop(1, initialOffset);
		}
		
		super.layoutChildren();		
	}
		
	/** ListView State Listeners **/
	/* Used to trigger animations */
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		this.scrollState = scrollState;
		// start the animation unless the user is touch scrolling
		if (scrollState != SCROLL_STATE_TOUCH_SCROLL) {			
			scrollActive = true;
			
			// This starts the loop on the main handler. Later frames repost through
			// postOnAnimationDelayed.
			if (runnableIdle) {
				runnableIdle = false;
				handler.postDelayed(scrollRunnable, frameDelay);
			}			
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

		lastVisibleItem = firstVisibleItem + visibleItemCount;
		
		headerTop = headerContainer.getTop();
		
		if ( this.firstVisibleItem < headerCount && headerTop > -pullHeight ) {
			// Parallax. With width 900 and no divider, pullHeight is 600, overscrollTop is -300
			// and imageOffset is 150. A headerTop of -300 gives an offset of 150, and a headerTop
			// of 0 gives 0.
			float percentage = 1 - ((float)(headerTop - overscrollTop)) / ((float)(measuredWidth - pullHeight));
			
			final int headerOffset = (int) (percentage * imageOffset);
			
			imageMatrix.setScale(imageScale, imageScale);
			imageMatrix.postTranslate(0, headerOffset);
			
			background.setImageMatrix(imageMatrix);
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		scrollActive = true;
		if (runnableIdle) {
			runnableIdle = false;
			handler.postDelayed(scrollRunnable, frameDelay);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		scrollActive = true;
		if (runnableIdle) {
			runnableIdle = false;
			handler.postDelayed(scrollRunnable, frameDelay);
		}

	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		trackballActive = true;
		scrollActive = true;
		if (runnableIdle) {
			runnableIdle = false;
			handler.postDelayed(scrollRunnable, frameDelay);
		}
		return super.onTrackballEvent(e);
	}
	
	/** STATE SETTERS */
	
	/**
	 * Called on touch events.
	 * Passes the events to the gesture detector.
	 */
	
	public boolean onTouch(View view, MotionEvent event) {		
		// pass events to gesture detector to handle
		gestureDetector.onTouchEvent(event);
		
		// always return false so the event is not consumed
		return false;
	}
	
	/** Helpers */
	
	/** Resets scrolling state variables */
	private void resetScrollFlags(){
		scrollActive = false;
		flinging = false;
		velocity = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int itemCount = getAdapter() != null ? getAdapter().getCount() : 0;
		if(itemCount == 1) {
			throw new RuntimeException("Child Count Must be != 1 !");
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		

		previousWidth = measuredWidth;
		// Keeps only the size bits of the measured value and drops the MEASURED_STATE flags.
		measuredWidth = this.getMeasuredWidth() & 0x00FFFFFF ;
		
		if (measuredWidth != previousWidth) {
			// view changed size, adjust background image
			
			ViewGroup.LayoutParams headerParams = headerContainer.getLayoutParams();
			headerParams.height = measuredWidth;
			headerContainer.setLayoutParams(headerParams);
			
			ViewGroup.LayoutParams backgroundParams = background.getLayoutParams();
			backgroundParams.height = measuredWidth;
			background.setLayoutParams(backgroundParams);
		}
		
		Drawable myDrawable = background.getDrawable();
		// Drawables with no intrinsic size report -1. In that case there is no scaling and no
		// offset.
		final int min = Math.min(myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
		
		// The image's shorter side is scaled to the view width. A 450 px image at width 900 gives
		// a scale of 2.
		imageScale = (min!=-1) ? ((measuredWidth * 1.0F) / (float) min) : 1;
		
		pullHeight = measuredWidth * 2 / 3;
		
		imageOffset = (min==-1) ? 0 : (measuredWidth - pullHeight)/2;
		
		// The header starts open by pullHeight, so this is how far it must scroll to close fully.
		pullLimit = dividerHeight + pullHeight; // header is initially fully open, so requires this scrolling limit to fully close
		
		overscrollTop = pullLimit-measuredWidth;
		
		// limit the foreground to half the pull height
		if ( foreground != null && (foreground.getLayoutParams().height == -1 || foreground.getMeasuredHeight() > ( measuredWidth / 2) )){
			ViewGroup.LayoutParams foregroundParams = foreground.getLayoutParams();
			
			foregroundParams.height = pullHeight /2;
			foreground.setLayoutParams(foregroundParams);
			foreground.forceLayout();
		}
		
		imageMatrix.setScale(imageScale, imageScale);
		imageMatrix.postTranslate(0, imageOffset);    // to change location of bitmap
		
		background.setImageMatrix(imageMatrix);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Must run before super.onLayout, because layout triggers onScroll, which relies on the
		// refreshed counts.
		resetState();
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
