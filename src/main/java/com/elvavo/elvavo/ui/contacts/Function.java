/*
 * Lists five contact actions. Each one ties three view ids to an icon drawable that getIconResId
 * picks from a CallState. Only FreeCall's icon depends on the state; the other four always return
 * the same drawable.
 */
package com.elvavo.elvavo.ui.contacts;

import com.elvavo.elvavo.R;

public enum Function {
	FreeCall(R.id.iv_freecall, R.id.free_call_txt, R.id.btn_freecall) {
		@Override
		public int getIconResId(CallState callState) {
			// The default branch covers every state except UNABLE, so only UNABLE gets the
			// suspended icon.
			switch (callState) {
			case UNABLE:
				return R.drawable.profile_free_call_suspend;
			default:
				return R.drawable.profile_free_call;
			}
		}
	},
	VideoCall(R.id.iv_videocall, R.id.video_call_txt, R.id.btn_videocall) {
		@Override
		public int getIconResId(CallState callState) {
			return R.drawable.profile_video_call;
		}
	},
	FreeChat(R.id.iv_free_chat, R.id.free_chatl_txt, R.id.btn_free_chat) {
		@Override
		public int getIconResId(CallState callState) {
			return R.drawable.profile_im;
		}
	},
	ElvavoOut(R.id.iv_elvavoOut, R.id.call_cost, R.id.btn_elvavoOut) {
		@Override
		public int getIconResId(CallState callState) {
			return R.drawable.profile_maaiiout;
		}
	},
	ElvavoSms(R.id.iv_elvavoSms, R.id.sms_cost, R.id.btn_elvavoSms) {
		@Override
		public int getIconResId(CallState callState) {
			return R.drawable.profile_maaiisms;
		}
	},;
	
	private final int mButtonId;
	private final int mLabelId;
	private final int mLayoutId;

	/**
	 * Each constant passes its iv_ id first, which getButtonId returns, and its btn_ id third,
	 * which getLayoutId returns.
	 */
	Function(final int buttonId, final int labelId, final int layoutId) {
		mButtonId = buttonId;
		mLabelId = labelId;
		mLayoutId = layoutId;
	}
	
	public abstract int getIconResId(final CallState callState);

	public final int getButtonId() {
		return mButtonId;
	}

	public final int getLabelId() {
		return mLabelId;
	}

	public final int getLayoutId() {
		return mLayoutId;
	}
}
