/*
 * Holds one process-wide set of chat room collaborators and hands them out through the
 * ChatRoomModule getters. The first getInstance call builds every collaborator in the constructor.
 * The database context and object provider are created first, so the receipt handler and the
 * send-message manager share them, and the scheduler and logger come from the ChatModuleImpl
 * singleton. Each getInstance call then binds the given connect to the outgoing module and the
 * deliver helper. The getters only return fields and never rebuild anything.
 */
package com.elvavo.chat.room;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.ChatModuleImpl;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.OutgoingMessageModuleImpl;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.outgoing.util.deliver.MessageServerReceiptHandler;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelper;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelperImpl;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

public final class ChatRoomModuleImpl implements ChatRoomModule {
	
	/**
	 * Created lazily, and read or written only under the class lock in getInstance.
	 */
	private static ChatRoomModuleImpl instance;
	
	/**
	 * Builds the instance on the first call and rebinds the connect on every call. All rooms
	 * sharing the module therefore use the connect from the most recent call that passed a
	 * non-null argument. Passing null keeps the earlier binding; on a first call with null,
	 * nothing is bound yet.
	 */
	public static ChatRoomModuleImpl getInstance(IElvavoConnect connect) {
		synchronized (ChatRoomModuleImpl.class) {
			if (instance == null) {
				instance = new ChatRoomModuleImpl();
			}
			instance.bindConnect(connect);
			return instance;
		}
	}
	
	private ManagedObjectContext managedObjectContext;
	private ElvavoMessageBuilder messageBuilder;
	private ObjectMapper objectMapper;
	private ElvavoChatRoom.ChatRoomHelper chatRoomHelper;
	private ElvavoScheduler scheduler;
	private DbObjectProvider dbObjectProvider;
	private OutgoingMessageDeliverHelper outgoingMessageDeliverHelper;
	private OutgoingMessageDeliverHelper.ServerReceiptHandler serverReceiptHandler;
	private SendMessageDbManager sendMessageDbManager;
	private M800MessageFileManager m800MessageFileManager;
	private Logger logger;
	private OutgoingMessageModule outgoingMessageModule;
	private FileUpload fileUpload;
		
	/**
	 * Each field that takes other collaborators is set after them. The outgoing module receives
	 * this last, once every other field is filled, so its getters already return values.
	 */
	public ChatRoomModuleImpl() {
		ChatModule chatModule = ChatModuleImpl.getInstance();
		this.managedObjectContext = new ManagedObjectContext();
		this.messageBuilder = new ElvavoMessageBuilder();
		this.objectMapper = ElvavoJson.objectMapperWithNonNull();
		this.chatRoomHelper = new DefaultChatRoomHelper();
		this.scheduler = chatModule.getScheduler();
		this.dbObjectProvider = new DbObjectProvider();
		// Starts without a connect; bindConnect supplies one after construction.
		this.outgoingMessageDeliverHelper = new OutgoingMessageDeliverHelperImpl(null);
		this.serverReceiptHandler = new MessageServerReceiptHandler(dbObjectProvider, managedObjectContext);
		this.sendMessageDbManager = new SendMessageDbManager(managedObjectContext, dbObjectProvider);
		this.m800MessageFileManager = M800MessageFileManager.getInstance();
		this.logger = chatModule.getLogger();
		this.outgoingMessageModule = new OutgoingMessageModuleImpl(this, chatModule);
	}
	
	/**
	 * Relies on logger being set in the constructor, which getInstance always runs before the
	 * first bind.
	 */
	private void bindConnect(IElvavoConnect connect) {
		if (connect == null) {
			logger.logMessage("ChatRoomModuleImpl", "pass in null IElvavoConnect instance, just use previous IElvavoConnect instance.");
			return;
		}
		this.fileUpload = connect.getFileUpload();
		// Both outgoing parts receive the same connect, so sending and delivery stay bound to one
		// connect.
		outgoingMessageModule.setConnect(connect);
		outgoingMessageDeliverHelper.setConnect(connect);
	}
	
	@Override
	public ManagedObjectContext getManagedObjectContext() {
		return managedObjectContext;
	}
	
	@Override
	public ElvavoMessageBuilder getMessageBuilder() {
		return messageBuilder;
	}
	
	@Override
	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}
	
	@Override
	public ElvavoChatRoom.ChatRoomHelper getChatRoomHelper() {
		return chatRoomHelper;
	}

	@Override
	public ElvavoScheduler getScheduler() {
		return scheduler;
	}
	
	@Override
	public OutgoingMessageModule getOutgoingMessageModule() {
		return outgoingMessageModule;
	}
	
	@Override
	public OutgoingMessageDeliverHelper getOutgoingMessageDeliverHelper() {
		return outgoingMessageDeliverHelper;
	}
	
	@Override
	public SendMessageDbManager getSendMessageDbManager() {
		return sendMessageDbManager;
	}
	
	@Override
	public OutgoingMessageDeliverHelper.ServerReceiptHandler getServerReceiptHandler() {
		return serverReceiptHandler;
	}
	
	@Override
	public Logger getLogger() {
		return logger;
	}
	
	@Override
	public DbObjectProvider getDbObjectProvider() {
		return dbObjectProvider;
	}
	
	@Override
	public M800MessageFileManager getM800MessageFileManager() {
		return m800MessageFileManager;
	}
}
