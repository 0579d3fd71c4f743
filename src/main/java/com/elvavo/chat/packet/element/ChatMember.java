/*
 * Reads and writes one group member element: its jid, role, join time, identity, profile and
 * status. The parser constructor hands parsing to the base class. parseElement matches the outer
 * element by getElementName, so a subclass that changes the element name (ChatOwner) reuses the
 * same attribute handling. toXML writes only jid, role and identity; profile, status and joinedOn
 * are read but never written.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.channel.packet.extension.StatusExtension;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.type.UserProfile;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatMember extends BaseElvavoExtension {

    private static final String DEBUG_TAG = ChatMember.class.getSimpleName();

    private String jid;
    private ElvavoChatMemberRole role;
    private UserProfileExtension userProfile;
    private StatusExtension userStatus;
    private String joinedOn;
    private ElvavoIdentity identity;

    public ChatMember() {}

    public ChatMember(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_MEMBER.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_MEMBER.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buffer = new XmlStringBuilder();

        // The role attribute is written as "1" only for Admin; Member and every other role leave
        // it out, which parseElement reads back as Member.
        buffer.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).attribute("jid", getJid());
        if (getRole() == ElvavoChatMemberRole.Admin) {
            buffer.attribute("role", "1");
        }
        buffer.rightAngelBracket();

        ElvavoIdentity identity = getIdentity();
        if (identity != null) {
            buffer.append(identity.toXML());
        }

        buffer.closeElement(getElementName());

        return buffer;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Uses getElementName rather than a fixed name, so this branch handles "member" here and
        // "owner" in ChatOwner.
        if (this.getElementName().equalsIgnoreCase(name)) {
            this.setJid(parser.getAttributeValue(null, "jid"));
            this.setJoinedOn(parser.getAttributeValue("", "joinedOn"));

            String strRole = parser.getAttributeValue(null, "role");
            // Only the exact string "1" means Admin; a missing attribute or any other value, e.g.
            // "2", becomes Member.
            if ("1".equals(strRole)) {
                role = ElvavoChatMemberRole.Admin;
            } else {
                role = ElvavoChatMemberRole.Member;
            }
        } else if (MessageElementType.ELVAVO_IDENTITY.getName().equalsIgnoreCase(name)) {
            // Identity is the only child written back by toXML.
            this.setIdentity(new ElvavoIdentity(parser));
        } else if ("profile".equalsIgnoreCase(name)) {
            // Profile and status are kept as separate extensions and only combined in
            // getUserProfile.
            this.setUserProfile(new UserProfileExtension(parser));
        } else if ("status".equalsIgnoreCase(name)) {
            this.setUserStatus(new StatusExtension(parser));
        } else {
            Log.e(DEBUG_TAG, "Not supported xml tag:" + name);
        }
    }

    private void setJoinedOn(String date) {
        joinedOn = date;
    }

    public String getJoinedOn() {
        return joinedOn;
    }

    public ElvavoChatMemberRole getRole() {
        return role;
    }

    public void setRole(ElvavoChatMemberRole role) {
        this.role = role;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public ElvavoIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(ElvavoIdentity identity) {
        this.identity = identity;
    }

    private void setUserProfile(final UserProfileExtension userProfile) {
        this.userProfile = userProfile;
    }

    private void setUserStatus(final StatusExtension userStatus) {
        this.userStatus = userStatus;
    }

    /* getUserProfile() will return UserProfile object */
    public UserProfile getUserProfile() {
        if (userProfile != null) {
            return new UserProfile(userProfile, userStatus);
        } else {
            return null;
        }
    }
}
