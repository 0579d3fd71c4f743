/*
 * Shows one popup dialog inside a dialog-themed activity, choosing it by the integer "popup_type"
 * extra of the launching intent. onCreate calls a factory method, keeps the result in mPopup and
 * shows it, and the dialogs' dismiss or cancel listeners finish the activity, so the activity
 * stays open only as long as its popup. The voice mail popup can hand off to an audio recorder
 * dialog or to the video recorder. A recorded video comes back through onActivityResult, which
 * sends it to the chat room of the member described by the jid, socialId and socialType extras of
 * the voice mail intent. The static createVerifyDialog launches the activity with type 300.
 */
package com.elvavo.elvavo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.json.ElvavoURLSpan;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.dialog.AudioRecordDialog;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.VerifyDialog;
import com.elvavo.elvavo.dialog.VoiceMailDialog;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedActivity;

import java.io.File;

public class ElvavoPopupActivity extends TrackedActivity {

	public static final String DEBUG_TAG = ElvavoPopupActivity.class
			.getSimpleName();
	private static final String TAG = ElvavoPopupActivity.class.getSimpleName();

	/**
	 * The dialog now on screen. Button handlers dismiss it through this field, and the voice mail
	 * audio button swaps in the recorder dialog.
	 */
	private Dialog mPopup = null;
	/**
	 * These three are set only by createVoiceMailDialog and read later by
	 * createAudioRecorderDialog and onActivityResult, after the voice mail dialog is gone; for
	 * other popup types they stay null.
	 */
	private String mJid = null;
	private String socialId = null;
	private String socialType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreate");

		// This has to be done before super.onCreate() is called so that
		// the Activity appears with our custom theme and not with the default
		// theme.
		setTheme(R.style.CustomDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}

		Intent intent = getIntent();
		// A missing extra defaults to 100, the normal popup. Values outside the cases reach
		// default and leave mPopup null, so no dialog is shown.
		int popupType = intent.getIntExtra("popup_type", 100);

		// 100: normal, 200: voice mail, 300: verify, 400: rate call,
		// 500: Elvavo path, 600: app settings
		switch (popupType) {
		case 100:
			mPopup = createPopupNormal(intent);
			break;

		case 200:
			mPopup = createVoiceMailDialog(intent);
			break;
		case 300:
			String msg = intent.getStringExtra("extra_msg");
			mPopup = createVerifyDialog();
			// The message is applied only when one was supplied; the instanceof check guards the
			// cast because createVerifyDialog is typed to return a plain Dialog.
			if (msg != null && mPopup instanceof VerifyDialog) {
				VerifyDialog verifyDialog = (VerifyDialog) mPopup;
				verifyDialog.setVerifyMsg(msg);
			}
			break;
		case 400:
			mPopup = createRateCallDialog(intent);
			break;
		case 500:
			mPopup = createElvavoPathDialog(intent);
			break;
		case 600:
			mPopup = createAppSettingDialog(intent);
			break;
		default:
			break;
		}

		// The builder-based factories return null when ElvavoDialogFactory gives no builder, so
		// show() is guarded.
		if (mPopup != null) {
			mPopup.show();
		}

		Log.d(DEBUG_TAG, "onCreate End");
	}

	/**
	 * The lifecycle overrides only log each transition before delegating to the superclass.
	 */
	@Override
	protected void onStart() {
		Log.d(DEBUG_TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(DEBUG_TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(DEBUG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(DEBUG_TAG, "onStop");
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Builds a one-button alert from the "title", "info" and "button" extras and returns null if
	 * the factory yields no builder. Because both the dismiss and cancel listeners call finish(),
	 * every way this dialog closes also ends the activity.
	 */
	private Dialog createPopupNormal(Intent intent) {
		AlertDialog alertDialog = null;
		AlertDialog.Builder dialog;
		String btn;
		String tTitle;
		String tMessage;

		dialog = ElvavoDialogFactory.createAlertDialogBuilder(this);
		if (dialog == null) {
			Log.wtf("Cannot create a Elvavo Dialog popup!");
		} else {
			tTitle = intent.getStringExtra("title");
			tMessage = intent.getStringExtra("info");
			btn = intent.getStringExtra("button");

			// With "no_icon" true, any icon set on the factory builder is cleared; otherwise it is
			// kept.
			boolean noIcon = intent.getBooleanExtra("no_icon", false);
			if (noIcon) {
				dialog.setIcon(null);
			}

			// An empty or missing title or message is simply not set, so the builder's defaults
			// remain.
			if (!TextUtils.isEmpty(tTitle)) {
				dialog.setTitle(tTitle);
			}

			if (!TextUtils.isEmpty(tMessage)) {
				dialog.setMessage(tMessage);
			}

			// A null or empty "button" extra falls back to the ALERT_POPUP_OK label. Both branches
			// attach the same dismiss-and-finish handler; only the label differs.
			if (TextUtils.isEmpty(btn))
				dialog.setPositiveButton(R.string.ALERT_POPUP_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								finish();
							}
						});
			else
				dialog.setPositiveButton(btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								finish();
							}
						});

			alertDialog = dialog.create();
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});

			alertDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

		}

		return alertDialog;
	}

	/**
	 * Verify popup: its positive button brings MainActivity forward with the account slide menu
	 * requested. It then dismisses the dialog, and the dismiss listener finishes this activity.
	 */
	private Dialog createVerifyDialog() {
		final VerifyDialog verifyDialog = new VerifyDialog(this);
		verifyDialog
				.setPositiveButtonOnclickListenr(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ElvavoPopupActivity.this,
								MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP lets an existing MainActivity at the top
						// receive the intent through onNewIntent instead of a new instance being
						// stacked. NEW_TASK lets it start from this separate popup task.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						// The menu choice travels as the enum's ordinal, an int, so the receiver
						// must map it back by position.
						intent.putExtra("com.elvavo.elvavo.open_slide_menu",
								MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_ACCOUNT
										.ordinal());
						ElvavoPopupActivity.this.startActivity(intent);
						verifyDialog.dismiss();
					}
				});
		verifyDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						ElvavoPopupActivity.this.finish();
					}
				});
		return verifyDialog;
	}

	private Dialog createRateCallDialog(Intent intent) {
		Log.d(TAG, "call rate dialog");
		return null;
	}

	/**
	 * Like the normal popup, but a non-empty "maaiipath" extra is handed to ElvavoURLSpan.doInApp
	 * when the button is pressed.
	 */
	private Dialog createElvavoPathDialog(Intent intent) {
		AlertDialog alertDialog = null;
		AlertDialog.Builder dialog;
		String btn;
		String tTitle;
		String tMessage;
		final String path;

		dialog = ElvavoDialogFactory.createAlertDialogBuilder(this);
		if (dialog == null) {
			Log.wtf("Cannot create a Elvavo Dialog popup!");
		} else {
			tTitle = intent.getStringExtra("title");
			tMessage = intent.getStringExtra("info");
			btn = intent.getStringExtra("button");
			// Read into a final local so the click handlers below can capture it.
			path = intent.getStringExtra("maaiipath");

			boolean noIcon = intent.getBooleanExtra("no_icon", false);
			if (noIcon) {
				dialog.setIcon(null);
			}

			if (!TextUtils.isEmpty(tTitle)) {
				dialog.setTitle(tTitle);
			}

			if (!TextUtils.isEmpty(tMessage)) {
				dialog.setMessage(tMessage);
			}

			if (TextUtils.isEmpty(btn))
				dialog.setPositiveButton(R.string.ALERT_POPUP_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								// For a non-empty path, doInApp is posted 1000 ms later on a
								// Handler tied to the clicking thread's looper. Dismissing the
								// dialog already triggers the dismiss listener's finish(), so the
								// posted call runs after the popup has gone.
								if (!Strings.isNullOrEmpty(path)) {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											ElvavoURLSpan.doInApp(path);
										}
									}, 1000);

								} else {
									finish();
								}
							}
						});
			else
				dialog.setPositiveButton(btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								if (!Strings.isNullOrEmpty(path)) {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											ElvavoURLSpan.doInApp(path);
										}
									}, 1000);

								} else {
									finish();
								}
							}
						});

			alertDialog = dialog.create();
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});

			alertDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

		}

		return alertDialog;
	}

	/**
	 * App settings popup: the button opens the system application details screen for the "app_pkg"
	 * extra. For example, a package of "com.example.app" gives the data URI
	 * "package:com.example.app".
	 */
	private Dialog createAppSettingDialog(Intent intent) {
		AlertDialog alertDialog = null;
		AlertDialog.Builder dialog;
		String btn;
		String tTitle;
		String tMessage;
		final String pkg;

		dialog = ElvavoDialogFactory.createAlertDialogBuilder(this);
		if (dialog == null) {
			Log.wtf("Cannot create a Elvavo Dialog popup!");
		} else {
			tTitle = intent.getStringExtra("title");
			tMessage = intent.getStringExtra("info");
			btn = intent.getStringExtra("button");
			pkg = intent.getStringExtra("app_pkg");

			boolean noIcon = intent.getBooleanExtra("no_icon", false);
			if (noIcon) {
				dialog.setIcon(null);
			}

			if (!TextUtils.isEmpty(tTitle)) {
				dialog.setTitle(tTitle);
			}

			if (!TextUtils.isEmpty(tMessage)) {
				dialog.setMessage(tMessage);
			}

			if (TextUtils.isEmpty(btn))
				dialog.setPositiveButton(R.string.ALERT_POPUP_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								try {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", pkg,
											null);
									intent.setData(uri);
									startActivity(intent);
								} catch (ActivityNotFoundException activityEx) {
									Log.w(TAG,
											"Activity not found for uninstalling application!");
								}
							}
						});
			else
				dialog.setPositiveButton(btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mPopup != null)
									mPopup.dismiss();
								try {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", pkg,
											null);
									intent.setData(uri);
									startActivity(intent);
								} catch (ActivityNotFoundException activityEx) {
									Log.w(TAG,
											"Activity not found for uninstalling application!");
								}
							}
						});
			// Not cancelable, so the back key and outside touches do not close it and the button
			// is the way out.
			dialog.setCancelable(false);
			alertDialog = dialog.create();
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});

			alertDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

		}

		return alertDialog;
	}

	private Dialog createVoiceMailDialog(Intent intent) {
		// Stored on the activity because the recorder dialog and onActivityResult need the
		// recipient after this dialog has been dismissed.
		mJid = intent.getStringExtra("jid");
		socialType = intent.getStringExtra("socialType");
		socialId = intent.getStringExtra("socialId");
		String tMessage;
		tMessage = intent.getStringExtra("info");

		final VoiceMailDialog voiceMailDialog = new VoiceMailDialog(this);
		// The "info" extra is passed on as the voice error text shown by the dialog.
		voiceMailDialog.setVoipError(tMessage);
		voiceMailDialog
				.setAudioButtonOnclickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dismiss listener is removed first so this dismissal does not finish
						// the activity, letting the recorder dialog take over mPopup. If no
						// recorder dialog is created, the activity finishes here instead.
						voiceMailDialog.setOnDismissListener(null);
						voiceMailDialog.dismiss();
						mPopup = createAudioRecorderDialog();
						if (mPopup != null) {
							mPopup.show();
						} else {
							finish();
						}

					}
				});
		voiceMailDialog
				.setVideoButtonOnclickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As with the audio button, the listener is cleared so dismissing does not
						// end the activity while the video recorder is launched.
						voiceMailDialog.setOnDismissListener(null);
						voiceMailDialog.dismiss();
						if (VideoCameraHelper
								.hasCamera(ElvavoPopupActivity.this)) {
							VideoCameraHelper
									.launchVideoRecorder(ElvavoPopupActivity.this, null);
						} else {
							// With no camera, an OK alert explains it, and finishing waits until
							// that alert is dismissed.
							AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
											ElvavoPopupActivity.this,
											R.string.reminder,
											R.string.CAMERA_NONE_AVAILABLE);
							// With no builder, no alert appears; an error is logged and the activity ends.
							if (builder != null) {
								AlertDialog alert = builder.create();
								alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
								alert.show();
							} else {
								Log.e("Null AlertDialog.Builder!");
								finish();
							}

						}
					}
				});
		voiceMailDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();

					}
				});

		return voiceMailDialog;
	}

	/**
	 * Static entry point that starts this activity as popup type 300, adding "extra_msg" only when
	 * msg is non-null.
	 */
	public static void createVerifyDialog(Context context, String msg) {
		Intent popup = new Intent(context.getApplicationContext(),
				ElvavoPopupActivity.class);
		popup.putExtra("popup_type", 300);
		if (msg != null) {
			popup.putExtra("extra_msg", msg);
		}
		// The intent is started from the application context, not an Activity, which is why
		// NEW_TASK is set. EXCLUDE_FROM_RECENTS keeps the popup out of the recent tasks list.
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(popup);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Only a successful result with request code 112 or 114 is processed; every other result
		// falls through to the final finish().
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 112 || requestCode == 114)) {
			VideoCameraHelper.CameraHelperResult result = VideoCameraHelper
					.processActivityResult(this, requestCode, resultCode, data);

			// A null helper result or a null path ends the activity at once without sending
			// anything.
			if (result == null) {
				finish();
				return;
			}

			// Only videos from source 0 are transcoded before sending
			boolean transcode = (result.getVideoSource() == 0);
			String filePath = result.getVideoPath();
			float videoDuration = result.getVideoDuration();
			if (filePath == null) {
				Log.e(TAG, "Error retrieving returned Data. String extra is null");
				finish();
				return;
			}
			final File storeVideo = new File(filePath);
			Log.d(TAG, filePath);
			if (storeVideo.exists()) {
				Log.d(TAG, "Video file Exists");

				Bitmap thumb = result.getVideoThumbnail();

				ElvavoChatType chatType = null;
				try {
					// A null socialType throws NullPointerException and an unmatched name throws
					// IllegalArgumentException. Both are swallowed here, leaving chatType null.
					chatType = ElvavoChatType.valueOf(socialType.toUpperCase());
				} catch (Exception e) {
				}

				ElvavoChatMember member;
				// A social member is built only when both type and id are present; otherwise the
				// member is identified by the jid alone.
				if (chatType != null && socialId != null) {
					member = new ElvavoChatMember(mJid, socialId, chatType, "");
				} else {
					member = new ElvavoChatMember(mJid);
				}

				// An existing room for the member ID is reused, and one is created only when the
				// lookup returns null.
				ElvavoChatRoom chatroom = ElvavoChatRoom.getChatRoom(member
						.getMemberID());
				if (chatroom == null) {
					chatroom = ElvavoChatRoom.createChatRoom(member);
				}

				ChatRoomFragment.MediaProgressListener ipl = new ChatRoomFragment.MediaProgressListener(this);

				// The float duration is truncated by the cast, so 12.9 seconds is sent as 12. The
				// toast is shown once this call returns.
				chatroom.sendVideo(storeVideo, thumb, (int) videoDuration,
						transcode, true, ipl, null);

				Toast.makeText(this,
						getResources().getString(R.string.VIDEO_SENT),
						Toast.LENGTH_LONG).show();
			} else {
				// A missing file is only logged; the method still reaches the finish() below.
				Log.e(TAG, "File does not exist");
			}
		}

		// Reached on every path that did not return early, so the popup activity always closes
		// after a result.
		finish();

	}

	/**
	 * Passes in the recipient fields stored by createVoiceMailDialog, so it is meaningful only
	 * after that dialog ran. Dismissing the recorder finishes the activity.
	 */
	private Dialog createAudioRecorderDialog() {

		AudioRecordDialog audioRecodeDialog = new AudioRecordDialog(this, mJid,
						socialId, socialType);
		audioRecodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		return audioRecodeDialog;
	}
}
