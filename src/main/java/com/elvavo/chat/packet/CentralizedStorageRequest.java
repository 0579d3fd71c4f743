package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Abstract definition for centralized IQ storage for all operations related to conversation including:
 * - Fetching and retrieving conversation summary
 * - Deleting and retrieving conversation message
 */

abstract class CentralizedStorageRequest extends ElvavoIQ {

}
