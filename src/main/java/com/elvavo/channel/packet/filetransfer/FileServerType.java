/*
 * Kinds of file server, written as the type attribute of a file-sharing allocation request and
 * reported back in its response.
 */
package com.elvavo.channel.packet.filetransfer;

public enum FileServerType {
	mfs,
	aws,
	any,
}
