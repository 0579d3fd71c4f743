/*
 * Reads and writes a group element with its id, subject, version, creation time, owner, members
 * and named properties. Parsing goes through the inherited parseXML. parseElement fills the
 * matching field for each element name it is given, building ChatOwner, ChatMember and
 * GroupProperty objects from the same parser. toXML writes back the id, subject, members and
 * properties, then calls appendChildXmlElements so subclasses can add children before the closing
 * tag.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generic parser of any group element
 * 
 */
public class ChatGroup extends BaseElvavoExtension {
    private static final String DEBUG_TAG = ChatGroup.class.getSimpleName();

    private String groupId;
    private String subject;
    private String createdOn;
    private long version;
    /**
     * A set, so toXML writes members in the set's iteration order rather than the order they were
     * parsed.
     */
    private Set<ChatMember> members = new HashSet<ChatMember>();
    private ChatOwner owner;

    /**
     * Keyed by property name, so a later property with the same name replaces an earlier one.
     */
    private Map<String, GroupProperty> propertiesMap = new HashMap<String, GroupProperty>();

    public ChatGroup() {}

    /**
     * Create a new ChatGroup with the passed in XmlPullParser
     * 
     * @param parser
     *            The xmlpullparser
     * @throws XmlPullParserException
     * @throws IOException
     */
    public ChatGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buffer = new XmlStringBuilder();

        // optAttribute and optElement skip null values, so an unset id or subject is simply left
        // out; owner, version and createdOn are not written.
        buffer.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("id", getGroupId()).rightAngelBracket()// Create group
                .optElement("subject", getSubject());

        for (ChatMember member : getMembers()) {
            buffer.append(member.toXML());
        }

        for (GroupProperty prop : getProperties()) {
            buffer.append(prop.toXML());
        }

        appendChildXmlElements(buffer);

        buffer.closeElement(getElementName());

        return buffer;
    }

    protected void appendChildXmlElements(XmlStringBuilder sb) {}

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Element names are compared ignoring case and without checking the namespace.
        if (MessageElementType.GROUP.getName().equalsIgnoreCase(name)) {
            this.setGroupId(parser.getAttributeValue(null, "id"));
            String versionVal = parser.getAttributeValue(null, "version");
            // A missing or non-numeric version attribute makes parseLong throw; the error is
            // logged and version keeps its previous value, 0 for a new object.
            try {
                this.setVersion(Long.parseLong(versionVal));
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "Failed to parse group version : " + versionVal, e);
            }
            this.setCreatedOn(parser.getAttributeValue(null, "createdOn"));
        } else if (MessageElementType.GROUP_OWNER.getName().equalsIgnoreCase(name)) {
            // A second owner element replaces the first.
            this.setOwner(new ChatOwner(parser));
        } else if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(name)) {
            this.addMember(new ChatMember(parser));
        } else if(MessageElementType.GROUP_PROPERTY.getName().equalsIgnoreCase(name)){
            this.addProperty(new GroupProperty(parser));
        } else if ("subject".equalsIgnoreCase(name)) {
            // nextText reads the element's text and leaves the parser on its end tag; the text is
            // then XML-unescaped.
            this.setSubject(ElvavoStringUtils.unescapeXml(parser.nextText()));
        } else {
            // Unknown tags are logged and ignored rather than failing the parse.
            Log.e(DEBUG_TAG, "Not supported xml tag:" + name);
        }
    }

    public Set<ChatMember> getMembers() {
        return members;
    }

    public void addMember(ChatMember member) {
        this.members.add(member);
    }

    public ChatOwner getOwner() {
        return owner;
    }

    public void setOwner(ChatOwner owner) {
        this.owner = owner;
    }

    public void addProperty(GroupProperty prop){
        propertiesMap.put(prop.getName(), prop);
    }

    public Collection<GroupProperty> getProperties(){
        // Returns the map's live values view, not a copy.
        return propertiesMap.values();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    private void setCreatedOn(String date) {
        createdOn = date;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Parses createdOn as a UTC timestamp with milliseconds and a literal Z. A null createdOn, or
     * one that does not fit the pattern, gives the current time instead of null, so callers always
     * get a Date. A new formatter is built on each call, so no formatter is shared between
     * threads.
     */
    public Date getCreatedDate() {
        Date date = null;
        String strDate = this.getCreatedOn();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = strDate == null ? new Date() : sdf.parse(strDate);
        } catch (ParseException pe) {
            Log.error(DEBUG_TAG, pe);
            date = new Date();
        }

        return date;
    }
}
