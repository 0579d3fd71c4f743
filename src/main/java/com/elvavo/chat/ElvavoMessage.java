package com.elvavo.chat;

import android.database.Cursor;
import android.util.Base64;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.chat.message.IM800Message.MessageStatus;
import com.elvavo.chat.message.IM800Message.MessageType;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.MessageElementFactory.ChatState;
import com.elvavo.chat.MessageElementFactory.EmbeddedData;
import com.elvavo.chat.MessageElementFactory.EmbeddedFile;
import com.elvavo.chat.MessageElementFactory.EmbeddedITunesResource;
import com.elvavo.chat.MessageElementFactory.EmbeddedYouKuResource;
import com.elvavo.chat.MessageElementFactory.EmbeddedYouTubeResource;
import com.elvavo.chat.MessageElementFactory.Ephemeral;
import com.elvavo.chat.MessageElementFactory.GeoLoc;
import com.elvavo.chat.MessageElementFactory.GroupJoined;
import com.elvavo.chat.MessageElementFactory.GroupLeft;
import com.elvavo.chat.MessageElementFactory.GroupProperties;
import com.elvavo.chat.MessageElementFactory.GroupRoles;
import com.elvavo.chat.MessageElementFactory.MessageAddresses;
import com.elvavo.chat.MessageElementFactory.MessageDelay;
import com.elvavo.chat.MessageElementFactory.MessageProperty;
import com.elvavo.chat.MessageElementFactory.MessageReceipt;
import com.elvavo.chat.MessageElementFactory.MessageTags;
import com.elvavo.chat.MessageElementFactory.Nick;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/*
 * ElvavoMessage is the wrap class which is used to wrap the org.jivesoftware.smack.packet.Message,
 * com.elvavo.database.DBChatMessage and some other data format come from other resources( e.g UI)
 *
 * The purposes of ElvavoMessage are :
 * 1. Wrap the org.jivesoftware.smack.packet.Message by high level API
 * 2. Map with some Database tables
 * 3. Keep the path of the localPath for displaying
 */
public class ElvavoMessage implements IElvavoPacket, Cloneable
{
    private final static String TAG = ElvavoMessage.class.getSimpleName();
 
    // Use for store all the object of the ElvavoMessage. If some place needs to access the ElvavoMessage with same messageId
    // It will return the same references
	public static final Map<String, WeakReference<ElvavoMessage>> INSTANCE_MAP = Maps.newConcurrentMap();

	public static enum MessageState
	{
		ACTIVE(MessageElementType.CHATSTATES_ACTIVE), COMPOSING(MessageElementType.CHATSTATES_COMPOSING), PAUSE(
				MessageElementType.CHATSTATES_PAUSED), INACTIVE(MessageElementType.CHATSTATES_INACTIVE), GONE(
				MessageElementType.CHATSTATES_GONE);

		protected MessageElementType elementType;

		MessageState(MessageElementType type)
		{
			elementType = type;
		}

		protected MessageElementType getElementType()
		{
			return elementType;
		}
	}

	public static interface MessageElement
	{
	}

	protected final List<PacketExtension> mExtensions = Lists.newCopyOnWriteArrayList();

	protected final ManagedObjectContext mManagedContext = new ManagedObjectContext();

    protected DBChatMessage mData = null;  // the DBChatMessage this ElvavoMessage will wrap
	
	protected String mCurrentUser = null;
	protected String mFrom = null;
	protected String mTo = null;
	protected String mBody = null;
	protected String mSubject = null;
	protected String mPacketID = null;
	protected int mTtl = 0;  // ttl of the message
	protected ElvavoNotification mElvavoPushNotification = null;

	protected XMPPError mError = null;

	private DBMediaItem mDbMediaItem = null;
	private DBSmsMessage mDbSmsMessage = null;

	private ElvavoMessage()
	{
		mCurrentUser = ElvavoDatabase.User.getCurrentUser();
	}

	/**
	 * Create a new Message wrap with the the org.jivesoftware.smack.packet.Message message which receive from XMPP. (e.g.
	 * From PacketReader or PacketSync)
	 *
	 * @param message
	 *            the received packet from the server
	 * @return The ElvavoMessage which this wrap class has mapped the smack Message packet.
	 */
	public static ElvavoMessage fromPacket(Message message)
	{
		ElvavoMessage msg = new ElvavoMessage();

        
		if (message.getPacketID() == null) {
            // packetID is not available, generate one from the current user and the time stamp
            message.setPacketID(msg.mCurrentUser + System.currentTimeMillis());
        }
		msg.mPacketID = message.getPacketID();

		EmbeddedResource resourceExtension = null;
		// All extensions must be copied into mExtensions before getMessageId() runs. A client or
		// server receipt id found there takes priority over the packet id. mData is still null at
		// that point, so without a receipt the id falls back to mPacketID.
		for (PacketExtension extension : message.getExtensions())
		{
			String namespace = extension.getNamespace();
			String name = extension.getElementName();
			if (MessageElementType.RESOURCE.getName().equalsIgnoreCase(name)
					&& MessageElementType.RESOURCE.getNamespace().equalsIgnoreCase(namespace))
			{
				// Keep this resource extension, a special process needs to do here
				resourceExtension = (EmbeddedResource) extension;
			}

			msg.mExtensions.add(extension);
		}

		// messageId is generated in getMessageId()
		String messageId = msg.getMessageId();

		msg.mData = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, true, msg.mManagedContext);

		msg.mData.setMessageId(messageId);
		msg.mFrom = StringUtils.parseBareAddress(message.getFrom());
		msg.mTo = StringUtils.parseBareAddress(message.getTo());

		msg.mBody = message.getBody();

		try
		{
			// Any type name that does not map to a MessageType becomes error, including a null
			// packet type.
			msg.setMessageType(MessageType.valueOf(message.getType().name()));
		}
		catch (Exception e)
		{
			msg.setMessageType(MessageType.error);
		}

		msg.getData().setDirection(MessageDirection.INCOMING);

		String subject = message.getSubject();
		if (subject != null)
		{
			msg.mSubject = subject;
		}

		msg.mError = message.getError();

		EmbeddedData embeddedData = msg.getEmbeddedData();
		EmbeddedFile embeddedFile = msg.getEmbeddedFile();

		// Set the default content type
		msg.setContentType(MessageContentType.normal);

		if (resourceExtension != null)
		{ // special process for EmbeddedResource(visual thumbnail) here
			try
			{
				// valueOf throws for an unknown or null type name. The exception is caught, so the
				// content type stays whatever was set before.
				EmbeddedResource.ResourceType type = EmbeddedResource.ResourceType.valueOf(resourceExtension.getType());
				switch (type)
				{
				case animation:
					msg.setContentType(MessageContentType.animation);
					break;
				case sticker:
					msg.setContentType(MessageContentType.sticker);
					break;
				case voice_sticker:
					msg.setContentType(MessageContentType.voice_sticker);
					break;
				case remote:
					// A remote resource that is none of these three classes keeps the content type
					// already set.
					if (resourceExtension instanceof EmbeddedYouKuResource)
					{
						msg.setContentType(MessageContentType.youku);
					}
					else if (resourceExtension instanceof EmbeddedYouTubeResource)
					{
						msg.setContentType(MessageContentType.youtube);
					}
					else if (resourceExtension instanceof EmbeddedITunesResource)
					{
						msg.setContentType(MessageContentType.itunes);
					}
					break;
					default:
						break;
				}
				// loadMediaItem() only loads when the current content type is a media type.
				// setContentType must therefore run before it, or no media item is attached.
				if (msg.loadMediaItem())
				{
					msg.mDbMediaItem.setEmbeddedResourceJson(resourceExtension.toJsonString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (embeddedFile != null)
		{ // special process for EmbeddedFile(Audio, visual, photo) here
			if ("image/jpeg".equalsIgnoreCase(embeddedFile.mimeType))
				msg.setContentType(MessageContentType.image);
			else if ("video/mp4".equalsIgnoreCase(embeddedFile.mimeType))
				msg.setContentType(MessageContentType.video);
            else if ("audio/mp4a-latm".equalsIgnoreCase(embeddedFile.mimeType))
                msg.setContentType(MessageContentType.audio);

			if (msg.loadMediaItem())
			{
				msg.mDbMediaItem.setEmbeddedFileJson(embeddedFile.toJsonString());
			}
		}
		
		if (embeddedData != null)
		{ // special process for EmbeddedData(mainly used for thumbnail) here
			Ephemeral ephemeral = (Ephemeral) msg.getMessageElement(MessageElementType.EPHEMERAL);
			if (ephemeral != null)
			{
				msg.setContentType(MessageContentType.ephemeral);
				msg.mTtl = ephemeral.ttl;
				// embeddedData is the same object held in mExtensions, so the encrypted value
				// replaces the data there too. getEphemeralImageByte() decrypts it and then
				// Base64-decodes it.
				embeddedData.data = ElvavoSimpleCrypto.encrypt(embeddedData.data);
			}
			if (msg.loadMediaItem())
			{
				msg.mDbMediaItem.setEmbeddedDataJson(embeddedData.toJsonString());
			}
		}
		
		// set the room id here
		if (msg.getMessageType() != null) {
			switch (msg.getMessageType()) {
			case groupchat:
				// group message, thread is room ID
				String thread = message.getThread();
				if (thread != null) {
					msg.getData().setRoomId(thread);
				}
				break;
			case chat:
				ElvavoChatMember member = msg.getParticipant();

				// one to one message, the participant's id is used as room ID
				msg.getData().setRoomId(member.getMemberID());
				break;
			default:
				// ignore for other message type
				break;
			}
		}
		
		return msg;
	}

	public static Message toPacket(ElvavoMessage message)
	{
		Message packet = new Message();

		// The message id is used when no packet id is set.
		if (message.mPacketID != null)
		{
			packet.setPacketID(message.mPacketID);
		}
		else
		{
			packet.setPacketID(message.getMessageId());
		}

		if (message.mFrom != null)
		{
			packet.setFrom(message.mFrom);
		}

		if (message.mTo != null)
		{
			packet.setTo(message.mTo);
		}

		if (message.mBody != null)
		{
			packet.setBody(message.mBody);
		}

		if (message.getMessageType() != null)
		{
			packet.setType(Message.Type.fromString(message.getMessageType().name()));
		}

		// Only groupchat packets carry the room id, as the thread.
		if (MessageType.groupchat == message.getMessageType())
		{
			// then threadID = roomID should be added
			if (message.mData.getRoomId() != null)
			{
				packet.setThread(message.mData.getRoomId());
			}
		}

		if (message.mSubject != null)
		{
			packet.setSubject(message.mSubject);
		}
		
		if (message.mError != null)
		{
			packet.setError(message.mError);
		}

		for (PacketExtension extension : message.mExtensions)
		{
			packet.addExtension(extension);
		}

		return packet;
	}

	public String toXML()
	{
		Message packet = toPacket(this);
		return packet.toXML().toString();
	}

	/**
	 * A easier way to convert the ElvavoMessage from given DBChatMessage.
	 *
	 * @param chatMessage
	 *            The DBChatMessage which maps to this ElvavoMessage
	 * @return The ElvavoMessage which this wrap class has mapped to chatMessage.
	 */
	public static ElvavoMessage fromObject(DBChatMessage chatMessage)
	{
		ElvavoMessage message = new ElvavoMessage();
		message.mData = chatMessage;
		message.mPacketID = message.mData.getMessageId();

		String senderID = message.mData.getSenderId();
		String recipientID = message.mData.getRecipientId();

		// -1 means no participant is stored for that side.
		if (null != senderID)
		{
			DBChatParticipant p = ManagedObjectFactory.ChatParticipant.findChatParticipant(senderID,
					message.mData.getRoomId(), false, message.mManagedContext);
			if (p != null)
			{
				message.setFrom(p.getJid());
				// An identity is only restored for social-type senders.
				if (p.getIdentityType() != null && p.getIdentityType().isSocialNetwork())
				{
					ElvavoIdentity identity = ElvavoChatMember.fromDB(p).toUserIdentity();
					message.addMessageElement(identity);
				}
			}
		}
		if (null != recipientID)
		{
			DBChatParticipant p = ManagedObjectFactory.ChatParticipant.findChatParticipant(recipientID,
					message.mData.getRoomId(), false, message.mManagedContext);
			if (p != null)
			{
				message.setTo(p.getJid());
			}
		}

		if (message.mData.getContent() != null)
		{
			message.mBody = message.mData.getContent();
		}

		if (message.loadMediaItem())
		{
			EmbeddedData embeddedData = EmbeddedData.fromJson(message.mDbMediaItem.getEmbeddedDataJson());
			EmbeddedFile embeddedFile = EmbeddedFile.fromJson(message.mDbMediaItem.getEmbeddedFileJson());
			EmbeddedResource embeddedResource = EmbeddedResource.fromJson(message.mDbMediaItem.getEmbeddedResourceJson());

			if (embeddedData != null)
			{
				message.addMessageElement(embeddedData);
			}
			if (embeddedFile != null)
			{
				message.addMessageElement(embeddedFile);
			}
			if (embeddedResource != null)
			{
				message.addMessageElement(embeddedResource);
			}
			
			// ephemeral messages keep their ttl in the media item
			switch (message.mData.getContentType()) {
			case ephemeral:
				
				message.mTtl = message.mDbMediaItem.getEphemeralTtl();
				break;

			default:
				break;
			}
		}

		if (message.getData().getContentType() == MessageContentType.sms)
		{
			message.loadSMSMessage();
		}

		// process geoloc only when para are correct 
		double latitude = message.mData.getLatitude();
		double longitude = message.mData.getLongitude();
		// -1.0 in either coordinate means no location was stored.
		if(-1.0 != latitude && -1.0 != longitude){
            GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            message.addExtension(loc);
        }
		message.mManagedContext.register(message.mData);
		
		return message;
	}
	
	public static ElvavoMessage fromCurrentCursor(Cursor cursor) {
		// The cursor must have a "messageId" column.
		String messageId = cursor.getString(cursor.getColumnIndex("messageId"));

		// Check if the instance already exist in the cache memory
		WeakReference<ElvavoMessage> messageRef = INSTANCE_MAP.get(messageId);
		// A live cached instance is returned as is, without re-reading the cursor row.
		if (messageRef != null) {
			ElvavoMessage elvavoMessage = messageRef.get();
			if (elvavoMessage != null) {
				// Reuse the existing instance
				return elvavoMessage;
			}
		}

		// Fetch data from database...
		DBChatMessage chatMessage = ManagedObjectFactory.newChatMessage();
		chatMessage.loadFromCursor(cursor);

		ElvavoMessage elvavoMessage = ElvavoMessage.fromObject(chatMessage);
		WeakReference<ElvavoMessage> newMessageRef = new WeakReference<ElvavoMessage>(elvavoMessage);
		// The cache holds weak references, so an instance can vanish once nothing else holds it.
		ElvavoMessage.INSTANCE_MAP.put(cursor.getString(cursor.getColumnIndex("messageId")),
				newMessageRef);

		return elvavoMessage;
	}

	public static ElvavoMessage configureNewMessage(ElvavoMessage message)
	{
		message.mData = (DBChatMessage) message.mManagedContext.create(ElvavoTable.ChatMessage);
		// Outgoing ids have the form "<current user>.out.<millis>.<3 random chars>". The packet id
		// is set to the same value.
		message.mData.setMessageId(message.mCurrentUser + ".out." + getUniqueMessageId());
		message.mPacketID = message.mData.getMessageId();
		message.mData.setDirection(MessageDirection.OUTGOING);
		message.setFrom(message.mCurrentUser);
		// Media and SMS rows are cleared because clone() copies these fields from the source
		// message. Without this the clone would write into the source's rows.
		message.mDbMediaItem = null;
		message.mDbSmsMessage = null;

		return message;
	}

	/**
	 * This method is used to create the newly outgoing messages
	 */
	public static ElvavoMessage newOutgoingMessage(String roomId, MessageType type)
	{
		ElvavoMessage message = new ElvavoMessage();
		configureNewMessage(message);
		message.mData.setRoomId(roomId);
		message.setMessageType(type);
		
		WeakReference<ElvavoMessage> messageRef = new WeakReference<ElvavoMessage>(message);
		INSTANCE_MAP.put(message.mData.getMessageId(), messageRef);
		return message;
	}

	public void destroy()
	{
		// This removes both the cache entry and the stored row for the current message id.
		INSTANCE_MAP.remove(getMessageId());
		ManagedObjectFactory.ChatMessage.deleteChatMessage(getMessageId());
	}
	
	/**
	 * Return the database row that mapped to this ElvavoMessage instance
	 */
	public DBChatMessage getData()
	{
		return mData;
	}

	public DBMediaItem getMediaData()
	{
		loadMediaItem();
		return mDbMediaItem;
	}
	
	/**
	 * Return the DBMediaItem obj without loading from DB
	 * Return null if not loaded yet
	 * @return the loaded mDbMediaItem
	 */
	public DBMediaItem getMediaItemNotLoad()
	{
		return mDbMediaItem;
	}
	
	public DBSmsMessage getSmsMessage()
	{
		loadSMSMessage();
		return mDbSmsMessage;
	}
	
	/**
	 * Return the mDBSmsMessage obj without loading from DB
	 * Return null if not loaded yet
	 * @return the loaded mDBSmsMessage
	 */
	public DBSmsMessage getSmsMessageNotLoad()
	{
		return mDbSmsMessage;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone() is shallow. mExtensions and mManagedContext are the same objects as in the
		// source message, and configureNewMessage inserts the new row into that shared context.
		ElvavoMessage clonedMessage = (ElvavoMessage) super.clone();
		configureNewMessage(clonedMessage);
		
		final DBChatMessage messageData = clonedMessage.getData();
		if(getData().getContent()!=null) {
		    // Incoming bodies are stored XML-escaped, so the copy gets the unescaped text.
		    // Outgoing bodies are copied unchanged.
		    if (getData().getDirection() == IM800Message.MessageDirection.INCOMING) {
		        String userReadableString = ElvavoStringUtils.unescapeXml(getData().getContent());
                messageData.setContent(userReadableString);
		        String clonemesgbody = ElvavoStringUtils.unescapeXml(clonedMessage.mBody);
		        clonedMessage.mBody = clonemesgbody;
		    } else {
                messageData.setContent(getData().getContent());
            }
		}
		messageData.setDate(getData().getDate());
		messageData.setRoomId(getData().getRoomId());
		// The content type must be copied before loadMediaItem() below, which only loads for media
		// types.
		messageData.setContentType(getData().getContentType());
		messageData.setStatus(getData().getStatus());
		
		messageData.setSenderId(getData().getSenderId());
		messageData.setRecipientId(getData().getRecipientId());
		
		if (clonedMessage.loadMediaItem())
		{
			// Ephemeral payload data is never copied into a clone.
			if(mData.getContentType()!=MessageContentType.ephemeral)
			    clonedMessage.mDbMediaItem.setEmbeddedDataJson(mDbMediaItem.getEmbeddedDataJson());
			
			clonedMessage.mDbMediaItem.setEmbeddedFileJson(mDbMediaItem.getEmbeddedFileJson());
			clonedMessage.mDbMediaItem.setEmbeddedResourceJson(mDbMediaItem.getEmbeddedResourceJson());
			
			// set ttl as 0 no matter its source message is ephemeral message or not
			clonedMessage.mDbMediaItem.setEphemeralTtl(0);
			
			clonedMessage.mDbMediaItem.setFileLocalPath(mDbMediaItem.getFileLocalPath());
			clonedMessage.mDbMediaItem.setRoomId(mDbMediaItem.getRoomId());
			clonedMessage.mDbMediaItem.setType(mDbMediaItem.getType());
		}
		
		return clonedMessage;
	}

	public String getFrom()
	{
		return mFrom;
	}

	/**
	 * Set the sender's address of this chat message
	 *
	 * @param from
	 *            The address with format of XMPP address: username@domain/resource.
	 */
	public void setFrom(String from)
	{
		mFrom = from;
	}

	public String getTo()
	{
		return mTo;
	}

	/**
	 * Set the recipient's address of this chat message.
	 *
	 * @param to
	 *            The address with format of XMPP address: username@domain/resource.
	 */
	public void setTo(String to)
	{
		mTo = to;
	}

	public MessageContentType getContentType()
	{
		return mData.getContentType();
	}

	public void setContentType(MessageContentType type)
	{
		mData.setContentType(type);
	}

	public void setPacketType(MessageType type)
	{
		setMessageType(type);
	}

	public String getBody()
	{
		return mBody;
	}

	public void setBody(String body)
	{
		mBody = body;
	}

	public void setSubject(String subject)
	{
		mSubject = subject;
	}

	public String getSubject()
	{
		return mSubject;
	}
    
	/**
	 * Get the embedded data included with this message.
	 *
	 * @return The embedded data (most of the time is thumbnail string) inside this message.
	 */
	public EmbeddedData getEmbeddedData()
	{
		return (EmbeddedData) getMessageElement(MessageElementType.EMBEDDED_DATA);
	}
	
	/**
	 * Get the embedded file included with this message.
	 *
	 * @return The embedded file inside this message.
	 */
	public EmbeddedFile getEmbeddedFile()
	{
		return (EmbeddedFile) getMessageElement(MessageElementType.EMBEDDED_FILE);
	}

	public EmbeddedResource getEmbeddedResource()
	{
		return (EmbeddedResource) getMessageElement(MessageElementType.RESOURCE);
	}

	/**
	 * Get the path of the localFile for display(or other operation)
	 *
	 * @return The localFile of this ElvavoMessage of case of Media/File
	 */
	public String getLocalPathForMedia()
	{
		String path = null;
		if (loadMediaItem())
		{
			path = mDbMediaItem.getFileLocalPath();
		}
		return path;
	}

	/**
	 * Set the path of the file (e.g. if we send this message to the server, then we should include the file name inside)
	 *
	 * @param path
	 *            The path of the local file, if the message is a file/media scheme message.
	 */
	public void setLocalPathForMedia(String path)
	{
		if (loadMediaItem())
		{
			mDbMediaItem.setFileLocalPath(path);
			mManagedContext.register(mDbMediaItem);
			mManagedContext.save();
		}
	}

	public boolean isEphemeralExist()
	{
		// True only for an incoming ephemeral message whose ttl is still above 0.
		return MessageContentType.ephemeral == getContentType()
				&& getData() != null
				&& getData().getDirection() == MessageDirection.INCOMING
				&& getTtlForEphemeral() > 0;
	}
	
	public byte[] getEphemeralImageByte()
	{
		byte[] bs = null;

		// Viewing is one-shot. The payload and ttl are cleared and saved before decoding, so a
		// second call finds no data and returns null.
		if (MessageContentType.ephemeral == getContentType() && loadMediaItem())
		{
			EmbeddedData ephemeralData = getEmbeddedData();
			// The in-memory extension is preferred, and the stored media item is used only when
			// the extension is gone.
			if(ephemeralData==null) {
				ephemeralData = EmbeddedData.fromJson(mDbMediaItem.getEmbeddedDataJson());
				if(ephemeralData==null)
					return bs;
			} else {
				// need remove this extension, otherwise it will be saved in database twice.
				this.removeExtension(ephemeralData);
			}

			mDbMediaItem.setEmbeddedDataJson(null);
			mDbMediaItem.setEphemeralTtl(0);
			mTtl = 0;
			mManagedContext.save();
			
			String oriData = ElvavoSimpleCrypto.decrypt(ephemeralData.getData());
			if (oriData != null)
			{
				bs = Base64.decode(oriData, Base64.DEFAULT);
			}
			else
			{
				Log.e("Error on decrypt ephemeralData!");
			}
		}

		return bs;
	}
	
	public int getTtlForEphemeral()
	{
		// Returns 0 for any non-ephemeral content type, whatever mTtl holds.
		return MessageContentType.ephemeral == getContentType() ? mTtl : 0;
	}

	public void setTtlForEphemeral(int ttl)
	{
		mTtl = ttl;
	}

	public boolean needSaveAsLastMessage()
	{
		return getBody() != null || getEmbeddedData() != null || getEmbeddedFile() != null
				|| getEmbeddedResource() != null;
	}

	public String getMessageId()
	{
		// Id precedence: client receipt id, then server receipt id, then the row's id, then the
		// packet id. Returns null if none exists.
		String id = null;

		MessageElement element = getMessageElement(MessageElementType.CLIENT_RECEIPT);
		if(element != null)
		{
			MessageReceipt receipt = (MessageReceipt) element;
			id = receipt.getId();
		}
		else
		{
			element = getMessageElement(MessageElementType.SERVER_RECEIPT);
			if (element != null)
			{
				MessageReceipt receipt = (MessageReceipt) element;
				id = receipt.getId();
			}
			else
			{
				if (mData != null) {
					id = mData.getMessageId();
				}
				else if (mPacketID != null) {
					id = mPacketID;
				}
			}
		}
		return id;
	}
	
	public ElvavoChatType getChatType()
	{
	    // Precedence: SMS content type, then system team jid, then groupchat, then a
	    // "notification" tag, then the identity type. NATIVE is the default.
	    ElvavoChatType type = ElvavoChatType.NATIVE;
	    
	    if (getData().getContentType() == MessageContentType.sms) {
	        type = ElvavoChatType.SMS;
	        return type;
	    }
	    
		String jid;
		// The other party's jid is the recipient for outgoing messages and the sender for incoming
		// ones.
		if (MessageDirection.OUTGOING == mData.getDirection()) {
			jid = getTo();
		} else {
			jid = getFrom();
		}
		
		if (jid != null && ChatConstant.isTeamAddress(jid))
		{
			type = ElvavoChatType.SYSTEM_TEAM;
			return type;
		}
		
		try
		{
			if (MessageType.groupchat == getMessageType())
			{
				type = ElvavoChatType.GROUP;
				return type;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}

		MessageTags tags = (MessageTags) getMessageElement(MessageElementType.TAGS);
		if (tags != null)
		{
			String tag = tags.getTag();
			if (tag != null && tag.contains("notification"))
			{
				type = ElvavoChatType.SYSTEM_TEAM;
				return type;
			}
		}

		ElvavoIdentity identify = (ElvavoIdentity) getMessageElement(MessageElementType.ELVAVO_IDENTITY);
		if (identify != null)
			type = identify.getType();

		return type;
	}

	public ElvavoIdentity getIdentity()
	{
		return (ElvavoIdentity) getMessageElement(MessageElementType.ELVAVO_IDENTITY);
	}

	public void addIdentity(ElvavoIdentity identity)
	{
		addMessageElement(identity);
	}

	/**
	 * Get the "from" chat member of this ElvavoMessage instance.
	 *
	 * @return The ElvavoChatMember which should get from ElvavoIdentity of MessageAddresses of the ElvavoMessage
	 */
	public ElvavoChatMember getSender()
	{
		String bareJid;
		// For outgoing messages the sender is always the current user, even when the stored from
		// differs.
		if(MessageDirection.OUTGOING == mData.getDirection()){
            // With multi-device support we may sync a sent message &
            // current user can be recipient also
			bareJid = ElvavoDatabase.User.getCurrentUser();
		} else {
            bareJid = getFrom();
        }
		
		ElvavoChatMember elvavoChatMember = null;
		if (bareJid == null)
		{
			Log.e(TAG, "getSender can NOT get sender's address");
		}
		else
		{
			bareJid = StringUtils.parseBareAddress(bareJid);

			ElvavoIdentity identity = getIdentity();
			// With an identity, the member takes its social id, type and display name from it.
			// Otherwise it is a plain member for the bare jid.
			if (identity != null) {
				elvavoChatMember = new ElvavoChatMember();
				elvavoChatMember.setSocialOrContactId(identity.getId());
				elvavoChatMember.setType(identity.getType());
				elvavoChatMember.setName(identity.getDisplayName());
				elvavoChatMember.setJid(bareJid);
			} else {
				elvavoChatMember = new ElvavoChatMember(bareJid);
			}
		}
		
		return elvavoChatMember;
	}

	/**
	 * Create the ElvavoChatMember instance from given packet
	 *
	 * @return The ElvavoChatMember which should get from ElvavoIdentity of MessageAddresses of the ElvavoMessage
	 */
	public ElvavoChatMember getRecipient()
	{
		ElvavoChatMember elvavoChatMember = null;
		ElvavoIdentity identity = null;
		
		String bareJid;
		if(MessageDirection.OUTGOING == mData.getDirection()){
			identity = getIdentity();
			// Outgoing group messages have no single recipient, so null is returned.
			if (MessageType.groupchat == getMessageType())
			{
				Log.e(TAG, "DO NOT create chat member for jid:" + getTo());
				// group chat does not use recipient
				return null;
			}
			bareJid = getTo();
		}else{
			// Incoming messages are addressed to the current user.
			bareJid = ElvavoDatabase.User.getCurrentUser();
		}
		
		if(bareJid == null){
			Log.e("can NOT get recipient's address");
		}else{
			bareJid = StringUtils.parseBareAddress(bareJid);

			// Always prioritize DBChatParticipant than DBSocialContact
			// Query for DBChatParticipant
			String roomId = getData().getRoomId();
			// An existing participant row in this room takes priority over a social contact.
			DBChatParticipant chatParticipant = ManagedObjectFactory.ChatParticipant.findChatParticipant(bareJid, roomId, false, new ManagedObjectContext());
			if (chatParticipant != null) {
				elvavoChatMember = ElvavoChatMember.fromDB(chatParticipant);
			}

			// If no DBChatParticipant found, check if this is a new user with at least one social contact
			if (elvavoChatMember == null) {
				DBSocialContact socialContact = null;
				// A social contact is only looked up when an identity exists, which is only read
				// for outgoing messages.
				if (identity != null) {
					socialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(bareJid, identity.getType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
				}

				// If still not found, use default NATIVE type
				if (socialContact == null) {
					elvavoChatMember = new ElvavoChatMember(bareJid);
					// Without a participant or a social contact, the member is typed SMS for SMS
					// chats and NATIVE otherwise.
					switch (getChatType()) {
					case SMS:
						elvavoChatMember.setType(ElvavoChatType.SMS);
						break;
					default:
						elvavoChatMember.setType(ElvavoChatType.NATIVE);
						break;
					}
				} else {
					elvavoChatMember = new ElvavoChatMember(bareJid, socialContact.getSocialId(), 
							identity.getType(), socialContact.getName());
				}
			}
		}
		
		return elvavoChatMember;
	}

	/**
	 * Return the right participant of this ElvavoMessage instance according to the direction of the ElvavoMessage.
	 *
	 * @return The ElvavoChatMember which is participated participant.
	 */
	public ElvavoChatMember getParticipant()
	{
		// Outgoing: the recipient, or null for groupchat. Incoming: the sender.
		return MessageDirection.OUTGOING == mData.getDirection() ? (MessageType.groupchat == getMessageType() ? 
				null : getRecipient()) : getSender();
	}

	/**
	 * This method is used to check this message speial system notification tag.
	 *
	 * @return True if this message control a system notifiaction, false otherwise.
	 */
	public boolean isSystemNotification()
	{
		PacketExtension extension = getExtension(MessageElementType.TAGS.getName(),
				MessageElementType.TAGS.getNamespace());
		if (extension != null && extension instanceof MessageTags)
		{
			MessageTags te = (MessageTags) extension;
			if (te.getTag() != null && te.getTag().contains("notification"))
				return true;
		}

		return false;
	}

	/**
	 * This method is used to check the message is request client receipt
	 */
	public void addClientReceiptRequest()
	{
		if(getMessageElement(MessageElementType.CLIENT_REQUEST) == null)
		{
			addMessageElement(new MessageReceipt(MessageElementType.CLIENT_REQUEST));
		}
		else{
			Log.d("The message already contains CLIENT_REQUEST.");
		}
	}

	/**
	 * This method is used to check the message is request server receipt. If it's request, add the ServerReceipt to the
	 * message.
	 */
	public void addServerReceiptRequest()
	{
		if(getMessageElement(MessageElementType.SERVER_REQUEST) == null)
		{
			addMessageElement(new MessageReceipt(MessageElementType.SERVER_REQUEST));
		}
		else{
			Log.d("The message already contains SERVER_REQUEST.");
		}
	}

	public GeoLoc getLocation()
	{
		return (GeoLoc) getMessageElement(MessageElementType.XMPP_GEOLOC);
	}

	public static MessageElement createElement(MessageElementType elementType)
	{
		MessageElement element = null;
		if (elementType.equals(MessageElementType.ELVAVO_IDENTITY))
		{
			element = new ElvavoIdentity();
		}
		else if (elementType.equals(MessageElementType.ELVAVO_ADDRESSES))
		{
			element = new MessageAddresses();
		}
		else if (elementType.equals(MessageElementType.CHATSTATES_ACTIVE))
		{
			element = new ChatState(MessageElementType.CHATSTATES_ACTIVE.getName());
		}
		else if (elementType.equals(MessageElementType.CHATSTATES_COMPOSING))
		{
			element = new ChatState(MessageElementType.CHATSTATES_COMPOSING.getName());
		}
		else if (elementType.equals(MessageElementType.CHATSTATES_PAUSED))
		{
			element = new ChatState(MessageElementType.CHATSTATES_PAUSED.getName());
		}
		else if (elementType.equals(MessageElementType.CHATSTATES_INACTIVE))
		{
			element = new ChatState(MessageElementType.CHATSTATES_INACTIVE.getName());
		}
		else if (elementType.equals(MessageElementType.CHATSTATES_GONE))
		{
			element = new ChatState(MessageElementType.CHATSTATES_GONE.getName());
		}

		return element;
	}

	public <T extends MessageElement> T getMessageElement(MessageElementType elementType)
	{
		T element = null;
		Object extension = getExtension(elementType.getName(), elementType.getNamespace());
		try
		{
			element = (T) extension;
		}
		catch (Exception e)
		{
			Log.wtf("This element type casted to a wrong class : " + extension.getClass().getSimpleName(), e);
		}
		return element;
	}

	/**
	 * This method is used to check the message is request client receipt
	 *
	 * @return True if this message is required for the client side receipt. False otherwise.
	 */
	public boolean hasClientReceiptRequest()
	{
		// This checks the same name and namespace as a receipt request, written out literally.
		PacketExtension extension = getExtension("request", "urn:xmpp:receipts");
		return extension != null;
	}

	/**
	 * Generate the client dummy receipt response for the given message id.
	 *
	 * @param packetId
	 *            The messageId which need to send back to server side
	 * @return The dummy response message, which need to send to server directly
	 */
	public ElvavoMessage genReceiptResponse(String packetId)
	{
		ElvavoMessage message = null;
		if (packetId != null)
		{
			String from = getFrom();
			String jid = StringUtils.parseBareAddress(from);
			if (jid == null)
			{
				Log.e(TAG, "CANNOT get from");
			}
			else
			{
				// The reply is registered in INSTANCE_MAP under its generated id before that id is
				// replaced by packetId. The CLIENT_RECEIPT extension then makes getMessageId()
				// return packetId.
				message = ElvavoMessage.newOutgoingMessage(mData.getRoomId(), MessageType.normal);
				message.setTo(getFrom());
				message.getData().setMessageId(packetId);
				MessageReceipt receipt = new MessageReceipt(MessageElementType.CLIENT_RECEIPT.getName(),
						MessageElementType.CLIENT_RECEIPT.getNamespace(), packetId);
				message.addExtension(receipt);
				// The packet type is normal, whatever the source message type was: normal sets no
				// room type, so the packet is sent with no type and no thread.
				message.setPacketType(MessageType.normal);
			}
		}

		return message;
	}

	protected PacketExtension getExtension(String elementName, String namespace)
	{
		// A null namespace never matches. A null element name matches any element in the
		// namespace. The first match in insertion order wins.
		if(namespace == null)
		{
			return null;
		}

		for(PacketExtension extension : mExtensions)
		{
			// Null entries are skipped and logged rather than ending the search.
			if(extension == null){
				Log.e("Error!!!getExtension:element name:" + elementName + " namespace:" + namespace + " xml:" + toXML());
				continue;
			}

			if (elementName == null || elementName.equals(extension.getElementName()))
			{
				if(namespace.equals(extension.getNamespace()))
				{
					return extension;
				}
			}
		}
		return null;
	}

	protected List<PacketExtension> getExtensions()
	{
		// This is a read-only view, so later additions through addExtension are visible through
		// it.
		return Collections.unmodifiableList(mExtensions);
	}

	public void addExtension(PacketExtension extension)
	{
		mExtensions.add(extension);
	}

	public int getNumOfExtension()
	{
		return mExtensions.size();
	}
	
	protected void removeExtension(PacketExtension extension)
	{
		mExtensions.remove(extension);
	}

	/**
	 * Process control message properly:
	 * Group property change message is treated as normal message (text message).
	 * Group join/left message is treated as control message.
	 * <p/>
	 * This may create one or more than on control message with different message id.
	 *
	 */
	public void insertToDatabase()
	{
		Log.d("Start inserting to database...");
		try
		{
			// sender & recipient may have inconsistent chat/socialType for same JID
			ElvavoChatMember sender = getSender();
			ElvavoChatMember recipient = getRecipient();

			String senderID = null;
			String recipientID = null;
			ElvavoChatRoom chatRoom = null;
			DBChatParticipant sp = null;

			// roomId was set in fromPacket() & it's 'from' JID (1:1) or roomID (group)
			String roomId = getData().getRoomId();
			if (roomId != null)
			{
				// A room id with no existing room aborts the whole insert and saves nothing.
				chatRoom = ElvavoChatRoom.getChatRoom(roomId);
				if (chatRoom == null) {
					Log.e("ChatRoom Not Exists! No Inserting");
					return;
				}

				// Group participants must already exist and are only looked up. In 1:1 rooms they
				// are inserted here.
				if (chatRoom.getData().getType() == ElvavoChatType.GROUP) {
					if (sender != null) {
						// Select participant according to roomID (JID) and identity
						ElvavoIdentity elvavoIdentity = getIdentity();
						// The lookup tries jid plus identity first, then jid with no social id or
						// type.
						if (elvavoIdentity == null) {
							sp = ManagedObjectFactory.ChatParticipant.findChatParticipant(sender.getJid(), roomId, false, mManagedContext);
							if (sp == null) {
								sp = ManagedObjectFactory.ChatParticipant.findChatParticipant(sender.getJid(), roomId, false, mManagedContext);
							}
						} else {
							sp = ManagedObjectFactory.ChatParticipant.findChatParticipant(sender.getJid(), roomId, false, mManagedContext);
							if (sp == null) {
								// fall back to a participant without social id & type
								sp = ManagedObjectFactory.ChatParticipant.findChatParticipant(sender.getJid(), roomId, false, mManagedContext);
							}
						}
						if (sp != null) {
							senderID = sp.getJid();
						}
					}

					if (recipient != null) {
						sp = ManagedObjectFactory.ChatParticipant.findChatParticipant(recipient.getJid(), roomId, false, mManagedContext);
						if (sp != null) {
							recipientID = sp.getJid();
						}
					}
				} else {
					String[] participantIDs = insertParticipants(sender, recipient);
					senderID = participantIDs[0];
					recipientID = participantIDs[1];
				}
			}

			Log.d("sender's _id is:" + senderID);
			Log.d("recipient's _id is:" + recipientID);

			// result stays false for feature messages and for unknown content types, which drops
			// the main row further down.
			boolean result = false;

			if (getContentType() != null) {
				switch (getContentType()) {
				case sms:
					prepareSmsMessage();
					Log.d("Start inserting normal message");
					result = insertNormalMessage(senderID, recipientID);
					break;
				case normal:
				case json:
					Log.d("Start inserting normal message");
					result = insertNormalMessage(senderID, recipientID);
					break;
				case animation:
				case sticker:
				case voice_sticker:
				case youtube:
				case youku:
				case itunes:
					Log.d("Start inserting message of resource");
					result = insertResourceMessage(senderID, recipientID);
					break;
				case feature:
					Log.d("Found feature tag... Ignore now!");
					break;
				default:
					Log.d("Start inserting message of media");
					result = insertMediaMessage(senderID, recipientID);
				}
			}

			// -1 means no timestamp was found, and the room's last update is then left unchanged.
			long chatRoomLastUpdateTime = -1L;

			Log.d("Start parsing and inserting control message");
			DBChatMessage[] insertedControlMessages = insertControlMessage(senderID);
			for (DBChatMessage dbChatMessage : insertedControlMessages) {
				// it is possible that participant cannot be found in database and
				// dbChatMessage is null
				if (dbChatMessage != null) {
					// Only join, leave, role, subject, image and theme rows are marked unread for
					// incoming messages and move the room's last update. Property rows do not.
					switch (dbChatMessage.getContentType()) {
					case ephemeral:
						break;
					case groupchat_image:
					case groupchat_subject:
					case groupchat_theme:
					case groupchat_roles_member:
					case groupchat_roles_admin:
					case groupchat_left:
					case groupchat_joined:
						if (MessageDirection.INCOMING == mData
								.getDirection()) {
							dbChatMessage
									.setStatus(MessageStatus.INCOMING_UNREAD);
						}
						chatRoomLastUpdateTime = Math.max(
								chatRoomLastUpdateTime,
								dbChatMessage.getDate());
						break;
					case groupchat_property:
					default:
						// skip auto-update for group property change
						break;
					}
				}
			}

			// A message with no content, for example a pure control message, is removed from the
			// context so only its control rows are saved.
			if (result) {
				INSTANCE_MAP.put(getData().getMessageId(), new WeakReference<ElvavoMessage>(this));
				chatRoomLastUpdateTime = Math.max(chatRoomLastUpdateTime, getData().getDate());
			} else {
				Log.d("remove message content, no need to insert, may be just control message");
				mManagedContext.unregister(mData);
			}
			
			// Update last update time
			if (chatRoom != null && chatRoomLastUpdateTime != -1)
			{
				chatRoom.getData().setLastUpdate(chatRoomLastUpdateTime);
				chatRoom.saveChanges();
			}

			// A one-to-one row keeps the message's chat type (SMS, system team, social or native) as
			// its room type, the way the current chat classes read it.
			if (MessageType.chat == getMessageType() && getChatType() != null)
				mData.setRoomType(getChatType().toRoomType());

			Log.d("Start push all data in context");
			mManagedContext.save();
		}
		catch (Exception e)
		{
			Log.e("Failed to insert message to database:" + toXML());
			Log.e("ElvavoConnect", e.getMessage(), e);
		}
		Log.d("Already inserted to database");
	}

	private String[] insertParticipants(ElvavoChatMember sender, ElvavoChatMember recipient)
	{
		// Save participants
		DBChatParticipant dSender = null;
		DBChatParticipant dRecipient = null;
		String roomId = mData.getRoomId();
		String senderID = null;
		String recipientID = null;

		// With no room id, both ids stay null.
		if (roomId != null)
		{
			if (sender != null)
			{

				// The sender's nickname is saved before the participant row is created.
				Nick nick = (Nick) getMessageElement(MessageElementType.XMPP_NICK);
				if (nick != null && nick.getNickname() != null)
				{
					ManagedObjectFactory.Nickname.saveNickname(sender.getJid(), nick.getNickname());
				}

				dSender = sender.insertToDatabaseWithRoom(roomId);
			}
			if (recipient != null)
			{
				dRecipient = recipient.insertToDatabaseWithRoom(roomId);
			}
		}
		
		if (dSender != null)
		{
			senderID = dSender.getJid();
		}

		if (dRecipient != null)
		{
			recipientID = dRecipient.getJid();
		}

		return new String[] { senderID, recipientID };
	}
	
	public void setStatus(MessageStatus status)
	{
		MessageStatus chatStatus = mData.getStatus();
		
		// Status only moves forward in enum order, and a lower or equal status is ignored.
		if(status.compareTo(chatStatus) > 0)
		{
			mData.setStatus(status);
		}
	}
	
	private boolean insertNormalMessage(String senderID, String recipientID){
		boolean inserted;
		String body = getBody();
		// A null body means nothing is stored, and the caller then removes the row.
		if(body!=null){
			mData.setContent(body);
		    // The creation date is only set for new or outgoing rows, so re-processing a stored
		    // incoming message keeps its date. A delay stamp, when present, wins over the current
		    // time.
		    if(mData.isNew() || mData.getDirection() == MessageDirection.OUTGOING){
                long creationDate = System.currentTimeMillis();
                MessageDelay delay = (MessageDelay) getMessageElement(MessageElementType.XMPP_DELAY);
                if(delay != null)
                {
                    Date date = delay.getAsDate();
                    if(date != null)
                    {
                        creationDate = date.getTime();
                    }
                }
                mData.setDate(creationDate);
            }
			mData.setSenderId(senderID);
			mData.setRecipientId(recipientID);
			
			GeoLoc loc = getLocation();
			
			if(loc!=null){
				mData.setLatitude(loc.latitude);
				mData.setLongitude(loc.longitude);
				Log.d(TAG, "Location:" + loc.latitude + " " + loc.longitude);
			}
			MessageElementFactory.Unsupported unsupportedElement = (MessageElementFactory.Unsupported) getMessageElement(MessageElementType.UNSUPPORTED);
			// Any unsupported element switches the type to unsupport after the body is stored.
			if (unsupportedElement != null) {
				setContentType(MessageContentType.unsupport);
			}
			inserted = true;
		} else {
			inserted = false;
		}
		
		return inserted;
	}

	private void prepareSmsMessage()
	{
		Log.d("Start preparing SMS message");
		DBSmsMessage smsMessage = getSmsMessage();
		if (smsMessage == null)
		{
			Log.wtf("SMS message cannot create SMS data?!");
			return;
		}

		double smsCost = 0;
		int smsCount = 0;
		String sms = getBody();
		String number = ElvavoStringUtils.parseName(getRecipient().getJid());
		Phonenumber.PhoneNumber phoneNumber = ElvavoPhoneUtil.parsePhoneNumber(number);
		// When the recipient number cannot be parsed, cost and count are stored as 0.
		if (phoneNumber == null)
		{
			Log.wtf("How come the phone number is null!!");
		}
		else
		{
			String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
			smsCount = ElvavoDatabase.SMSConfig.countSmsSegments(countryCode, sms);
		}
		
		smsMessage.setSmsCost(smsCost);
		smsMessage.setSmsCount(smsCount);
		// The success count always starts at 0 for a new SMS.
		smsMessage.setSmsSuccessCount(0);
	}
	
	private DBChatMessage[] insertControlMessage(String senderID){
		List<DBChatMessage> insertedMessages = new ArrayList<DBChatMessage>();
		String messageId = getMessageId();
		String roomId = mData.getRoomId();
		MessageDirection messageDirection = mData.getDirection();

		// Control rows share one running timestamp so they sort right after the incoming message.
		// Example: the message is created at 1000, so the base is 999. Joined members without a
		// joinedOn date get 1000, 1001 and so on. Left and role rows use the current value plus 1.
		// Custom properties jump to their own set-on date when one is given. Because the variable
		// is mutated, reordering these sections changes the resulting timestamps.
		Long creationDate = mData.getDate();
		// Control rows are only produced for incoming messages that carry a room id. Otherwise an
		// empty array is returned.
		if(MessageDirection.INCOMING == messageDirection && roomId != null){
            creationDate -= 1;
            String subject = getSubject();
            GroupProperties properties = (GroupProperties) getMessageElement(MessageElementType.GROUP_PROPERTIES);
            GroupJoined joined = (GroupJoined) getMessageElement(MessageElementType.GROUP_JOINED);
            GroupLeft left = (GroupLeft) getMessageElement(MessageElementType.GROUP_LEFT);
            GroupRoles roles = (GroupRoles) getMessageElement(MessageElementType.GROUP_ROLES);
            Set<MessageProperty> customProperties = Sets.newHashSet();
            
            // A subject row is only added when the sender is known and the subject differs from
            // the stored room name, or when the room is not found. The lookup uses its own
            // context, so nothing is added to mManagedContext here.
            if (subject != null && null != senderID) {
            	DBChatRoom dbChatRoom = 
        				ManagedObjectFactory.ChatRoom.findChatRoom(roomId, false, new ManagedObjectContext());
            	if (dbChatRoom == null || !subject.equals(dbChatRoom.getRoomName())) {
            		DBChatMessage insertedMessage = 
            				insertAsControlMessage(messageId, 
            									creationDate, 
            									IM800Message.MessageContentType.groupchat_subject, 
            									senderID);
                    insertedMessages.add(insertedMessage);
            	}
            }

            if(properties != null && null != senderID)
            {
                Collection<MessageProperty> cps = properties.getAllProperties();
                if(cps != null && !cps.isEmpty()){
                    customProperties.addAll(cps);
                }
            }

            if(joined != null){
                // Members from every joined group and from the top-level list are merged into a
                // set, so a member listed in both produces one joined row.
                Set<ElvavoChatMember> members = Sets.newHashSet();
                if(joined.getGroups() != null){
                    for(ElvavoChatGroup group : joined.getGroups()){
                        if (group.getMembers() != null) {
                            members.addAll(group.getMembers());
                        }
                        Collection<MessageProperty> pps = group.getProperties();
                        if(pps != null && !pps.isEmpty() && null != senderID)
                        {
                            customProperties.addAll(pps);
                        }
                    }
                }
                if(joined.getMembers() != null){
                    members.addAll(joined.getMembers());
                }
                
                DBChatParticipant p;
                for(ElvavoChatMember m : members){
					p = ManagedObjectFactory.ChatParticipant.findChatParticipant(
							m.getJid(), roomId, false, mManagedContext);
					// A member with no participant row in this room gets no joined row, but its
					// user profile is still updated below.
					if (p != null) {
						Date date = m.getJoinedOnAsDate();
						if(date!=null)
	                        creationDate = date.getTime();
	                    else
	                        creationDate += 1;
	                    
	                    DBChatMessage insertedMessage = 
	                    		insertAsControlMessage(messageId, 
	                    								creationDate, 
	                    								IM800Message.MessageContentType.groupchat_joined, 
	                    								p.getJid());
	                    insertedMessages.add(insertedMessage);
					}
					
                    UserProfile profile = m.getUserProfile();
					if(profile != null && m.getJid() != null){
						DBUserProfile dp = ManagedObjectFactory.UserProfile.findUserProfile(
                                mManagedContext, m.getJid(), true);
						if(dp != null){
						    dp.setName(profile.getName(), null);
						    dp.setImage(profile.getImageUrl());
						    dp.setImageThumb(profile.getImageThumbnailUrl());
						}
					}
                }
            }
            
            if(left != null){
                if(left.getMembers() != null){
                    DBChatParticipant p;
                    for(ElvavoChatMember m : left.getMembers()){
                    	p = ManagedObjectFactory.ChatParticipant.findChatParticipant(
    							m.getJid(), roomId, false, mManagedContext);
                        if (p != null) {
		                    DBChatMessage insertedMessage = 
		                    		insertAsControlMessage(messageId, 
		                    								creationDate + 1, 
		                    								IM800Message.MessageContentType.groupchat_left, 
		                    								p.getJid());
		                    insertedMessages.add(insertedMessage);
                        }
                    }
                }
            }
            
            if(roles != null){
                if(roles.getMembers() != null){
                    DBChatParticipant p;
                    for(ElvavoChatMember m : roles.getMembers()){
                    	p = ManagedObjectFactory.ChatParticipant.findChatParticipant(
    							m.getJid(), roomId, false, mManagedContext);
                        if (p != null) {
	                        if(m.getRole() == ElvavoChatMember.Role.Admin) {
			                    DBChatMessage insertedMessage = 
			                    		insertAsControlMessage(messageId, 
			                    								creationDate + 1, 
			                    								IM800Message.MessageContentType.groupchat_roles_admin, 
			                    								p.getJid());
			                    insertedMessages.add(insertedMessage);
	                        } else if(m.getRole() == ElvavoChatMember.Role.Member) {
	                        	DBChatMessage insertedMessage = 
			                    		insertAsControlMessage(messageId, 
		                    								creationDate + 1, 
		                    								IM800Message.MessageContentType.groupchat_roles_member, 
		                    								p.getJid());
			                    insertedMessages.add(insertedMessage);
	                        }
                        }
                    }
                }
            }
            
            // Properties are collected only when the sender is known. groupImage and theme get
            // their own content types, and any other property becomes a groupchat_property row
            // with the property name as body.
            if (!customProperties.isEmpty()) {
            	for(MessageProperty mp : customProperties){
                    String name = mp.getName();
                    Date date = mp.getSetOnAsDate();
                    if (date != null) {
                        creationDate = date.getTime();
                    }

                    if (mp.name.equals(ElvavoChatRoom.Property.groupImage.getPropertyName())) {
	                    DBChatMessage insertedMessage = 
	                    		insertAsControlMessage(messageId, 
	                    								creationDate, 
	                    								IM800Message.MessageContentType.groupchat_image, 
	                    								senderID);
	                    insertedMessages.add(insertedMessage);
                    } else if (mp.name.equals(ElvavoChatRoom.Property.theme.getPropertyName())) {
	                    DBChatMessage insertedMessage = 
	                    		insertAsControlMessage(messageId, 
	                    								creationDate, 
	                    								IM800Message.MessageContentType.groupchat_theme, 
	                    								senderID);
	                    insertedMessages.add(insertedMessage);
                    } else {
	                    DBChatMessage insertedMessage = 
	                    		insertAsControlMessage(messageId, 
	                    								creationDate, 
	                    								IM800Message.MessageContentType.groupchat_property, 
	                    								senderID, 
	                    								name);
	                    insertedMessages.add(insertedMessage);
                    }
                }
            }
        } 
		
		return insertedMessages.toArray(new DBChatMessage[insertedMessages.size()]);
	}

	/**
	 * Insert the given control message to database with proper property set
	 *
	 * @param messageId
	 *            the message Id
	 * @param creationDate
	 *            the creation time of the messsage
	 * @param type
	 *            control message content type
	 * @param participantID
	 *            participant id
	 * @return the inserted control message
	 */
	private DBChatMessage insertAsControlMessage(String messageId, long creationDate,
			MessageContentType type, String participantID){
		return insertAsControlMessage(messageId, creationDate, type, participantID, null);
	}

	/**
	 * Insert the given control message to database with proper property set
	 *
	 * @param messageId
	 *            the messeage Id
	 * @param creationDate
	 *            the creation time of the messsage
	 * @param type
	 *            control message content type
	 * @param participantID
	 *            participant id
	 * @param body
	 *            control message body
	 * @return the inserted control message
	 */
	private DBChatMessage insertAsControlMessage(String messageId, long creationDate,
			MessageContentType type, String participantID, String body){

		String roomId = mData.getRoomId();
		DBChatMessage data = (DBChatMessage) mManagedContext.create(ElvavoTable.ChatMessage);
		// The id is the source message id, then the type name, then a unique suffix. Example: "m1"
		// gives "m1groupchat_joined" followed by millis, a dot and 3 random characters. Several
		// control rows from one message therefore get distinct ids.
		data.setMessageId(messageId + type.name() + getUniqueMessageId());
		if (body != null) {
			data.setContent(body);
		}
		data.setContentType(type);
		// The participant is stored as recipient for outgoing messages and as sender otherwise.
		if (MessageDirection.OUTGOING == mData.getDirection()) {
			data.setRecipientId(participantID);
		} else {
			data.setSenderId(participantID);
		}
		data.setDate(creationDate);
		data.setRoomId(roomId);
		data.setStatus(MessageStatus.INCOMING_READ);
		// Control rows are stored as group rows, already read.
		data.setRoomType(com.elvavo.chat.room.ElvavoChatType.GROUP);

		// Each control row is wrapped and cached, so fromCurrentCursor returns this instance for
		// it.
		INSTANCE_MAP.put(data.getMessageId(), new WeakReference<ElvavoMessage>(
				fromObject(data)));

		return data;
	}

	/**
	 * This method is used for currentClient for insert the control message from notify client when current client wants
	 * to join the group chat.
	 *
	 * @param chatRoom
	 *            The ChatRoom which you want to join
	 * @param member
	 *            The member whose information you want to insert
	 */
	public static void insertJoinedMessageForMember(ElvavoChatRoom chatRoom, ElvavoChatMember member)
	{
		ManagedObjectContext context = new ManagedObjectContext();
		String roomId = chatRoom.getData().getRoomId();

		// This uses its own context and saves at once, independent of any message's context.
		DBChatMessage data = (DBChatMessage) context.create(ElvavoTable.ChatMessage);
		data.setMessageId(MessageContentType.groupchat_joined.name() + getUniqueMessageId());
		data.setContentType(MessageContentType.groupchat_joined);
		DBChatParticipant dbp = ManagedObjectFactory.ChatParticipant.findChatParticipant(
				member.getJid(), roomId, false, context);
		if (dbp != null) {
			data.setSenderId(dbp.getJid());
		}

		// The room's last update only moves when a join date is known. Otherwise the row is dated
		// now.
		Date joinedOn = member.getJoinedOnAsDate();
		if (joinedOn != null)
		{
			long joinedTime = joinedOn.getTime();
			data.setDate(joinedTime);
			chatRoom.getData().setLastUpdate(joinedTime);
			context.register(chatRoom.mRoomData);
		}
		else
		{
			data.setDate(System.currentTimeMillis());
		}
		data.setRoomId(roomId);
		data.setDirection(MessageDirection.INCOMING);
		data.setStatus(MessageStatus.INCOMING_READ);
		context.save();
	}
	
	/**
	 * Process the message with media content
	 *
	 * @param senderID participant id of the message's sender's
	 * @return true if the message is inserted properly to database, false otherwise
	 */
	private boolean insertMediaMessage(String senderID, String recipientID)
	{
		EmbeddedData embeddedData = (EmbeddedData) getMessageElement(MessageElementType.EMBEDDED_DATA);
		EmbeddedFile embeddedFile = (EmbeddedFile) getMessageElement(MessageElementType.EMBEDDED_FILE);
		Ephemeral ephemeral = (Ephemeral) getMessageElement(MessageElementType.EPHEMERAL);
        boolean inserted = true;

        // A media message needs embedded data or an embedded file, otherwise it is not stored.
        if (embeddedData != null || embeddedFile != null)
		{
			String bodyInMessage = getBody();
			if (bodyInMessage != null)
			mData.setContent(bodyInMessage);

			if (mData.isNew() || mData.getDirection() == MessageDirection.OUTGOING) {
				long creationDate = System.currentTimeMillis();
				MessageDelay delay = (MessageDelay) getMessageElement(MessageElementType.XMPP_DELAY);
				if (delay != null) {
					Date date = delay.getAsDate();
					if (date != null) {
						creationDate = date.getTime();
					}
				}
				mData.setDate(creationDate);
			}
			mData.setSenderId(senderID);
			mData.setRecipientId(recipientID);

			if (loadMediaItem()) {
				if (embeddedData != null)
					mDbMediaItem.setEmbeddedDataJson(embeddedData.toJsonString());
				if (embeddedFile != null)
					mDbMediaItem.setEmbeddedFileJson(embeddedFile.toJsonString());
				// The ephemeral ttl is kept in the media item, where fromObject reads it back.
				if (ephemeral != null)
					mDbMediaItem.setEphemeralTtl(ephemeral.ttl);
			}
			
			GeoLoc loc = getLocation();
			if(loc!=null){
				mData.setLatitude(loc.latitude);
				mData.setLongitude(loc.longitude);
			}
		} else {
		    inserted = false;
		}

		return inserted;
	}
	/**
	 * A resource message is always reported as stored, even without a resource element.
	 */
	private boolean insertResourceMessage(String senderID, String recipientID)
	{
		boolean inserted = true;
		
		if (mData.isNew() || mData.getDirection() == MessageDirection.OUTGOING) {
			long creationDate = System.currentTimeMillis();
			MessageDelay delay = (MessageDelay) getMessageElement(MessageElementType.XMPP_DELAY);
			if (delay != null)
			{
				Date date = delay.getAsDate();
				if (date != null) {
					creationDate = date.getTime();
				}
			}
			mData.setDate(creationDate);
		}
		
		mData.setRoomId(getData().getRoomId());
		mData.setSenderId(senderID);
		mData.setRecipientId(recipientID);

		if (loadMediaItem())
		{
			EmbeddedResource embeddedResource = getEmbeddedResource();
			if (embeddedResource != null)
			{
				mDbMediaItem.setEmbeddedResourceJson(embeddedResource.toJsonString());
			}
		}
		
		GeoLoc loc = getLocation();
		if(loc!=null){
			mData.setLatitude(loc.latitude);
			mData.setLongitude(loc.longitude);
		}

		return inserted;
	}

	public static void updatePathForMessageDirectly(String messageId, String filePath)
	{
		ManagedObjectContext managedObject = new ManagedObjectContext();
		// A separate context is used, so this does not touch any cached instance's media item.
		DBMediaItem dbMediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(messageId, managedObject);
		if (dbMediaItem != null)
		{
			dbMediaItem.setFileLocalPath(filePath);
			managedObject.save();
		}
	}

	public void addChatState(MessageState type)
	{
		MessageElement element = createElement(type.getElementType());
		addExtension((PacketExtension) element);
	}

	public void addMessageElement(MessageElement element)
	{
		if(element != null && element instanceof PacketExtension)
		{
			addExtension((PacketExtension) element);
		}
	}

	public String getState()
	{

		// Precedence: active, composing, gone, inactive, paused. Returns null when there is no
		// state.
		String state = null;
		ChatState chatState = (ChatState) getMessageElement(MessageElementType.CHATSTATES_ACTIVE);
		if(chatState != null)
		{
			state = chatState.getState();
		}
		else
		{
			chatState = (ChatState) getMessageElement(MessageElementType.CHATSTATES_COMPOSING);
			if(chatState != null)
			{
				state = chatState.getState();
			}
			else
			{
				chatState = (ChatState) getMessageElement(MessageElementType.CHATSTATES_GONE);
				if(chatState != null)
				{
					state = chatState.getState();
				}
				else
				{
					chatState = (ChatState) getMessageElement(MessageElementType.CHATSTATES_INACTIVE);
					if(chatState != null)
					{
						state = chatState.getState();
					}
					else
					{
						chatState = (ChatState) getMessageElement(MessageElementType.CHATSTATES_PAUSED);
						if(chatState != null)
						{
							state = chatState.getState();
						}
					}
				}
			}
		}
		return state;
	}

	public String getPacketID() {
		return getMessageId();
	}

	@Override
	public ElvavoPacketError getPacketError() {
		return new ElvavoPacketError(mError);
	}
	
	private boolean loadMediaItem()
	{
		boolean load = true;
		// Loading happens lazily and at most once per instance, only for media content types. It
		// returns false when nothing was loaded.
		if (mDbMediaItem == null && mData.getContentType().isMediaContent() && getData() != null)
		{	
			mDbMediaItem = ManagedObjectFactory.MediaItem.findMediaItem(getData(), true, mManagedContext);
		}

		return (mDbMediaItem == null) ? false : load;
	}
	
	private boolean loadSMSMessage()
	{
		boolean load = true;
		// Loading happens lazily and only for SMS content, and returns false when no SMS row is
		// available.
		if (mDbSmsMessage == null && mData.getContentType() == MessageContentType.sms)
		{	
			mDbSmsMessage = ManagedObjectFactory.SmsMessage.findSmsMessage(getData(), true, mManagedContext);
		}

		return (mDbSmsMessage == null) ? false : load;
	}

	public String getRoomId() {
		return mData.getRoomId();
	}

	public MessageStatus getStatus() {
		return mData.getStatus();
	}

	public MessageDirection getDirection() {
		return getData().getDirection();
	}

	/**
	 * The packet type of this message, read from the room type its row is stored with: group rows
	 * are groupchat, custom rows custom, every other room type chat.
	 */
	private MessageType getMessageType()
	{
		com.elvavo.chat.room.ElvavoChatType roomType = mData.getRoomType();
		if (roomType == null)
			return null;
		switch (roomType)
		{
		case GROUP:
			return MessageType.groupchat;
		case CUSTOM:
			return MessageType.custom;
		default:
			return MessageType.chat;
		}
	}

	/**
	 * Stores the packet type as the row's room type. Types without a room (normal, headline,
	 * error) leave the room type as it is.
	 */
	private void setMessageType(MessageType type)
	{
		if (MessageType.groupchat == type)
			mData.setRoomType(com.elvavo.chat.room.ElvavoChatType.GROUP);
		else if (MessageType.custom == type)
			mData.setRoomType(com.elvavo.chat.room.ElvavoChatType.CUSTOM);
		else if (MessageType.chat == type)
			mData.setRoomType(com.elvavo.chat.room.ElvavoChatType.NATIVE);
	}

	public ElvavoNotification getSystemPushNotification()
	{
		return mElvavoPushNotification;
	}
	
	/**
	 * The result is millis, a dot and 3 random characters, e.g. "1234567890123.aB9". Two ids made
	 * in the same millisecond differ only by those 3 characters.
	 */
	private static String getUniqueMessageId() {
		// Need to ensure uniqueness
		return System.currentTimeMillis() + "."
				+ StringUtils.randomString(3);
	}
	
}
