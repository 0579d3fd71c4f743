/*
 * Shows a single voice and video mail switch. It starts checked only when
 * SettingUtil.getNotificationType() is BOTH. A tap on the box or on the popup layout sends the new
 * checked state through IqAsyncTask as SettingType.VoiceVideoMail.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.SettingUtil;

@Keep
public class SettingVoiceVideoMailFragment extends SettingBaseFragment{
	
	private CheckBox voiceVideoMailCheckBox;
	private ViewGroup popupLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with no parent, so the layout params on the XML root are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.settings_voice_video_mail,null);
		
		popupLayout = (ViewGroup) view.findViewById(R.id.layout_voice_video_mail_popup);
		voiceVideoMailCheckBox = (CheckBox) view.findViewById(R.id.checkbox_voice_video_mail);
		
		ClientPreference.Notification.NotificationType notiType = SettingUtil.getNotificationType();
		
		voiceVideoMailCheckBox.setChecked((notiType == ClientPreference.Notification.NotificationType.BOTH));
		
		popupLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the layout does not flip the box, so it is flipped here before the new
				// state is sent. A direct tap on the box flips it by itself.
				voiceVideoMailCheckBox.setChecked(!voiceVideoMailCheckBox.isChecked());
				new IqAsyncTask(SettingVoiceVideoMailFragment.this, voiceVideoMailCheckBox.isChecked(),
						voiceVideoMailCheckBox, SettingType.VoiceVideoMail).execute();
			}
		});
		
		voiceVideoMailCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new IqAsyncTask(SettingVoiceVideoMailFragment.this, voiceVideoMailCheckBox.isChecked(),
						voiceVideoMailCheckBox, SettingType.VoiceVideoMail).execute();
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleResId = R.string.voice_video_mail;
		iconResId = R.drawable.bar_icon_back;
	}
	
	@Override
	public void onDestroyView() {
		// Clears the listeners and drops both view references. The fragment can outlive its view,
		// and this stops it from holding the discarded view hierarchy.
		voiceVideoMailCheckBox.setOnClickListener(null);
		voiceVideoMailCheckBox = null;
		
		popupLayout.setOnClickListener(null);
		popupLayout = null;
		super.onDestroyView();
	}
	
}
