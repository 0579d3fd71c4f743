package com.elvavo.notification;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.chat.ToElvavoIdentityInterface;

/**
 * This notification is sent if any other user in social network associated with ElvavoChat account had sent you a gift.<br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 * </p><p>
 * DATA:
 * <pre>
	{
		// Data needed by APNs
		aps:{
			"sound":"gift.wav", // send only if notification is to be played on arrival (might not be allowed if user is in call)			
			"alert":"You have received a gift worth of US$20 from <sender name>."
			"badge":3,
		},
		// Fields for ElvavoClient
		"t":"s.elvavo.notification.jid", // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
		"m":{
			"t":"elvavo.notification.receivegift.social", // Field Name: string, value: Comma-Separated String
			"sid":"1234567890", // ID of sender's social account who send the gift
			"st":"FACEBOOK"// Type of sender's social account from which gift is sent, possible values: "FACEBOOK", "TWITTER", "GOOGLE", "LINKEDIN", "WEIBO", "INSTAGRAM"
		}
	}</pre>
 * </p>
 */
public class SocialGiftReceivedNotification extends GiftReceivedNotification implements ToElvavoIdentityInterface {

    public SocialGiftReceivedNotification() {
    }
    
    /**
     * Reads the "socialType" attribute. The result is null when the attribute is missing or is not
     * an exact SocialType constant name, because valueOf is case-sensitive and throws, and the
     * exception is only logged.
     */
    public SocialType getSocialType() {
        SocialType socialType = null;

        String socialTypeString = getAttributeValue("socialType");
        if (socialTypeString != null) {
            try {
                socialType = SocialType.valueOf(socialTypeString);
            } catch (Exception e) {
                Log.e("Convert socialType with error!", e);
            }
        }

        return socialType;
    }
    
    public String getSocialId() {
        return getAttributeValue("socialId");
    }

    /**
     * The result is null whenever the social type cannot be resolved, even if a social ID is
     * present. The ID and name are copied as they are, so either may be null.
     */
    @Override
    public ElvavoIdentity getElvavoIdentity() {
        ElvavoIdentity result;

        SocialType socialType = getSocialType();
        if (socialType == null) {
            result = null;
        } else {
            result = new ElvavoIdentity();
            result.setDisplayName(getName()); //display name
            result.setId(getSocialId()); //social id
            result.setType(socialType.name());
        }

        return result;
    }

}
