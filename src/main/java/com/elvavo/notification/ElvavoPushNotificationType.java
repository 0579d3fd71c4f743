/*
 * Lists every known notification kind, each with a short type code and a long alias. fromString
 * matches incoming strings against both forms, ignoring case. Strings that only begin with
 * ElvavoUpdate's code or alias fall back to ElvavoUpdate, and anything else maps to Unkonwn.
 * fromString walks values() in declaration order and returns the first hit. So the order of the
 * constants decides which one wins when two share a string, as PromotionalMaaiiplus and
 * EarnCreditUpdate share a code. isEchoNotification singles out the four constants named Echo.
 */
package com.elvavo.notification;

public enum ElvavoPushNotificationType
{
	NewJoiner("c.m.n.n.j", "com.elvavo.notification.new.joiner"),
	NewJoinerSocial("c.m.n.n.j.s", "com.elvavo.notification.new.joiner.social"),
	PromotionalWelcome("c.m.n.p.w", "com.elvavo.notification.promotional.welcome"),
	PromotionalMaaiiplus("c.m.n.p.m", "com.elvavo.notification.promotional.maaiiplus"),

	IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
	IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
	MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
	MissedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call"),
	AnsweredCall("c.m.n.a.c", "com.elvavo.notification.answered.call"),
	AnsweredCallSocial("c.m.n.a.s.c", "com.elvavo.notification.answered.social.call"),
	CallTerminated("c.m.n.t.c", "com.elvavo.notification.terminated.call"),
	
	CustomJoined("c.m.n.c.j", "com.elvavo.notification.custom.joined"),
	CustomTerminated("c.m.n.c.t", "com.elvavo.notification.custom.terminated"),
	CustomError("c.m.n.c.e", "com.elvavo.notification.custom.error"),
	
	IncomingConferenceCall("c.m.n.c.c.i", "com.elvavo.notification.conference.call.incoming"),
	MissedConferenceCall("c.m.n.c.c.m", "com.elvavo.notification.conference.call.missed"),
	ClosedConferenceCall("c.m.n.c.s.c", "com.elvavo.notification.conference.session.closed"),
	AnsweredConferenceCall("c.m.n.c.c.a", "com.elvavo.notification.conference.call.answered"),
	TerminatedConferenceCall("c.m.n.c.c.t", "com.elvavo.notification.conference.call.terminated"),

	IncomingMessage("c.m.n.i.m", "com.elvavo.notification.incoming.message"),
	IncomingMessageSocial("c.m.n.i.s.m", "com.elvavo.notification.incoming.social.message"),

	IncomingFile("c.m.n.i.f", "com.elvavo.notification.incoming.file"),
	IncomingFileSocial("c.m.n.i.s.f", "com.elvavo.notification.incoming.social.file"),

	IncomingImage("c.m.n.i.i.f", "com.elvavo.notification.incoming.image.file"),
	IncomingImageSocial("c.m.n.i.s.i.f", "com.elvavo.notification.incoming.social.image.file"),

	IncomingAudio("c.m.n.i.a.f", "com.elvavo.notification.incoming.audio.file"),
	IncomingAudioSocial("c.m.n.i.s.a.f", "com.elvavo.notification.incoming.social.audio.file"),

	IncomingVideo("c.m.n.i.v.f", "com.elvavo.notification.incoming.video.file"),
	IncomingVideoSocial("c.m.n.i.s.v.f", "com.elvavo.notification.incoming.social.video.file"),

	IncomingEphemeral("c.m.n.i.i.e", "com.elvavo.notification.incoming.image.ephemeral"),
	IncomingEphemeralSocial("c.m.n.i.s.i.e", "com.elvavo.notification.incoming.social.image.ephemeral"),

	IncomingSticker("c.m.n.i.s", "com.elvavo.notification.incoming.sticker"),
	IncomingStickerSocial("c.m.n.i.s.s", "com.elvavo.notification.incoming.social.sticker"),
	
	IncomingVoiceSticker("c.m.n.i.v", "com.elvavo.notification.incoming.voice_sticker"),
	IncomingVoiceStickerSocial("c.m.n.i.s.v", "com.elvavo.notification.incoming.social.voice_sticker"),

	IncomingAnimation("c.m.n.i.a", "com.elvavo.notification.incoming.animation"),
	IncomingAnimationSocial("c.m.n.i.s.a", "com.elvavo.notification.incoming.social.animation"),

	IncomingOnlineAudio("c.m.n.i.o.a", "com.elvavo.notification.incoming.online.audio"),
	IncomingOnlineAudioSocial("c.m.n.i.s.o.a", "com.elvavo.notification.incoming.social.online.audio"),

	IncomingOnlineVideo("c.m.n.i.o.v", "com.elvavo.notification.incoming.online.video"),
	IncomingOnlineVideoSocial("c.m.n.i.s.o.v", "com.elvavo.notification.incoming.social.online.video"),

	IncomingCustomMessage("c.m.n.m.c_m", "com.elvavo.notification.message.custom_message"),

	EchoText("c.m.n.e.m.t", "com.elvavo.notification.echo.message.text"),
	EchoFile("c.m.n.e.m.f", "com.elvavo.notification.echo.message.file"),
	EchoEphemeral("c.m.n.e.m.e", "com.elvavo.notification.echo.message.ephemeral"),
	EchoDisplayedReceipt("c.m.n.e.r.d", "com.elvavo.notification.echo.receipt.displayed"),
	
	IncomingChannelMessage("c.m.n.c.m", "com.elvavo.notification.channel.message"),
	IncomingChannelFile("c.m.n.c.f", "com.elvavo.notification.channel.file"),
	IncomingChannelImage("c.m.n.c.i.f", "com.elvavo.notification.channel.image.file"),
	IncomingChannelAudio("c.m.n.c.a.f", "com.elvavo.notification.channel.audio.file"),
	IncomingChannelVideo("c.m.n.c.v.f", "com.elvavo.notification.channel.video.file"),
	IncomingChannelEphemeral("c.m.n.c.i.e", "com.elvavo.notification.channel.image.ephemeral"),
	IncomingChannelSticker("c.m.n.c.s", "com.elvavo.notification.channel.sticker"),
	IncomingChannelVoiceSticker("c.m.n.c.v", "com.elvavo.notification.channel.voice_sticker"),
	IncomingChannelAnimation("c.m.n.c.a", "com.elvavo.notification.channel.animation"),

	IncomingChannelOnlineAudio("c.m.n.c.o.a", "com.elvavo.notification.channel.online.audio"),
	IncomingChannelOnlineVideo("c.m.n.c.o.v", "com.elvavo.notification.channel.online.video"),
	
	IncomingChannelInvite("c.m.n.c.i", "com.elvavo.notification.channel.invite"),
	IncomingChannelInviteAdmin("c.m.n.c.i.a", "com.elvavo.notification.channel.invite.admin"),
	
	GiftSent("c.m.n.s.g.s", "com.elvavo.notification.store.gift.sent"),
	SocialGiftSent("c.m.n.s.g.s.s", "com.elvavo.notification.store.gift.social.sent"),
	GiftReceived("c.m.n.s.g.r", "com.elvavo.notification.store.gift.received"),
	SocialGiftReceived("c.m.n.s.g.s.r", "com.elvavo.notification.store.gift.social.received"),

	UserProfileUpdated("c.m.n.e.p.u", "com.elvavo.notification.echo.profile.updated"),
    UserPreferencesUpdated("c.m.n.e.pref.u", "com.elvavo.notification.echo.preferences.updated"),

    GroupPersonalPropertiesUpdated("c.m.n.e.g.p.p.u", "com.elvavo.notification.echo.group.personal.properties.updated"),

	IncomingFriendRequest("c.m.n.i.f.r", "com.elvavo.notification.incoming.friend.request"),
	DeviceRegistration("c.m.n.d.r", "com.elvavo.notification.device.registration"),

	SyncAddressBook("c.m.n.a.b.s.r", "com.elvavo.notification.address.book.sync.request"),
    BalanceInfo("c.m.n.b.i", "com.elvavo.notification.balance.info"),
	ProfileUpdate("c.m.n.p.u", "com.elvavo.notification.profile.update"),
    SocialAlert("c.m.n.e.p.a", "com.elvavo.notification.external.page.alert"),
    /**
     * Shares its code with PromotionalMaaiiplus, which is declared earlier. fromString on that
     * code therefore returns PromotionalMaaiiplus, and only the alias reaches EarnCreditUpdate.
     */
    EarnCreditUpdate("c.m.n.p.m", "com.elvavo.notification.promotional.manualtopup"),
    CreditClaimed("c.m.n.p.v.c.c", "com.elvavo.notification.promotional.vsf.credit.claim"),

	ElvavoUpdate("c.m.n.m", "com.elvavo.notification.mmm"),
	/**
	 * Returned by fromString for any string that matches no code or alias and does not start with
	 * ElvavoUpdate's prefix.
	 */
	Unkonwn("c.m.n.unknown", "com.elvavo.notification.unknown");
	
	/**
	 * Short code form, compared by fromString and used by the no-argument notification
	 * constructors to set a type.
	 */
	private final String type;
	/**
	 * Long dotted form, accepted by fromString as an alternative to the code.
	 */
	private final String alias;
    
    private ElvavoPushNotificationType(String type, String alias)
    {
    	this.type = type;
    	this.alias = alias;
    }
    
    public String getType()
    {
    	return type;
    }
    
    public String getAlias()
    {
    	return alias;
    }
    
    /**
     * A null argument fails both equalsIgnoreCase checks in the loop, since they return false for
     * null. It then throws NullPointerException at the startsWith prefix check.
     */
    public static ElvavoPushNotificationType fromString(String notificationType)
    {
    	for (ElvavoPushNotificationType notification : values())
    	{
    		// Exact matches ignore case, but the ElvavoUpdate prefix check below is case-sensitive.
    		if (notification.getType().equalsIgnoreCase(notificationType)
    			|| notification.getAlias().equalsIgnoreCase(notificationType))
    		{
    			// The first match in declaration order wins, so a duplicated code or alias always
    			// resolves to the earlier constant.
    			return notification;
    		}
    	}
    	
    	// Types that only share the ElvavoUpdate prefix are treated as ElvavoUpdate
    	if (notificationType.startsWith(ElvavoUpdate.getType()) || notificationType.startsWith(ElvavoUpdate.getAlias())) {
    		// Reached for strings like "c.m.n.m.x" or "com.elvavo.notification.mmm.x". Exact codes
    		// that also start with the prefix, such as MissedCall's, are already caught by the
    		// loop.
    		return ElvavoUpdate;
    	}
    	
    	// The prefix test has no dot boundary, so "c.m.n.mm" also starts with "c.m.n.m" and yields
    	// ElvavoUpdate rather than this value.
    	return Unkonwn;
    }

    /**
     * Only these four constants return true. UserProfileUpdated, UserPreferencesUpdated and
     * GroupPersonalPropertiesUpdated have echo aliases, but they return false.
     */
    public boolean isEchoNotification() {
        return this == EchoFile || this == EchoDisplayedReceipt || this == EchoText || this == EchoEphemeral;
    }
}
