/*
 * Sends one image or video, shared into the app, to a single member's chat on a background thread.
 * doInBackground finds or creates the chat room and, by media type, either loads, rotates,
 * thumbnails and saves a copy of the image, or wraps the video in an UploadItem and reads its
 * duration and a frame for the thumbnail. These results are kept in fields and read by
 * onPostExecute, which sends the media with a progress listener, or on failure clears the
 * selection and shows a generic error. File paths that resolve into the app's own data directory
 * are refused.
 */
package com.elvavo.elvavo.receive;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.filetransfer.FileManager;
import com.elvavo.filetransfer.TransferImageUtils;
import com.elvavo.filetransfer.UploadItem;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SendMediaAsyncTask extends AsyncTask<Void, Void, Void>
{
	ReceiveContentActivity mOwnerActivity;
	ElvavoChatMember member;
	boolean isLast;
	private UploadItem mUploadItem;
	private final int THUMBNAIL_SMALL_DIM = 150;
	private final int THUMBNAIL_LARGE_DIM = 200;
	private final int IMAGE_LARGE_DIM = 800;
	Bitmap bitmap, mThumbnail;
	Uri mMediaURI = null;
	boolean isError = false;
	ElvavoChatRoom mChatRoom = null;
	private ReceiveContentActivity.ReceiveType mMediaType;
	private int mVideoDuration = 0;
	
	public SendMediaAsyncTask(ElvavoChatMember _m, boolean _isLast, ReceiveContentActivity _ownerActivity, ReceiveContentActivity.ReceiveType mediaType, Uri _mediaURI)
	{
		member = _m;
		isLast = _isLast;
		mOwnerActivity = _ownerActivity;
		mMediaURI = _mediaURI;
		mMediaType = mediaType;
		// The dialog must exist before onPreExecute, which uses it without a null check.
		if(_ownerActivity.getDialog() == null)
		{
			_ownerActivity.createNewDialog();
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		mOwnerActivity.getDialog().setMessageRes(R.string.PLEASE_WAIT);
		mOwnerActivity.getDialog().setCancelable(false);
		mOwnerActivity.getDialog().showProgress();
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		if(member != null)
		{
			mChatRoom = ElvavoChatRoom.getChatRoom(member.getMemberID());
			if(mChatRoom == null)
			{
				mChatRoom = ElvavoChatRoom.createChatRoom(member);
			}
			
			switch (mMediaType) {
				case IMAGE:
					if(mMediaURI != null)
					{
						String mediaFilePath = getMediaPath(mMediaURI);
						// A content URI for which the media store has no row yields a null path
						// and is reported as an error.
						if(mediaFilePath == null)
						{
							Log.e("Intent path is null");
							isError = true;
						}
						else if(isInAppDataDir(mediaFilePath))
						{
							Log.e("SendMediaAsyncTask", "Media path is not accessible: " + mediaFilePath);
							isError = true;
						}
						else
						{
							try
							{
								// FileUtil.loadBitmap receives IMAGE_LARGE_DIM for both size
								// arguments; a null result is taken as an unreadable image.
								bitmap = FileUtil.loadBitmap(mediaFilePath, IMAGE_LARGE_DIM, IMAGE_LARGE_DIM);
								if (bitmap == null)
								{
									Log.d("Invalid image");
									isError = true;
								}
								else {
		
									ExifInterface exif;
									exif = new ExifInterface(mediaFilePath);
			
									// A missing orientation tag counts as normal, leaving rotate
									// at 0; flipped and transposed orientations also fall through
									// to 0.
									int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
									int rotate = 0;
			
									switch (orientation) {
									case ExifInterface.ORIENTATION_ROTATE_270:
										rotate = 270;
										break;
									case ExifInterface.ORIENTATION_ROTATE_180:
										rotate = 180;
										break;
									case ExifInterface.ORIENTATION_ROTATE_90:
										rotate = 90;
										break;
									}
			
									Log.d("rotate:" + rotate);
									if (rotate != 0) {
										Matrix mat =  new Matrix();
										mat.postRotate(rotate);
										// The bitmap is replaced by a rotated, filtered copy, so
										// an 800x600 bitmap tagged ROTATE_90 becomes 600x800.
										bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
									}
									// The thumbnail is taken after rotation so it has the same
									// orientation as the sent image.
									mThumbnail = TransferImageUtils.createScaledImage(bitmap, THUMBNAIL_LARGE_DIM, THUMBNAIL_SMALL_DIM, 0);
									String fileName = FileManager.genFileName() + ".jpeg";
									// A JPEG copy at quality 100 is saved under a generated name
									// in the image directory, and the scan makes it visible to the
									// media store.
									FileUtil.saveBitmap(FileUtil.FileType.Image, fileName, bitmap, Bitmap.CompressFormat.JPEG, 100);
									String[] paths = new String[]{ FileUtil.getImageDir().getAbsolutePath() + File.separator + fileName };
									MediaScannerConnection.scanFile(mOwnerActivity, paths, null, null);
								}
							}
							catch (IOException ex)
							{
								Log.e("SendMediaAsyncTask", ex);
								isError = true;
							}
						}
					}
					break;
				case VIDEO:
					// Only file URIs are checked here; one with no path or resolving into the app
					// data directory is refused, while content URIs go on to UploadItem.
					if(mMediaURI != null && "file".equals(mMediaURI.getScheme())
							&& (mMediaURI.getPath() == null || isInAppDataDir(mMediaURI.getPath())))
					{
						Log.e("SendMediaAsyncTask", "Media path is not accessible: " + mMediaURI);
						isError = true;
						break;
					}
					try
					{
						mUploadItem = UploadItem.create(mMediaURI, mOwnerActivity);
					}
					catch(FileNotFoundException ex)
					{
						Log.e("SendMediaAsyncTask", ex);
						isError = true;
						break;
					}

					MediaMetadataRetriever mMetaRet = null;
					try
					{
						mMetaRet = new MediaMetadataRetriever();
						mMetaRet.setDataSource(mOwnerActivity, mMediaURI);
						String timeStamp = mMetaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if (!Strings.isNullOrEmpty(timeStamp))
						{
							// The duration value is in milliseconds and stays so until
							// onPostExecute divides it.
							mVideoDuration = Integer.parseInt(timeStamp);
						}
						Log.d("SendMediaAsyncTask", "Extracted video duration: " + mVideoDuration);
						
						Bitmap bmp = mMetaRet.getFrameAtTime();
						if (bmp != null)
						{
							mThumbnail = TransferImageUtils.createScaledImage(bmp, THUMBNAIL_LARGE_DIM, THUMBNAIL_SMALL_DIM, 0);
						}
					}
					catch(Exception ex)
					{
						Log.e("SendMediaAsyncTask", ex);
						isError = true;
					}
					finally
					{
						// The retriever is released in finally so it is freed even when reading
						// metadata failed.
						if(mMetaRet != null)
						{
							try
							{
								mMetaRet.release();
							}
							catch (IOException ex)
							{
								Log.w("SendMediaAsyncTask", "Cannot release the retriever: " + ex);
							}
						}
					}

					break;
				// Any other media type sets no error, so onPostExecute sends nothing but still
				// navigates when isLast is set.
				default:
					break;	
			}
		}
		else
		{
			isError = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void _res)
	{
		if (!isError)
		{
			ChatRoomFragment.MediaProgressListener ipl = new ChatRoomFragment.MediaProgressListener(mOwnerActivity);
			
			if(mMediaType == ReceiveContentActivity.ReceiveType.IMAGE)
			{
				mChatRoom.sendImage(bitmap,mThumbnail, ipl);
			}
			else if (mMediaType == ReceiveContentActivity.ReceiveType.VIDEO)
			{
				// Duration is passed in seconds, so 12500 ms becomes 12.5.
				mChatRoom.sendVideo(mUploadItem, mThumbnail, mVideoDuration / 1000.0f, true, true, ipl, null, null,null);
			}

			if (isLast)
			{
				// The forward-success timing is ended only by the task for the last member, right
				// before opening that member's chat room.
				GoogleAnalyticsManager.getGoogleAnalyticsManager(mOwnerActivity).endTimingRecord(GoogleAnalyticsEventCatagories.Share.TimedEvents.ElvavoMeForwardSuccess);
				NavigationHelper.launchChatRoom(mOwnerActivity, mChatRoom.getRoomId());
			}
		}
		else
		{
			mOwnerActivity.getListSelectedJID().clear();
			mOwnerActivity.getDialog().dismiss();
			ElvavoDialogFactory.createOkDialogBuilder(mOwnerActivity, R.string.reminder, R.string.ERROR_GENERIC).show();
		}
	}
	
	private String getMediaPath(Uri _uri)
	{
		Log.d("SendMediaAsyncTask", "getMediaPath " + _uri);
		String selectedMediaPath = null;
		// Content URIs are resolved through the media store's DATA column only for images; for
		// other types the path stays null. With no cursor the URI's own path is used, and an empty
		// cursor gives null.
		if(_uri.getScheme().equals("content"))
		{
			if(mMediaType == ReceiveContentActivity.ReceiveType.IMAGE)
			{
				Cursor cursors = mOwnerActivity.getContentResolver().query(_uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);					
				if(cursors == null || cursors.isClosed())
				{
					selectedMediaPath = _uri.getPath();
				}
				else
				{
					if(cursors.moveToFirst())
					{
						selectedMediaPath = cursors.getString(0);
					}
					cursors.close();
				}
			}
		}
		else if(_uri.getScheme().equals("file"))
		{
			selectedMediaPath = _uri.getPath();
		}
		
		return selectedMediaPath;
	}
	
	private boolean isInAppDataDir(String path)
	{
		try
		{
			String dataDir = new File(mOwnerActivity.getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve symbolic links and .. segments first, and the appended
			// separator keeps a sibling such as dataDir + "2" from matching.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		}
		catch (IOException ex)
		{
			Log.e("SendMediaAsyncTask", ex);
			// A path that cannot be resolved is treated as inside the data directory, so the
			// caller refuses it.
			return true;
		}
	}
}
