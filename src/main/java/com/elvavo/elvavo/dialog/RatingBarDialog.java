/*
 * Shows a title-less rating dialog after a call and reports the chosen star count to analytics.
 * Pressing submit sends a general user-rating event, then a second event keyed on the call type
 * passed to the constructor, and then closes the dialog.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;

public class RatingBarDialog extends Dialog
{
	private RatingBar mRatingGoal;
	private CallManager.CallType mCallType;

	public RatingBarDialog(Context context, CallManager.CallType _callType)
	{
		super(context,R.style.Theme_CustomDialog);
		// The no-title feature has to be requested before setContentView, since Android rejects
		// window features once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.rating_dialog);
		
		mCallType = _callType;
		mRatingGoal = (RatingBar) this.findViewById(R.id.ratingBarView);
		mRatingGoal.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// A user-given rating is never allowed to drop below one star
				if(fromUser && rating < 1) {
					mRatingGoal.setRating(1.0f);
				}				
			}
		});
		
		Button submit = (Button)findViewById(R.id.ratingBar_Submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The float rating is truncated for the event value, so 3.5 stars is sent as 3.
				GoogleAnalyticsManager.getGoogleAnalyticsManager(getContext()).sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.CountEvents.UserRating, (int)mRatingGoal.getRating());
				rateCallType();
				dismiss();
			}
		});
	}
	
	private void rateCallType() {
		// Both on-net types share one event; any other call type sends no per-type event.
		if(mCallType == CallManager.CallType.ONNET || mCallType == CallManager.CallType.ONNET_FACEBOOK) {
			GoogleAnalyticsManager.getGoogleAnalyticsManager(getContext()).sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.CountEvents.OnNetRating, (int)mRatingGoal.getRating());
		}else if(mCallType == CallManager.CallType.OFFNET) {
			GoogleAnalyticsManager.getGoogleAnalyticsManager(getContext()).sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.CountEvents.OffNetRating, (int)mRatingGoal.getRating());
		}
	}
}
