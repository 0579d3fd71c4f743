/*
 * Shows chat-message notifications as overlay windows added straight to the WindowManager.
 * showNewMessageNotification submits a GetNotificationInfoTask that reads the room, preferences
 * and sender into a NotificationInfoHolder, and its callback posts a runnable to
 * ElvavoServiceExecutor that chooses between a pop-up (shown over the lock screen or home screen,
 * as two preferences allow) and an in-app banner (shown while the app is in front and unlocked).
 * Each kind has one view field and one 5-second CountDownTimer: a new message while the timer is
 * live reuses the view and restarts the timer, while closing, tapping or expiry removes the view
 * and clears both fields. The static layout params are shared by every show, and the banner's
 * vertical margin is recomputed before each in-app show.
 */
package com.elvavo.elvavo.notification;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.m800.msme.impl.M800ClientFeature;
import com.elvavo.chat.message.IM800Message;
import com.m800.sdk.IM800Room;
import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.image.Gender;
import com.elvavo.elvavo.utils.image.ImageDownloader;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.elvavo.utils.image.ImageRadius;
import com.elvavo.utils.ElvavoRunnable;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * One shared instance from getInstance, whose fields track at most one pop-up view and one banner
 * view at a time.
 */
public class CustomNotificationManager {
	private static final String TAG = "CustomNotificationManager";
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static CustomNotificationManager INSTANCE = null;
	
	/**
	 * Reused for every banner; setParamsVerticalMargin overwrites verticalMargin in place, so the
	 * last value computed stays until the next in-app show recomputes it.
	 */
	private static final WindowManager.LayoutParams InAppNotificationParams = new WindowManager.LayoutParams();
	/**
	 * No gravity is set here, so the pop-up keeps the LayoutParams default placement, unlike the
	 * top-anchored banner.
	 */
	private static final WindowManager.LayoutParams PopUpNotificationParams = new WindowManager.LayoutParams();
	
	/**
	 * Packages counted as the home screen by shouldShowPopUpNotification, besides any package
	 * whose name contains "launcher".
	 */
	private static final List<String> LAUNCHER_APP_NAMES = new ArrayList<String>();

	static {
		InAppNotificationParams.gravity = Gravity.TOP;
		
		InAppNotificationParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		InAppNotificationParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// NOT_TOUCH_MODAL lets touches outside the banner reach the windows behind it, and
		// NOT_FOCUSABLE leaves key input with the app underneath.
		InAppNotificationParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		InAppNotificationParams.windowAnimations = android.R.style.Animation_Toast;
		
		InAppNotificationParams.format = PixelFormat.TRANSLUCENT;
		
		// Fraction of the screen height; this start value is replaced each time
		// setParamsVerticalMargin finds a MainActivity.
		InAppNotificationParams.verticalMargin = 0.1f;
		
		// Fraction of the screen width applied as the banner's side margin.
		InAppNotificationParams.horizontalMargin = 0.05f;
		
		PopUpNotificationParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		PopUpNotificationParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		PopUpNotificationParams.windowAnimations = android.R.style.Animation_Toast;
		
		PopUpNotificationParams.format = PixelFormat.TRANSLUCENT;
		
		// TURN_SCREEN_ON and SHOW_WHEN_LOCKED let the pop-up light the screen and appear over the
		// keyguard, which the locked-screen case of shouldShowPopUpNotification depends on.
		PopUpNotificationParams.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				  						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				  						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				  						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		// Window type depends on the API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Both kinds get the same window type from API 23 on, while older levels give them two
			// different types.
			InAppNotificationParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			PopUpNotificationParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			InAppNotificationParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			PopUpNotificationParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}
		
		// Set up list of launcher app names
		LAUNCHER_APP_NAMES.add("com.android.launcher");
		LAUNCHER_APP_NAMES.add("com.lge.launcher2");
		LAUNCHER_APP_NAMES.add("com.google.android.googlequicksearchbox");
		LAUNCHER_APP_NAMES.add("com.htc.launcher");
		LAUNCHER_APP_NAMES.add("com.teslacoilsw.launcher");
		LAUNCHER_APP_NAMES.add("com.sec.android.app.launcher");
	}

	/**
	 * Banner view currently added to the WindowManager, or null; it is set only after addView
	 * succeeds and cleared whenever the view is removed.
	 */
	private View mInAppNotification;
	
	/**
	 * Live countdown for the banner, or null; showInAppNotification reuses the banner only when
	 * both this and the view are non-null.
	 */
	private CountDownTimer mInAppTimer;
	
	/**
	 * Pop-up view currently added to the WindowManager, or null, kept under the same rules as the
	 * banner field.
	 */
	private View mPopUpNotification;
	
	/**
	 * Live countdown for the pop-up, or null; null with a non-null view makes the next show remove
	 * and rebuild the view.
	 */
	private CountDownTimer mPopUpTimer;
	
	/**
	 * Collects everything one message's notification needs and hands it to the Callback exactly
	 * once, provided context, message and callback are all non-null.
	 */
	private static class GetNotificationInfoTask extends ElvavoRunnable {
		private Context mContext;
		private ElvavoMessage mMessage;
		private Callback mCallback;
		
		/**
		 * Built in run only when a notification will show, so getSenderName and getMessageContent
		 * must run after it is set.
		 */
		private EmojiImageGetter mEmojiGetter;
		
		private GetNotificationInfoTask(Context context, ElvavoMessage message, Callback callback) {
			mContext = context;
			mMessage = message;
			mCallback = callback;
		}
		
		@Override
		public void run() {
			// If any of the three inputs is null the task ends without calling back, so that
			// message gets no notification at all.
			if (mContext != null & mMessage != null & mCallback != null) {
				NotificationInfoHolder info = new NotificationInfoHolder();
				
				ElvavoChatRoom chatRoom = ElvavoChatRoom.getChatRoom(mMessage.getRoomId());

				// True for any room that is not a group, and for a group whose smart notification
				// is off; an unknown room id gives a null room and therefore false. Example: a
				// group with smart notification on yields false.
				info.shouldShowCustomNotification = chatRoom != null &&
												    (chatRoom.getType() != IM800Room.RoomType.GROUP ||
												    !chatRoom.isSmartNotificationEnabled());

				if (info.shouldShowCustomNotification) {
					mEmojiGetter = new EmojiImageGetter(12, mContext);
					
					// Check if we should show message preview
					info.shouldShowPreviewMsg = PrefStore.getBoolean("app_setting_show_popup_preview", true);
					
					// Messages
					info.messageContent = getMessageContent(info.shouldShowPreviewMsg);
					
					// Sender's name
					info.senderName = getSenderName(chatRoom);
					
					// The chat room that the new message belongs to
					info.chatRoomID = chatRoom.getRoomId();
					
					// Sender's profile picture holder
					info.profileImageHolder = getProfileImageHolder();
				}
				
				// Called even when nothing should show; the holder then carries only the false
				// flag, and the callback checks it.
				mCallback.onPrepareFinished(info);
			}
		}
		
		/**
		 * Team addresses show the admin-box title in place of the participant's name, and group
		 * rooms append "@" and the room name, so "Ann" in room "Hiking" becomes "Ann@Hiking"
		 * before emoji spans are applied.
		 */
		private CharSequence getSenderName(ElvavoChatRoom chatRoom) {
			ElvavoChatMember sender = mMessage.getParticipant();
			String senderName = null;
			
			if (ChatConstant.isTeamAddress(sender.getJid())) {
				senderName = mContext.getString(R.string.ADMINBOX_TITLE);
			} else {
				senderName = sender.getDisplayName();
			}
			
			if (chatRoom.getType() == IM800Room.RoomType.GROUP) {
				senderName = senderName + "@" + chatRoom.getRoomName();
			}
			
			return ElvavoEmoticonUtils.toSpannable(senderName, mEmojiGetter);
		}
		
		/**
		 * With preview on, the message data is formatted with the generic "you have a message"
		 * string passed along; with preview off only that generic string is used, so the message
		 * text never reaches the window.
		 */
		private CharSequence getMessageContent(boolean shouldShowPreviewMsg) {
			CharSequence messageContent = shouldShowPreviewMsg ?
					ElvavoEmoticonUtils.toSpannable(
							ChatRoomUtil.formatMessage(mContext, mMessage.getData(), ChatRoomUtil.TextUsage.Default,
									mContext.getResources().getString(R.string.notification_you_have_message), -1), mEmojiGetter)
					: mContext.getResources().getString(R.string.notification_you_have_message);
			
			return messageContent;
		}
		
		/**
		 * Picks the default drawable, social id, gender and image user types for ImageDownloader.
		 * It reads getSender, while getSenderName reads getParticipant.
		 */
		private ImageHolder getProfileImageHolder() {
			ElvavoChatMember sender = mMessage.getSender();
			String jId = sender.getJid();
			
			// The UserType list
			Stack<ImageDownloader.UserType> userTypeStack = new Stack<ImageDownloader.UserType>();
			
			// Default profile image resource id
	        int defaultImage = -1;
	        
	        // In case the sender is a social account
	        String socialId = null;
	        
	        // The user's gender
	        Gender gender = null;
			
			DBUserProfile dbUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(jId);

			// Set default profile icon according to the message type
			if (ChatConstant.isTeamAddress(jId) ||
				mMessage.getContentType() == IM800Message.MessageContentType.unsupport) {
				// Team senders and unsupported content get the system icon and an empty user-type
				// stack.
				defaultImage = com.elvavo.elvavo.R.drawable.conf_system_chatroom_icon;
			} else {
				switch (sender.getType()) {
				case SYSTEM_TEAM:
					defaultImage = com.elvavo.elvavo.R.drawable.conf_system_chatroom_icon;
					userTypeStack.add(ImageDownloader.UserType.ELVAVO);
					break;
					
				case FACEBOOK:
					// When toManagedObject returns null the break below is skipped and control
					// falls through to default, so the sender is handled like a regular user with
					// a gender.
					DBSocialContact dbSocialContact = (DBSocialContact) sender.toManagedObject();
					
					if (dbSocialContact != null) {
						defaultImage = com.elvavo.elvavo.R.drawable.ico_facebook_user;
						socialId = dbSocialContact.getSocialId();
						userTypeStack.push(ImageDownloader.UserType.SOCIAL);
						break;
					}
					
				default:
			        // A sender with no stored profile gets UNDEFINED gender.
			        if (dbUserProfile == null) {
			        	gender = Gender.UNDEFINED;
			        } else {
			        	gender = Gender.getGenderByIndex(dbUserProfile.getGender());
			        }
			        userTypeStack.push(ImageDownloader.UserType.ELVAVO);
				}
			}
			
			// defaultImage stays -1 only on the default path, which is also the only path that
			// sets gender; loadProfileThumbnail relies on this pairing when it falls back to the
			// gender icon.
			ImageHolder imageHolder = new ImageHolder(
	        		ImageDownloader.DisplayType.PROFILE,
	        		userTypeStack, -1L, jId, socialId, null, gender,
	        		defaultImage);
			
			return imageHolder;
		}
		
		interface Callback {
			public void onPrepareFinished(NotificationInfoHolder info);
		}
	}
	
	private CustomNotificationManager() {}
	
	public static CustomNotificationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CustomNotificationManager();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Whatever the screen state, the pop-up is tried first and the banner only when the pop-up
	 * declines, so the two never show for the same message.
	 */
	public synchronized void showNewMessageNotification(final Context context, final ElvavoMessage newMessage) {
		ElvavoRunnable taskRunner = new GetNotificationInfoTask(context, newMessage, new GetNotificationInfoTask.Callback() {
			@Override
			public void onPrepareFinished(final NotificationInfoHolder info) {
				if (info.shouldShowCustomNotification) {
					ElvavoServiceExecutor.post(new Runnable() {
						@Override
						public void run() {
							ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
							// Index 0 of this list is the foreground task. The list may be empty,
							// so both checks below check its size before reading it.
							List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
							
							// Example: locked screen with the lock preference on gives a pop-up;
							// unlocked inside this app fails the home-screen test unless the app's
							// package counts as a launcher, and falls to the banner check.
							if (shouldShowPopUpNotification(taskInfo, context)) {
								showPopUpNotification(context, info);
							} else if (shouldShowInAppNotification(taskInfo, context)) {
								showInAppNotification(context, info);
							}
						}
					});
				}
			}
		});
		
		taskRunner.submit();
	}
	
	/**
	 * When no banner is shown, the window is left untouched. The timer is cancelled and dropped
	 * either way.
	 */
	public synchronized void removeInAppNotification(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (mInAppNotification != null) {
			windowManager.removeView(mInAppNotification);
			mInAppNotification = null;
		}
		
		if (mInAppTimer != null) {
			mInAppTimer.cancel();
		}
		// Cleared even when no timer ran, so the next showInAppNotification always builds a fresh
		// banner.
		mInAppTimer = null;
	}
	
	/**
	 * Removes the pop-up if one is added and cancels and clears its timer, leaving the window
	 * untouched when none is shown.
	 */
	public synchronized void removePopUpNotification(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (mPopUpNotification != null) {
			windowManager.removeView(mPopUpNotification);
			mPopUpNotification = null;
		}
		
		if (mPopUpTimer != null) {
			mPopUpTimer.cancel();
		}
		mPopUpTimer = null;
	}
	
	/**
	 * Three cases: a view with a live timer is updated in place and its countdown restarted; a
	 * view without a timer is removed and rebuilt; no view means a new one is built.
	 */
	private void showPopUpNotification(final Context context, final NotificationInfoHolder info) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (mPopUpNotification != null) {
			if (mPopUpTimer != null) {
				mPopUpTimer.cancel();
				
				// The pop-up keeps its ViewHolder on notification_container, not the root, because
				// that container's click listener reads the tag from the clicked view.
				ViewHolder holder = (ViewHolder) mPopUpNotification.findViewById(R.id.notification_container).getTag();
				holder.senderNameTextView.setText(info.senderName);
				holder.messageTextView.setText(info.messageContent);
				// The room id is replaced too, so tapping opens the room of the newest message.
				holder.chatRoomID = info.chatRoomID;
				
				// Load profile picture
				loadProfileThumbnail(context, holder.thumbnailView, info.profileImageHolder);
				
				// Start after cancel runs a new full 5-second countdown from now.
				mPopUpTimer.start();
			} else {
				windowManager.removeView(mPopUpNotification);
				mPopUpNotification = null;
			}
		} 
		
		// Reached with a null field either because no pop-up existed or because the branch above
		// just removed a stale one.
		if (mPopUpNotification == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View notificationView = inflater.inflate(R.layout.pop_up_notification, null);
			
			ViewHolder holder = new ViewHolder();
			
			notificationView.findViewById(R.id.notification_container).setTag(holder);
			holder.senderNameTextView = (TextView) notificationView.findViewById(R.id.notification_user_name);
			holder.messageTextView = (TextView) notificationView.findViewById(R.id.notification_chat_message);
			holder.senderNameTextView.setText(info.senderName);
			holder.messageTextView.setText(info.messageContent);
			holder.chatRoomID = info.chatRoomID;
			
			// Load profile picture
			holder.thumbnailView = (ImageView) notificationView.findViewById(R.id.notification_thumbnail);
			loadProfileThumbnail(context, holder.thumbnailView, info.profileImageHolder);
				
			// OnClick listeners
			notificationView.findViewById(R.id.notification_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.notification_close) {
						// Close pop up notification
						if (mPopUpNotification != null) {
							windowManager.removeView(mPopUpNotification);
							mPopUpNotification = null;
							mPopUpTimer.cancel();
							mPopUpTimer = null;
						}
					}
				}
			});
			
			notificationView.findViewById(R.id.notification_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any failure in removal or starting the activity is logged and swallowed, so
					// the tap does not crash the app.
					try {
						ViewHolder holder = (ViewHolder) v.getTag();
						
						// Close pop up notification
						windowManager.removeView(mPopUpNotification);
						mPopUpNotification = null;
						mPopUpTimer.cancel();
						mPopUpTimer = null;
						
						// Open MainActivity
						Intent openChatRoom = new Intent(context, MainActivity.class);
						// NEW_TASK is required when starting an activity from a Context that is
						// not an Activity.
						openChatRoom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The menu option travels as its enum ordinal int, with the room id as a
						// second extra.
						openChatRoom.putExtra("com.elvavo.elvavo.open_slide_menu",
								MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
						
						// Set chat room ID
						openChatRoom.putExtra("com.elvavo.elvavo.open_chatroom", holder.chatRoomID);
						
						// Start Main Activity
						context.startActivity(openChatRoom);
					} catch (Exception e) {
						Log.e(TAG, "Failed to startActivity", e);
					}
				}
			});
			
			// The field is set only after addView returns, so a failed add leaves it null.
			windowManager.addView(notificationView, PopUpNotificationParams);
			mPopUpNotification = notificationView;
			
			// Interval equals the total, so onTick does no work and the only effect is onFinish
			// after 5 seconds, which removes the view and clears the timer.
			mPopUpTimer = new CountDownTimer(5*1000, 5*1000) {
				@Override
				public void onTick(long millisUntilFinished) {}

				@Override
				public void onFinish() {
					if (mPopUpNotification != null) {
						// Remove the pop up notification on the top of window
						windowManager.removeView(mPopUpNotification);
						mPopUpNotification = null;
					}
					
					mPopUpTimer = null;
				}
			};
			
			mPopUpTimer.start();
		}
	}
	
	private void showInAppNotification(final Context context, final NotificationInfoHolder info) {
		// Runs first so a newly added banner sits below the current action bar; a reused banner
		// keeps the placement it was added with, since its params are not updated.
		setParamsVerticalMargin(context);
		
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (mInAppNotification != null) {
			if (mInAppTimer != null) {
				mInAppTimer.cancel();
				
				// The banner's ViewHolder sits on the root view, which is also where its click
				// listener is attached.
				ViewHolder holder = (ViewHolder) mInAppNotification.getTag();
				holder.senderNameTextView.setText(info.senderName);
				holder.messageTextView.setText(info.messageContent);
				holder.chatRoomID = info.chatRoomID;
				
				// Load profile picture
				loadProfileThumbnail(context, holder.thumbnailView, info.profileImageHolder);
				
				// Restarts the full 5-second countdown for the updated banner.
				mInAppTimer.start();
			} else {
				windowManager.removeView(mInAppNotification);
				mInAppNotification = null;
			}
		} 
		
		if (mInAppNotification == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View notificationView = inflater.inflate(R.layout.in_app_notification, null);
			
			ViewHolder holder = new ViewHolder();
			
			notificationView.setTag(holder);
			holder.senderNameTextView = (TextView) notificationView.findViewById(R.id.notification_user_name);
			holder.messageTextView = (TextView) notificationView.findViewById(R.id.notification_chat_message);
			holder.senderNameTextView.setText(info.senderName);
			holder.messageTextView.setText(info.messageContent);
			holder.chatRoomID = info.chatRoomID;
			
			// Load profile picture
			holder.thumbnailView = (ImageView) notificationView.findViewById(R.id.notification_thumbnail);
			loadProfileThumbnail(context, holder.thumbnailView, info.profileImageHolder);
				
			// OnClick listeners
			notificationView.findViewById(R.id.notification_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.notification_close) {
						// Close In-App Notification
						if (mInAppNotification != null) {
							windowManager.removeView(mInAppNotification);
							mInAppNotification = null;
							mInAppTimer.cancel();
							mInAppTimer = null;
						}
					}
				}
			});
			
			notificationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping needs a live MainActivity; with none, or when the room cannot be
					// found, the banner stays until it expires, and any exception is logged.
					ViewHolder holder = (ViewHolder) v.getTag();
					
					MainActivity mainActivity = MainActivity.getInstance();
					
					if (mainActivity != null) {
						try {
							ChatRoomFragment fragment = (ChatRoomFragment) mainActivity.getFragment(ChatRoomFragment.class);
							// A new ManagedObjectContext is made on each tap to look up the room
							// from the id stored on the holder.
							com.elvavo.chat.room.ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(holder.chatRoomID, new ManagedObjectContext(), null);
							
							if (chatRoom != null) {
								fragment.setChatRoom2(chatRoom);
								
								// Close In-App Notification
								if (mInAppNotification != null) {
									windowManager.removeView(mInAppNotification);
								}
								
								// Fields are cleared even if the view was already gone, so the
								// next show builds a new banner.
								mInAppNotification = null;
								mInAppTimer.cancel();
								mInAppTimer = null;
								
								// Switch to ChatRoomFragment
								mainActivity.switchContent(fragment, true);
							}
						} catch (Exception e) {
							Log.e(TAG, "Failed to switch to ChatRoomFragment with id=" + holder.chatRoomID, e);
						}
						
					}
				}
			});
			
			windowManager.addView(notificationView, InAppNotificationParams);
			mInAppNotification = notificationView;
			
			// Same single-shot 5-second timer as the pop-up: no tick work, removal in onFinish.
			mInAppTimer = new CountDownTimer(5*1000, 5*1000) {
				@Override
				public void onTick(long millisUntilFinished) {}

				@Override
				public void onFinish() {
					if (mInAppNotification != null) {
						// Remove the In-App notification on the top of window
						windowManager.removeView(mInAppNotification);
						mInAppNotification = null;
					}
					
					mInAppTimer = null;
				}
			};
			
			mInAppTimer.start();
		}
	}
	
	/**
	 * Reads the top task's package, or null when the list is empty, and tests it against the
	 * launcher names. Example: unlocked, unlock preference on, top package "com.example.launcher3"
	 * contains "launcher" and returns true.
	 */
	private boolean shouldShowPopUpNotification(List<ActivityManager.RunningTaskInfo> taskInfo, Context context) {
		String packageName = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity.getPackageName();
		
		Log.d(TAG, "Top app is " + packageName);
		
		// Whether the screen is locked or not
		boolean isScreenLocked = isScreenLocked(context);
		
		// Get setting - Whether we should show pop up notification when user's device is locked
		boolean canShowPopUpWhenScreenLocked = PrefStore.getBoolean(
				"app_setting_show_popup_screen_lock", false);
		
		// Get setting - Whether we should show pop up notification when user's device is unlocked
		boolean canShowPopUpWhenScreenUnlocked = PrefStore.getBoolean(
				"app_setting_show_popup_screen_unlock", false);
		
		// Check if the top app is home screen
		boolean isInHomeScreen = LAUNCHER_APP_NAMES.contains(packageName)
								|| (packageName != null && packageName.contains("launcher"));
		
		Log.d(TAG, "isScreenLocked=" + isScreenLocked +
				   " canShowPopUpWhenScreenLocked=" + canShowPopUpWhenScreenLocked +
				   " canShowPopUpWhenScreenUnlocked=" + canShowPopUpWhenScreenUnlocked +
				   " isInHomeScreen=" + isInHomeScreen);
		
		// Should pop up notification show it self
		return (isScreenLocked && canShowPopUpWhenScreenLocked) ||
		 	   (!isScreenLocked && canShowPopUpWhenScreenUnlocked && isInHomeScreen);
	}
	
	/**
	 * From API 23 the app's own foreground flag decides; on older levels the top task must be this
	 * package (ignoring case) and the M800 app state must equal 0. A locked screen always gives
	 * false.
	 */
	private boolean shouldShowInAppNotification(List<ActivityManager.RunningTaskInfo> taskInfo, Context context) {
		// Whether the screen is locked or not
		boolean isScreenLocked = isScreenLocked(context);
		
		boolean isInMyApp = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isInMyApp = ApplicationClass.isAppInForeground();
		} else {
			isInMyApp = !taskInfo.isEmpty() &&
						taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName()) &&
						(M800ClientFeature.getInstance().getAppState() == 0);
		}
		
		return !isScreenLocked && isInMyApp;
	}
	
	/**
	 * Counts the screen as locked if keyguard input is restricted, or, from API 16, if the
	 * keyguard reports itself locked.
	 */
	private boolean isScreenLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode() ||
			   ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && keyguardManager.isKeyguardLocked());
	}
	
	/**
	 * Turns the action bar height, plus a call widget while a call session exists, into a fraction
	 * of the screen height below the status bar. With no MainActivity the previous margin is kept
	 * and an error is logged.
	 */
	private void setParamsVerticalMargin(Context context) {
		MainActivity mainActivity = MainActivity.getInstance();
		
		if (mainActivity != null) {
			// Calculate height of the action bar
			int actionBarHeight = mainActivity.getSupportActionBar().getHeight();
			
			// Check if there is a call
			if (CallManager.getInstance().getCallSession() != null) {
				// Action bar including call widget
				int elvavoCallWidgetHeight = (int) TypedValue.
						applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, mainActivity.getResources().getDisplayMetrics());
				
				actionBarHeight += elvavoCallWidgetHeight;
			}
			
			Rect rectangle = new Rect();
			Window window = mainActivity.getWindow();
			
		    // The top of MainActivity's visible frame is taken as the status-bar height and
		    // removed from the screen height in the divisor.
		    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		    
		    // Calculate height of the status bar
		    int statusBarHeight = rectangle.top;
			
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			
			int screenHeight = screenSize.y;
			
				// The margin is a fraction of the screen height, so pixels are divided by the
				// height: an action bar of 168px plus a 75px call widget and rectangle.top of 72
				// give 243 / (1920 - 72) = 243 / 1848 ≈ 0.131. The static
				// params keep this value for later shows.
				InAppNotificationParams.verticalMargin = ((float) actionBarHeight / (screenHeight-statusBarHeight));
			Log.d(TAG, "statusBarHeight=" + statusBarHeight +
					   " actionBarHeight=" + actionBarHeight +
					   " screenHeight=" + screenHeight);
			
			Log.d(TAG, "Set vertical margin to " + InAppNotificationParams.verticalMargin);
		} else {
			Log.e(TAG, "Failed to get StatusBar height!");
		}
	}
	
	/**
	 * When loadPicture returns false, a rounded default is shown: the holder's drawable if set,
	 * otherwise the gender icon, which holders without a drawable always carry.
	 */
	private void loadProfileThumbnail(Context context, ImageView view, ImageHolder imageHolder) {
		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		
		if (!imageDownloader.loadPicture(view, imageHolder)) {
			
			int defaultImage = (imageHolder.defaultImage != -1) ? imageHolder.defaultImage : imageHolder.gender.getIcon();
			
			BitmapDisplayer bitmapDisplayer =
					new RoundedBitmapDisplayer(ImageRadius.ContactListIcon.getRadius(context));
			
			imageDownloader.displayImageResource(imageHolder.displayType, defaultImage,
					new ImageViewAware(view), bitmapDisplayer);
		}
	}
	
	/**
	 * When shouldShowCustomNotification is false, every other field keeps its default null or
	 * false.
	 */
	private static class NotificationInfoHolder {
		boolean shouldShowPreviewMsg;
		
		boolean shouldShowCustomNotification;
		
		CharSequence messageContent;
		
		CharSequence senderName;
		
		String chatRoomID;
		
		ImageHolder profileImageHolder;
	}
	
	/**
	 * Stored as a view tag; its chatRoomID is overwritten on reuse so a tap always targets the
	 * latest message's room.
	 */
	private static class ViewHolder {
		private TextView senderNameTextView;
		private TextView messageTextView;
		private ImageView thumbnailView;
		private String chatRoomID;
	}
}
