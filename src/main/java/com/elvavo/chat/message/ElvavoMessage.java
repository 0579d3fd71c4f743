/*
 * Wraps one chat message row (DBChatMessage) together with the XMPP packet extensions that travel
 * with it, so a message can be built, read and stored through one object. Setters write straight
 * into the row or into related media, SMS and contact rows, and register those rows with the
 * shared ManagedObjectContext. saveToDatabase then commits everything registered in one save.
 * Extensions live in an in-memory list and are found by element name and namespace. setChatMessage
 * must run before nearly every other accessor, because they dereference the row without a null
 * check.
 */
package com.elvavo.chat.message;

import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.extension.ElvavoPacketExtension;
import com.elvavo.chat.outgoing.contact.IM800Contact;
import com.elvavo.chat.outgoing.contact.M800ContactImpl;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBContactMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoMessage implements IM800Message, IElvavoPacket, Cloneable {
	private static final String TAG = ElvavoMessage.class.getSimpleName();

	/**
	 * Each chat state carries the element type that createChatStateExtension uses to build the
	 * matching ChatState extension when addChatState is called.
	 */
	public enum MessageState {

		ACTIVE(MessageElementType.CHATSTATES_ACTIVE), COMPOSING(MessageElementType.CHATSTATES_COMPOSING), PAUSE(MessageElementType.CHATSTATES_PAUSED), INACTIVE(
				MessageElementType.CHATSTATES_INACTIVE), GONE(MessageElementType.CHATSTATES_GONE);
		protected MessageElementType elementType;

		private MessageState(MessageElementType elementType) {
			this.elementType = elementType;
		}

		public MessageElementType getElementType() {
			return elementType;
		}
	}

	/**
	 * These related rows start null and are filled lazily by the ensure methods, which only look
	 * them up when the message content type fits. After that they are cached for the life of this
	 * object.
	 */
	protected DBMediaItem mediaItem;
	protected DBSmsMessage smsMessage;
	protected DBContactMessage contactMessage;
	/**
	 * CopyOnWriteArrayList lets findExtension iterate while other threads add or remove
	 * extensions. Each write copies the backing array, which suits a list that is read far more
	 * than it is changed.
	 */
	private final List<PacketExtension> extensions;
	/**
	 * Every row this object touches is registered here, and saveToDatabase commits them all
	 * through objectContext.save().
	 */
	private final ManagedObjectContext objectContext;
	private final ObjectMapper objectMapper;

	private DBChatMessage chatMessage;
	private XMPPError error;
	private String subject;
	private ChatGroup group;
	private ElvavoNotification notification;
	private String jid;
	private Set<ChatMember> members;
	private CustomJoined customJoined;
	private InquiryTerminated inquiryTerminated;
	/**
	 * Both stay -1 until set, and -1 is the value callers read as unset.
	 */
	private long packetId = -1;
	private long receivedTime = -1;
	private String threadId;
	private String roomName;
	private boolean receipt;

	public ElvavoMessage(final ManagedObjectContext objectContext, final ObjectMapper objectMapper) {
		this.objectContext = objectContext;
		this.objectMapper = objectMapper;
		this.extensions = new CopyOnWriteArrayList<PacketExtension>();
	}

	/**
	 * Registering the row makes the next save include it. Call this first, because content-type
	 * checks and most getters read this row.
	 */
	public void setChatMessage(DBChatMessage chatMessage) {
		this.chatMessage = chatMessage;
		this.objectContext.register(this.chatMessage);
	}

	public DBChatMessage getChatMessage() {
		return this.chatMessage;
	}

	/**
	 * Returns null for content types that are not media content, since ensureMediaItem only looks
	 * up a media row for those.
	 */
	public DBMediaItem getMediaItem() {
		ensureMediaItem();
		return mediaItem;
	}

	public ManagedObjectContext getObjectContext() {
		return objectContext;
	}

	DBSmsMessage getSmsMessage() {
		ensureSmsMessage();
		return smsMessage;
	}

	@Override
	public String getChatId() {
		return this.getChatMessage().getSenderId();
	}

	@Override
	public void setChatId(String senderId) {
		this.getChatMessage().setSenderId(senderId);
	}

	@Override
	public String getChatName() {
		return this.getChatMessage().getRecipientId();
	}

	@Override
	public void setChatName(String recipientId) {
		this.getChatMessage().setRecipientId(recipientId);
	}
	
	@Override
	public MessageContentType getContentType() {
		return this.getChatMessage().getContentType();
	}

	/**
	 * Keeps the media row's type in step with the message. getMediaItem may look up the media row
	 * here as a side effect when the new type is media content.
	 */
	@Override
	public void setContentType(MessageContentType contentType) {
		this.getChatMessage().setContentType(contentType);
		if (this.getMediaItem() != null) {
			this.getMediaItem().setType(contentType);
		}
	}

	@Override
	public void setStarred(boolean isStarred) {
		this.getChatMessage().setRecipientRead(isStarred);
	}

	@Override
	public String getBody() {
		return this.getChatMessage().getContent();
	}

	@Override
	public void setBody(String body) {
		this.getChatMessage().setContent(body);
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}
	
	void setError(XMPPError error) {
		this.error = error;
	}

	XMPPError getError() {
		return error;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	void setGroup(ChatGroup group) {
		this.group = group;
	}

	public ChatGroup getGroup() {
		return group;
	}

	void setMembers(Set<ChatMember> members) {
		this.members = members;
	}

	public Set<ChatMember> getMembers() {
		return members;
	}

	public ElvavoNotification getNotification() {
		return notification;
	}

	public void setNotification(ElvavoNotification notification) {
		this.notification = notification;
	}

	void setCustomJoined(CustomJoined customJoined) {
		this.customJoined = customJoined;
	}

	public CustomJoined getCustomJoined() {
		return customJoined;
	}

	void setInquiryTerminated(InquiryTerminated inquiryTerminated) {
		this.inquiryTerminated = inquiryTerminated;
	}

	public InquiryTerminated getInquiryTerminated() {
		return inquiryTerminated;
	}

	public long getPacketId() {
		return packetId;
	}

	public void setPacketId(long packetId) {
		this.packetId = packetId;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public void setReceipt(boolean receipt) {
		this.receipt = receipt;
	}

	public boolean getReceipt() {
		return receipt;
	}

	@Override
	public String getMediaUrl() {
		// Non-media messages have no media row, so they report no path instead of failing.
		if (ensureMediaItem()) {
			return mediaItem.getFileLocalPath();
		}
		return null;
	}

	@Override
	public void setMediaUrl(String mediaUrl) {
		if (ensureMediaItem()) {
			this.mediaItem.setFileLocalPath(mediaUrl);
			// Registering again makes sure the changed path is written on the next save.
			this.objectContext.register(this.mediaItem);
		}
	}

	@Override
	public void setMediaFlag(boolean flag) {
		if (ensureMediaItem()) {
			this.mediaItem.setShouldProcessFile(flag);
			this.objectContext.register(this.mediaItem);
		}
	}

	@Override
	public boolean isMediaFlag() {
		if (ensureMediaItem()) {
			return mediaItem.shouldProcessFile();
		}
		return false;
	}
	
	@Override
	public boolean isDisplayable() {
		// A push message is never displayable. Control messages and calls always are. Any other
		// message needs a body or at least one embedded element; for example, a message with a
		// null body and no embedded data, file or resource returns false.
		return getContentType() != MessageContentType.push
				&& (getContentType().isControlMessage() || getContentType() == MessageContentType.call
						|| getBody() != null || getEmbeddedData() != null || getEmbeddedFile() != null || getEmbeddedResource() != null);
	}

	public String getRoomId() {
		return this.getChatMessage().getMessageId();
	}

	public ElvavoChatType getChatType() {
		return this.getChatMessage().getRoomType();
	}

	public void addClientRequest() {
		// Adds at most one CLIENT_REQUEST; a repeated call only logs and leaves the extension list
		// unchanged.
		if (getElement(MessageElementType.CLIENT_REQUEST) == null) {
			addExtension(new MessageReceipt(MessageElementType.CLIENT_REQUEST));
		} else {
			Log.debug(TAG, "The message already contains CLIENT_REQUEST.");
		}
	}

	public void addServerRequest() {
		// Same one-per-message rule as addClientRequest, for SERVER_REQUEST.
		if (getElement(MessageElementType.SERVER_REQUEST) == null) {
			addExtension(new MessageReceipt(MessageElementType.SERVER_REQUEST));
		} else {
			Log.debug(TAG, "The message already contains SERVER_REQUEST.");
		}
	}

	public void setLocation(double latitude, double longitude) {
		// The location is kept twice: as a GeoLoc extension for the outgoing packet and as
		// latitude and longitude on the stored row. An earlier GeoLoc is not removed, and
		// getGeoLoc returns the first one added.
		addExtension(new GeoLoc(latitude, longitude));
		
		this.getChatMessage().setLatitude(latitude);
		this.getChatMessage().setLongitude(longitude);
	}

	@Override
	public GeoLoc getGeoLoc() {
		return (GeoLoc) getElement(MessageElementType.XMPP_GEOLOC);
	}

	public void setContact(IM800Contact contact) {
		// Does nothing unless the content type is contact, because ensureContactMessage only
		// supplies a contact row for that type.
		if (ensureContactMessage()) {
			this.contactMessage.setPhone(contact.getPhone());
			this.contactMessage.setName(contact.getName());
			this.contactMessage.setJid(contact.getJid());
			this.contactMessage.setContactId(contact.getTimestamp());
			this.objectContext.register(this.contactMessage);
		}
	}
	
	public DBContactMessage getContactMessage() {
		ensureContactMessage();
		return this.contactMessage;
	}

	@Override
	public IM800Contact getContact() {
		// Reads the stored content as a URI whose query carries phone, name and jid. A content
		// whose query is phone=123&name=Ann yields a contact with phone 123, name Ann, a null jid
		// and -1 as the last value. If there is no phone or it is empty, the result is null.
		Uri uri = Uri.parse(this.chatMessage.getContent());
		if (uri != null) {
			String contactPhone = uri.getQueryParameter("phone");
			if (!TextUtils.isEmpty(contactPhone)) {
				String contactName = uri.getQueryParameter("name");
				String contactJid = uri.getQueryParameter("jid");
				return new M800ContactImpl(contactPhone, contactName, contactJid, -1);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends ElvavoPacketExtension> T getElement(MessageElementType type) {
		// Returns the first extension matching the type's name and namespace, typed to whatever
		// the caller assigns it to, or null when none matches.
		final PacketExtension packetExt = findExtension(type.getName(), type.getNamespace());
		try {
			return (T) packetExt;
		} catch (Exception e) {
			Log.warn(TAG, "This element type casted to a wrong class : " + packetExt.getClass().getSimpleName(), e);
			return null;
		}
	}
	
	boolean hasClientRequest() {
		// Matches on name and namespace directly instead of going through getElement, so no typed
		// result is needed.
		return findExtension(MessageElementType.CLIENT_REQUEST.getName(), MessageElementType.CLIENT_REQUEST.getNamespace()) != null;
	}
	
	boolean hasDelay() {
		return getElement(MessageElementType.XMPP_DELAY) != null;
	}

	/**
	 * Get an empty message proxy to send back the receipt
	 *
	 * @param type
	 *            the receipt type
	 * @return the empty message proxy, or null if it cannot be created
	 */
	ElvavoMessage createReceipt(String type) {
		if (type == null) {
			return null;
		}

		// Receipt should always be sent back to whom we received from
		final String from = StringUtils.parseBareAddress(getChatId());
		// parseBareAddress drops any resource part of the address. A null result means there is no
		// usable sender, so no receipt is built.
		if (from == null) {
			Log.warn(TAG, "Cannot get from!");
			return null;
		}

		// The receipt is a new outgoing message addressed back to the chat id this message came
		// from. It carries a CLIENT_RECEIPT element with the requested type.
		final ElvavoMessage msgProxy = new ElvavoMessageBuilder().createOutgoingMessage(getText(), false);
		msgProxy.setChatName(getChatId());
		msgProxy.addExtension((PacketExtension) new MessageReceipt(MessageElementType.CLIENT_RECEIPT, type));
		// Marks the proxy as a receipt; getReceipt reports this flag.
		msgProxy.receipt = true;

		return msgProxy;
	}

	public void setEmbeddedData(EmbeddedData data) {
		// Any previous EMBEDDED_DATA extension is removed first, so the message keeps at most one.
		// The new data is then mirrored into the media row through objectMapper when a media row
		// exists.
		EmbeddedData embeddedData = getElement(MessageElementType.EMBEDDED_DATA);
		if (embeddedData != null) {
			removeExtension(embeddedData);
		}

		addExtension((PacketExtension) data);

		DBMediaItem mediaItem = getMediaItem();
		if (mediaItem != null) {
			mediaItem.setEmbeddedData(data, objectMapper);
		}
	}

	public EmbeddedData getEmbeddedData() {
		return (EmbeddedData) getElement(MessageElementType.EMBEDDED_DATA);
	}

	public void setEmbeddedFile(EmbeddedFile file) {
		// Same replace-then-mirror steps as setEmbeddedData, for the EMBEDDED_FILE element.
		EmbeddedFile embeddedFile = getElement(MessageElementType.EMBEDDED_FILE);
		if (embeddedFile != null) {
			removeExtension(embeddedFile);
		}

		addExtension((PacketExtension) file);

		DBMediaItem mediaItem = getMediaItem();
		if (mediaItem != null) {
			mediaItem.setEmbeddedFile(file, objectMapper);
		}
	}

	public EmbeddedFile getEmbeddedFile() {
		return (EmbeddedFile) getElement(MessageElementType.EMBEDDED_FILE);
	}

	public void setEmbeddedResource(EmbeddedResource resource) {
		// Same replace-then-mirror steps as setEmbeddedData, for the EMBEDDED_RESOURCE element.
		EmbeddedResource embeddedResource = getElement(MessageElementType.EMBEDDED_RESOURCE);
		if (embeddedResource != null) {
			removeExtension(embeddedResource);
		}

		addExtension((PacketExtension) resource);

		DBMediaItem mediaItem = getMediaItem();
		if (mediaItem != null) {
			mediaItem.setEmbeddedResource(resource, objectMapper);
		}
	}

	EmbeddedResource getEmbeddedResource() {
		return (EmbeddedResource) getElement(MessageElementType.EMBEDDED_RESOURCE);
	}

	public PacketExtension findExtension(String elementName, String namespace) {
		// An empty or null element name matches on namespace alone, and an empty or null namespace
		// matches on name alone. Otherwise both must be equal. The first match in insertion order
		// wins; for example, a blank name with namespace "urn:x" returns the first extension in
		// that namespace, whatever its name.
		if ((elementName == null) && (namespace == null))
			return null;
		for (PacketExtension packet : extensions) {
			// Null entries can end up in the list through addExtension(PacketExtension), so they
			// are skipped here.
			if (packet == null) {
				continue;
			}
			if ((TextUtils.isEmpty(elementName) && TextUtils.equals(namespace, packet.getNamespace()))
					|| (TextUtils.isEmpty(namespace) && TextUtils.equals(elementName, packet.getElementName()))
					|| (TextUtils.equals(elementName, packet.getElementName()) && TextUtils.equals(namespace,
							packet.getNamespace()))) {
				return packet;
			}
		}
		return null;
	}

	public List<PacketExtension> getExtensions() {
		// The view is read-only but still live, so extensions added later show up through it.
		return Collections.unmodifiableList(extensions);
	}

	public void addExtension(PacketExtension extension) {
		extensions.add(extension);
	}
	
	int getExtensionCount() {
		return extensions.size();
	}

	private void removeExtension(PacketExtension extension) {
		// Removes the first entry equal to the given extension, if any.
		extensions.remove(extension);
	}

	@Override
	public void saveToDatabase() {
		Log.debug(TAG, "Start inserting message into database...");
		// Failures are logged and swallowed, so a caller cannot tell whether the commit succeeded.
		try {
			// Save nickname incoming ElvavoMessage
			String from = getChatMessage().getSenderId();
			// A nickname is only stored for incoming messages that carry a Nick element and have a
			// known sender.
			if (getDirection() == MessageDirection.INCOMING) {
				Nick nick = getElement(MessageElementType.XMPP_NICK);
				if (nick != null && nick.getNickName() != null && from != null) {
					ManagedObjectFactory.Nickname.saveNickname(from, nick.getNickName());
				}
			}

			/* Save SMS data for sms messages */
			if (getContentType() == MessageContentType.sms) {
				saveSmsData();
			}
			
			// Commits every row registered through this context, including the chat, media, SMS
			// and contact rows set up by the setters.
			objectContext.save();
		} catch (Exception e) {
			Log.error(TAG, "Failed to insert message to database:" + getRoomId(), e);
		}
		Log.debug(TAG, "Message insertion done.");
	}
	
	private void saveSmsData() {
		Log.debug(TAG, "Prepare SMS message");
		// getSmsMessage only supplies a row for sms content, and saveToDatabase only calls this
		// method for that content type.
		final DBSmsMessage mo = getSmsMessage();
		if (mo == null) {
			Log.wtf(TAG, "SMS message cannot create SMS data?!");
			return;
		}
		final String body = getBody();
		
		final int numOfSms;
		final double numOfCredit;
		// The chat name holds the recipient id. The phone number is pulled out of it and parsed so
		// its region can be found.
		Phonenumber.PhoneNumber number = ElvavoPhoneUtil.parsePhoneNumber(ElvavoStringUtils.extractPhoneNumber(getChatName()));
		
		if (number == null) {
			Log.wtf(TAG, "How come the phone number is null!!");
			// An unparseable recipient still gets an SMS row, recorded with zero segments.
			numOfSms = 0;
		} else {
			String cn = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
			// The segment count depends on the recipient's region and on the body text.
			numOfSms = ElvavoDatabase.SMSConfig.countSmsSegments(cn, body);
		}
		numOfCredit = 0;
		
		mo.setSmsCost(numOfCredit);
		mo.setSmsCount(numOfSms);
		// Cost and success count start at zero whenever the SMS data is prepared.
		mo.setSmsSuccessCount(0);
	}

	@Override
	public void addChatState(MessageState state) {
		// Every MessageState maps to a CHATSTATES type handled by createChatStateExtension, so a
		// ChatState extension is added for each state.
		addExtension((PacketExtension) createChatStateExtension(state.getElementType()));
	}

	private ElvavoPacketExtension createChatStateExtension(MessageElementType type) {
		// Returns null for any type not listed here.
		if (type.equals(MessageElementType.ELVAVO_IDENTITY)) {
			return new ElvavoIdentity();
		} else if (type.equals(MessageElementType.CHATSTATES_ACTIVE)) {
			return new ChatState(MessageElementType.CHATSTATES_ACTIVE);
		} else if (type.equals(MessageElementType.CHATSTATES_COMPOSING)) {
			return new ChatState(MessageElementType.CHATSTATES_COMPOSING);
		} else if (type.equals(MessageElementType.CHATSTATES_PAUSED)) {
			return new ChatState(MessageElementType.CHATSTATES_PAUSED);
		} else if (type.equals(MessageElementType.CHATSTATES_INACTIVE)) {
			return new ChatState(MessageElementType.CHATSTATES_INACTIVE);
		} else if (type.equals(MessageElementType.CHATSTATES_GONE)) {
			return new ChatState(MessageElementType.CHATSTATES_GONE);
		} else {
			return null;
		}
	}

	@Override
	public void addExtension(ElvavoPacketExtension extension) {
		// Null extensions are ignored, so a failed extension build adds nothing.
		if (extension != null) {
			addExtension((PacketExtension) extension);
		}
	}

	/**
	 * @return the first not null ChatState extension in that order: ACTIVE,
	 *         COMPOSING, GONE, INACTIVE, PAUSED
	 */
	ChatState getChatState() {
		// When several chat-state extensions are present, this fixed order decides which one is
		// reported.
		ChatState chatState;

		chatState = getElement(MessageElementType.CHATSTATES_ACTIVE);
		if (chatState != null) {
			return chatState;
		}

		chatState = getElement(MessageElementType.CHATSTATES_COMPOSING);
		if (chatState != null) {
			return chatState;
		}

		chatState = getElement(MessageElementType.CHATSTATES_GONE);
		if (chatState != null) {
			return chatState;
		}

		chatState = getElement(MessageElementType.CHATSTATES_INACTIVE);
		if (chatState != null) {
			return chatState;
		}

		chatState = getElement(MessageElementType.CHATSTATES_PAUSED);
		if (chatState != null) {
			return chatState;
		}

		return null;
	}
	
	public void setStatus(IM800Message.MessageStatus status) {
		// Status only moves forward in the enum's declaration order. An equal or earlier status
		// leaves the stored one unchanged, so a late-arriving update cannot roll a message back.
		if (status.compareTo(this.chatMessage.getStatus()) > 0) {
			this.chatMessage.setStatus(status);
		}
	}

	@Override
	public ElvavoPacketError getPacketError() {
		// A new wrapper is built on each call; the result is null when no XMPP error was set.
		if (error == null) {
			return null;
		}
		return new ElvavoPacketError(error);
	}

	@Override
	public String getText() {
		return this.getChatMessage().getRoomId();
	}

	@Override
	public IM800Message.MessageStatus getStatus() {
		return this.chatMessage.getStatus();
	}

	@Override
	public Double getAmount() {
		return this.chatMessage.getLatitude();
	}

	@Override
	public Date getDate() {
		// The row stores the date as epoch milliseconds, and each call builds a new Date from it.
		return new Date(this.chatMessage.getDate());
	}

	@Override
	public MessageDirection getDirection() {
		return this.getChatMessage().getDirection();
	}

	@Override
	public String getMediaPath() {
		return this.getMediaUrl();
	}

	/**
	 * NOTE: This property is not persisted. By default this property is -1.
	 * 
	 * @param receivedTime
	 *            the received time in milliseconds
	 */
	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	/**
	 * NOTE: This property is not persisted. By default this property is -1.
	 * 
	 * @return the received time in milliseconds, or -1 if not set
	 */
	public long getReceivedTime() {
		return receivedTime;
	}

	protected boolean ensureMediaItem() {
		// Looks up the media row only for media content and only once. The returned flag tells
		// callers whether a media row is now available.
		if (this.mediaItem == null && getContentType().isMediaContent()) {
			this.mediaItem = ManagedObjectFactory.MediaItem.findMediaItem(getChatMessage(), true, this.objectContext);
		}
		return this.mediaItem != null;
	}

	protected boolean ensureSmsMessage() {
		// Same lazy, cached lookup as ensureMediaItem, limited to sms content.
		if (this.smsMessage == null && chatMessage.getContentType() == MessageContentType.sms) {
			this.smsMessage = ManagedObjectFactory.SmsMessage.findSmsMessage(getChatMessage(), true, this.objectContext);
		}
		return this.smsMessage != null;
	}
	
	protected boolean ensureContactMessage() {
		// Same lazy, cached lookup as ensureMediaItem, limited to contact content.
		if (this.contactMessage == null && chatMessage.getContentType() == MessageContentType.contact) {
			this.contactMessage = ManagedObjectFactory.ContactMessage.findContactMessage(getChatMessage(), true, this.objectContext);
		}
		return this.contactMessage != null;
	}
}
