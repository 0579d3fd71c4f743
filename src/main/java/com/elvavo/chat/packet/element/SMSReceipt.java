package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inbound only: an SMS delivery report, and toXML returns null.
 */
public class SMSReceipt extends BaseElvavoExtension {

    private static final String DEBUG_TAG = SMSReceipt.class.getSimpleName();

    private String status;
    /**
     * A count that is absent or fails to parse stays 0; cost stays 0.0 and status null.
     */
    private int segmentCount;
    private int failedSegmentCount;
    private int code;
    private double cost;

    public SMSReceipt(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.SMS_RECEIPT.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.SMS_RECEIPT.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p)
            throws XmlPullParserException, IOException {

        // Child tags are matched in lower case, so case in the input does not matter.
        switch (tag.toLowerCase()) {
            case "status":
                status = p.nextText();
                break;
            case "segment-count":
                try {
                    // A value that is not an integer, such as "3.0" or " 3", is logged and the old
                    // value kept.
                    segmentCount = Integer.valueOf(p.nextText());
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "Failed to parse segmentCount", e);
                }
                break;
            case "failed-segment-count":
                try {
                    failedSegmentCount = Integer.valueOf(p.nextText());
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "Failed to parse failedSegmentCount", e);
                }
                break;
            case "code":
                try {
                    code = Integer.valueOf(p.nextText());
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "Failed to parse code", e);
                    // Only code falls back to -1, so an unparseable code (-1) can be told apart
                    // from an absent one (0).
                    code = -1;
                }
                break;
            case "cost":
                try {
                    // Parsed as a double, so "0.05" gives 0.05.
                    cost = Double.valueOf(p.nextText());
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "Failed to parse cost", e);
                }
                break;
            // Unknown child tags are ignored.
            default:
                break;
        }
    }

    /**
     * The status of the sms sent
     *
     * @return The status of the sms sent
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * The segment count of the sms sent
     *
     * @return The segment count of the sms sent
     */
    public int getSegmentCount() {
        return this.segmentCount;
    }

    /**
     * The failed segment count of the sms sent
     *
     * @return The failed segment count of the sms sent
     */
    public int getFailedSegmentCount() {
        return this.failedSegmentCount;
    }

    /**
     * Set the response code
     *
     * @param smscResponseCode The response code
     */
    public void setCode(int smscResponseCode) {
        this.code = smscResponseCode;
    }

    /**
     * Response code, -1 if it could not be parsed
     *
     * @return Response code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * The cost of the sms sent
     */
    public double getCost() {
        return this.cost;
    }
}
