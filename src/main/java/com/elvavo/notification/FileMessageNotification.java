/*
 * File-message notification that decides its content type once, when it is constructed. Ephemeral
 * image types become ephemeral. Any other notification takes the top-level part of its MIME type
 * when that part names a content-type constant, and file otherwise. The body is the inherited text
 * body.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class FileMessageNotification extends TextMessageNotification
{
	private IM800Message.MessageContentType contentType;
	
	public FileMessageNotification(DefaultElvavoNotification notification)
	{
		super(notification);
		
		// Checked before the MIME type, so ephemeral notifications ignore any mime attribute.
		if (notification.getNotificationType() == ElvavoPushNotificationType.IncomingEphemeral
			|| notification.getNotificationType() == ElvavoPushNotificationType.IncomingEphemeralSocial)
		{
			contentType = IM800Message.MessageContentType.ephemeral;
		}
		else
		{
			String mimeType = getMimeType();
			if (mimeType == null) {
				contentType = IM800Message.MessageContentType.file;
			} else {
				// Keeps the part before the first slash, so "image/png" gives "image". A value
				// with no slash is used whole.
				String type = mimeType.split("/")[0];
				try {
					// valueOf matches case-sensitively and throws on no match. For example
					// "IMAGE/png", or an empty mime string, falls through to file.
					contentType = IM800Message.MessageContentType.valueOf(type);
				} catch (IllegalArgumentException exp) {
					contentType = IM800Message.MessageContentType.file;
				}
			}
		}
	}
	
	public String getFileName() {
		return notification.getStringAttribute("file_name", null);
	}
	
	public String getExpiration() {
		return notification.getStringAttribute("exp", null);
	}
	
	public String getMimeType() {
		return notification.getStringAttribute("mime", null);
	}
	
	public long getFileSize() {
		return notification.getLongAttribute("size", null, 0L);
	}
	
	public String getUrl() {
		return notification.getStringAttribute("file_url", null);
	}
	
	public String getThumbnailCid() {
		return notification.getStringAttribute("tn_cid", null);
	}
	
	/**
	 * Uses the inherited text body instead of the null body of the ephemeral subclass.
	 */
	@Override
	public String genMessageBody()
	{
		return getBody();
	}

	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return contentType;
	}
}
