/*
 * Holds a file transfer allocation result. It is either built empty as a RESULT IQ or parsed from
 * an XmlPullParser positioned inside the IQ. The getters read the URL, token and server type from
 * the held allocation.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.FileAllocationExtension;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileSharingResponse extends ElvavoIQ {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "FileSharingResponse";

	/**
	 * Both constructors assign an empty extension first, so the getters do not hit null even when
	 * no allocate element is parsed.
	 */
	private FileAllocationExtension allocation;

	public FileSharingResponse() {
		super();
		setType(IQ.Type.RESULT);
		allocation = new FileAllocationExtension();
	}

	public FileSharingResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
		allocation = new FileAllocationExtension();

		// Steps through events until the closing allocate tag or the end of the document. A
		// matching start tag is parsed by FileAllocationExtension. The loop stops on the end tag
		// without advancing past it.
		boolean done = false;
		while (!done) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				if (ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName().equalsIgnoreCase(elementName)) {
					allocation = new FileAllocationExtension(parser);
				}
			}

			if (parser.getEventType() == XmlPullParser.END_TAG && ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName().equalsIgnoreCase(parser.getName())){ 
				done = true; 
			} else if (parser.getEventType() ==  XmlPullParser.END_DOCUMENT) {
				break;
			} else {
				parser.next();
			}
		}
	}
	
	@Override
	public String getChildElementXML() {
		return allocation.toXML().toString();
	}
	
	public String getUploadUrl() {
		return allocation.getUrl();
	}
	
	public String getDownloadUrl() {
		return allocation.getToken();
	}
	
	public FileServerType getServerType() {
		return allocation.getServerType();
	}
}
