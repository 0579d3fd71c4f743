package com.elvavo.notification;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.chat.ToElvavoIdentityInterface;

/**
 * This notification is sent if user had sent a gift to other users in social network of ElvavoChat application.<br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 * </p><p>
 * DATA:
 * <pre>
	{
		// Fields for ElvavoClient
		"t":"s.elvavo.notification.jid", // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
		"m":{
			"t":"elvavo.notification.sendgift", // Field Name: string, value: Comma-Separated String
			"sid":"1234567890", // ID of receiver social account to whom the gift was sent
			"st":"FACEBOOK", // Type of sender's social account from which gift is sent, possible values: "FACEBOOK", "TWITTER", "GOOGLE", "LINKEDIN", "WEIBO", "INSTAGRAM"
			"ttid":"vetia MECAmS04 SpaceGrey", // Something like Gift Item Name
			"imgurl":"<gift item picture url>", // Gift Item Picture
			"amt":"103.00", // Elvavo source amount
			"cur":"US$" // Elvavo source currency
		}
	}</pre>
 * </p>
 */
public class SocialGiftSentNotification extends GiftSentNotification implements ToElvavoIdentityInterface{

    /**
     * The result is null when "socialType" is missing or is not an exact SocialType constant name.
     * The valueOf failure is logged and not rethrown, so callers must handle null.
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
      * Returns early with null when the type is unresolved. Otherwise the identity carries
      * getName(), the "socialId" attribute, and the enum constant name as its type.
      */
     @Override
    public ElvavoIdentity getElvavoIdentity() {
        SocialType socialType = getSocialType();
        if (socialType == null) {
            return null;
        }

        ElvavoIdentity result = new ElvavoIdentity();
        result.setDisplayName(getName()); //display name
        result.setId(getSocialId()); //social id
        result.setType(socialType.name());

        return result;
    }

}
