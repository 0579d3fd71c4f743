package com.elvavo.chat.room;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelper;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

/**
 * Supplies the collaborators a chat room needs: database context, message builder, JSON mapper,
 * scheduler, outgoing-message parts, logger and file manager. ElvavoChatRoom reads them once, in
 * its constructor.
 */
public interface ChatRoomModule {
	
	ManagedObjectContext getManagedObjectContext();
	
	ElvavoMessageBuilder getMessageBuilder();
	
	ObjectMapper getObjectMapper();
	
	ElvavoChatRoom.ChatRoomHelper getChatRoomHelper();
	
	ElvavoScheduler getScheduler();
	
	OutgoingMessageModule getOutgoingMessageModule();
	
	OutgoingMessageDeliverHelper getOutgoingMessageDeliverHelper();
	
	SendMessageDbManager getSendMessageDbManager();
	
	OutgoingMessageDeliverHelper.ServerReceiptHandler getServerReceiptHandler();
	
	Logger getLogger();
	
	DbObjectProvider getDbObjectProvider();
	
	M800MessageFileManager getM800MessageFileManager();
}
