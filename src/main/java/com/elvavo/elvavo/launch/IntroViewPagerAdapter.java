/*
 * Supplies IntroductionFrame pages to a ViewPager, one for each tutorial title, caching each frame
 * by position and refilling it every time it is instantiated. Each page object is the view itself.
 * Removing a page detaches the frame and clears its icon.
 */
package com.elvavo.elvavo.launch;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom PagerAdapter
 */
public class IntroViewPagerAdapter extends PagerAdapter{
	/**
	 * Frames are kept for the adapter's lifetime, so a destroyed page's frame is reused when its
	 * position comes back.
	 */
	private SparseArray<IntroductionFrame> frames = new SparseArray<IntroductionFrame>();
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public IntroViewPagerAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return IntroductionFrame.getTutorialSize();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	  // Reporting every page as gone makes the pager rebuild all of its pages on
	  // notifyDataSetChanged.
	  return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		IntroductionFrame frame = frames.get(position);
		
		if (frame == null) {
			frame = new IntroductionFrame(context);
			frames.put(position, frame);
		}
		
		frame.loadPage(position);
		container.addView(frame);
		return frame;
	}

	/**
	 * Older overload that takes a View. It assumes the container is the ViewPager and does the
	 * same work as the ViewGroup version.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		ViewPager vp = (ViewPager) container;
		
		if(object instanceof IntroductionFrame){
			IntroductionFrame view = (IntroductionFrame) object;
			vp.removeView(view);
			view.clearIcon();
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(object instanceof IntroductionFrame){
			IntroductionFrame view = (IntroductionFrame) object;
			
			container.removeView(view);
			view.clearIcon();
		}
	}	
}
