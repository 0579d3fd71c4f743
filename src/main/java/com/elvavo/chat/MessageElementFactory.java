/*
 * Nested static classes model the sub-elements a chat message can carry, and each one turns its
 * own fields into an XML fragment in toXML by building the string directly. Most take their
 * element name and namespace from MessageElementType. Some hard-code them instead: the group,
 * file, data and network elements. The shared xmlEscape helper escapes text and attribute values.
 * EmbeddedData, EmbeddedFile and the embedded network resources can also round-trip through JSON
 * using ElvavoJson's mapper that omits null fields. Two classes build themselves from outside
 * input: Network reads the device's current connection, and SMSReceipt reads a pull parser
 * positioned on a receipt element.
 */
package com.elvavo.chat;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import proguard.annotation.KeepPublicClassMembers;

public class MessageElementFactory {

    /**
     * Null passes through as null rather than becoming an empty string, so callers that want to
     * drop a missing value must test for null before appending.
     */
    private static String xmlEscape(String text) {
        return text == null ? null : ElvavoStringUtils.toXmlEscapeString(text);
    }

    /**
     * Self-closing element that carries only a ttl attribute; nothing checks the value, so any int
     * is written.
     */
    public static class Ephemeral implements PacketExtension, ElvavoMessage.MessageElement {

        /**
         * Stays -1 when the no-argument constructor is used, and toXML writes that -1 unchanged.
         */
        public int ttl = -1;

        public Ephemeral() {

        }

        public Ephemeral(int ttl) {
            this.ttl = ttl;
        }

        public String getElementName() {
            return MessageElementType.EPHEMERAL.getName();
        }

        public String getNamespace() {
            return MessageElementType.EPHEMERAL.getNamespace();
        }

        @Override
        public String toXML() {
            // The ttl attribute is always present; for example new Ephemeral(30) yields a
            // self-closing tag with xmlns and ttl="30".
            return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" ttl=\"" + ttl + "\"/>";
        }
    }

    /**
     * Placeholder element: it reports a name and namespace so it can be identified, but
     * serializing it adds nothing to the stanza.
     */
    public static class Unsupported implements PacketExtension, ElvavoMessage.MessageElement {

        public String getElementName() {
            return MessageElementType.UNSUPPORTED.getName();
        }

        public String getNamespace() {
            return MessageElementType.UNSUPPORTED.getNamespace();
        }

        @Override
        public String toXML() {
            // An empty string means appending this extension's XML to a message leaves the message
            // text unchanged.
            return "";
        }
    }

    /**
     * Encodes a set of 1-based feature codes as a hexadecimal bitmask in the req attribute; any
     * child extensions added here are nested inside the element.
     */
    public static class Feature implements PacketExtension, ElvavoMessage.MessageElement {

        /**
         * Lowercase lookup table indexed by a 4-bit nibble value, 0 to 15.
         */
        private static final char[] Digits = {
                '0' , '1' , '2' , '3' , '4' , '5' ,
                '6' , '7' , '8' , '9' , 'a' , 'b' ,
                'c' , 'd' , 'e' , 'f'
        };

        /**
         * Convert bytes of array  to a hexadecimal string
         */
        private String toHexString(byte[] bytes) {
            // Two characters per byte, high nibble first. The shift promotes the byte to a
            // sign-extended int, so the 0xf mask is what keeps the index in 0..15; for example
            // byte 0xA5 gives "a5".
            StringBuilder sb = new StringBuilder();
            for(byte b : bytes){
                sb.append(Digits[(b >>> 4) & 0xf]);
                sb.append(Digits[b & 0xf]);
            }
            return sb.toString();
        }

        /**
         * Convert bitset to bytes of array.
         *
         * @param bits
         * @return byte array
         */
        private byte[] toByteArray(BitSet bits) {
            // BitSet.length() is the highest set bit plus one, so the array has exactly enough
            // bytes. Bit i goes into the byte counted from the end, which makes the result
            // big-endian: bits {0, 9} give length 10, two bytes, bit 0 sets bytes[1] to 0x01 and
            // bit 9 sets bytes[0] to 0x02. An empty BitSet gives a zero-length array.
            byte[] bytes = new byte[(bits.length() + 7) / 8];
            for (int i = 0; i < bits.length(); i++) {
                if (bits.get(i)) {
                    bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
                }
            }
            return bytes;
        }

        /**
         * Null means toXML leaves out the req attribute entirely; an empty string still writes
         * req="".
         */
        private String featureHexString = null;

        public Feature() {

        }

        public Feature(int[] codes) {
            setFeatureCodes(codes);
        }

        public String getElementName() {
            return MessageElementType.FEATURE.getName();
        }

        public String getNamespace() {
            return MessageElementType.FEATURE.getNamespace();
        }

        @Override
        public String toXML() {
            // The closing quote of xmlns is appended after the optional req value, so one quote
            // closes whichever attribute came last. Example: with hex "0102" and no children the
            // result is the name, xmlns, req="0102" and " />".
            StringBuilder xmlBuilder = new StringBuilder();

            xmlBuilder.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace());

            if (featureHexString != null) {
                xmlBuilder.append("\" req=\"").append(featureHexString);
            }
            xmlBuilder.append("\"");

            // Works on a snapshot, so the empty check and the child XML come from separate copies
            // taken under the lock.
            Collection<PacketExtension> extensions = getExtensions();

            if (extensions.isEmpty()) {
                xmlBuilder.append(" />");
            } else {
                xmlBuilder.append(">");
                xmlBuilder.append(getExtensionsXML());
                xmlBuilder.append("</").append(getElementName()).append(">");
            }

            return xmlBuilder.toString();
        }

        /**
         * Child extensions in insertion order; they are written between the opening and closing
         * tags in that order.
         */
        private final ArrayList<PacketExtension> mPacketExtensions = new ArrayList<>();

        /**
         * Returns the stanza(/packet) extensions.
         *
         * @return unmodifiable PacketExtension collection.
         */
        public synchronized Collection<PacketExtension> getExtensions() {
            // Copies before wrapping, so callers iterate a fixed snapshot that later addExtension
            // calls do not change.
            return Collections.unmodifiableList(new ArrayList<>(mPacketExtensions));
        }

        /**
         * Inserts a stanza(/packet) extension.
         *
         * @param extension an stanza(/packet) extension.
         */
        public void addExtension(PacketExtension extension) {
            mPacketExtensions.add(extension);
        }

        /**
         * Returns the XML of all stanza(/packet) extensions.
         *
         * @return the extensions XML
         */
        public synchronized CharSequence getExtensionsXML() {
            // Concatenates each child's toXML in list order; with no children the builder stays
            // empty.
            XmlStringBuilder xml = new XmlStringBuilder();

            for (PacketExtension extension : getExtensions()) {
                xml.append(extension.toXML());
            }

            return xml;
        }

        /**
         * This function sets the feature codes as a hexadecimal string.
         *
         * @param hex Hexadecimal string
         */
        public void setFeatureHexString(String hex) {
            // Stored verbatim and written into the req attribute without escaping, so the caller
            // must supply a valid hex string.
            featureHexString = hex;
        }

        /**
         * This function sets the feature codes to hex string.
         *
         * @param code Array of feature codes
         */
        public void setFeatureCodes(int[] code) {
            // Code n sets bit n-1, so codes are 1-based and must be at least 1; BitSet.set throws
            // IndexOutOfBoundsException for the negative index a code of 0 would produce.
            // Duplicate codes set the same bit once.
            BitSet bits = new BitSet();

            for (int aCode : code) {
                bits.set(aCode - 1);
            }

            // Big-endian bytes become hex text; codes {1, 10} set bits {0, 9} and give "0201".
            byte[] bytes = toByteArray(bits);
            String temp = toHexString(bytes);

            // Reverses the two-character byte pairs so the byte holding codes 1 to 8 comes first:
            // "0201" becomes "0102". A single byte needs no reordering, and an empty code array
            // leaves an empty string.
            if (temp.length() > 2) {
                StringBuilder featureBuild = new StringBuilder();
                for (int j = 0; j < temp.length(); j += 2) {
                    String pair = temp.substring(j, j + 2);
                    featureBuild.insert(0, pair);
                }
                featureHexString = featureBuild.toString();
            } else {
                featureHexString = temp;
            }
        }
    }

    /**
     * Describes the current connection as a category name plus a numeric type code, both written
     * as attributes of a network element in a fixed namespace.
     */
    public static class Network implements PacketExtension, ElvavoMessage.MessageElement {

        // Android network type codes mapped to the codes sent in the element; the hundreds digit gives the category
        private static final Map<Integer, Integer> NETWORK_CODE_MAP = new HashMap<>();

        static {
            // setNetworkType reads the hundreds digit of each mapped value: 2xx gives the 2G
            // category, 3xx gives 3G and 4xx gives 4G. Any Android code missing from this map is
            // converted to 0.
            NETWORK_CODE_MAP.put(1, 201);
            NETWORK_CODE_MAP.put(2, 202);
            NETWORK_CODE_MAP.put(4, 203);
            NETWORK_CODE_MAP.put(7, 204);
            NETWORK_CODE_MAP.put(11, 205);
            NETWORK_CODE_MAP.put(3, 301);
            NETWORK_CODE_MAP.put(14, 302);
            NETWORK_CODE_MAP.put(5, 303);
            NETWORK_CODE_MAP.put(6, 304);
            NETWORK_CODE_MAP.put(12, 305);
            NETWORK_CODE_MAP.put(10, 306);
            NETWORK_CODE_MAP.put(9, 307);
            NETWORK_CODE_MAP.put(8, 308);
            NETWORK_CODE_MAP.put(15, 309);
            NETWORK_CODE_MAP.put(13, 401);
        }

        /**
         * Defaults write category="" and type="0" if neither setter is called.
         */
        private Category mCategory = Category.Unknown;
        private int mNetworkType = 0;

        /**
         * A type code of -1 means the category has no fixed code, so the real code must come from
         * setNetworkType. A non-negative code is copied into the element by setCategory.
         */
        public enum Category {
            Network2G("2g", -1),
            Network3G("3g", -1),
            Network4G("4g", -1),
            NetworkWifi("wifi", 10),
            NetworkEthernet("ethernet", 1),
            Unknown("", 0);

            private final String mName;
            private final int mNetworkTypeCode;

            Category(String name, int typeCode) {
                mName = name;
                mNetworkTypeCode = typeCode;
            }

            public String getName() {
                return mName;
            }

            public int getNetworkTypeCode() {
                return mNetworkTypeCode;
            }
        }

        /**
         * Only non-negative codes overwrite the stored type. Wifi sets 10, Ethernet 1 and Unknown
         * 0, while the cellular categories keep whatever type was stored before, which is 0 on a
         * new instance.
         */
        public void setCategory(Category category) {
            mCategory = category;
            if (category.getNetworkTypeCode() >= 0) {
                mNetworkType = category.getNetworkTypeCode();
            }
        }

        public Category getCategory() {
            return mCategory;
        }

        /**
         * Looks up the mapped code, using 0 if it is absent, then picks the category from the
         * hundreds digit. Example: code 13 maps to 401, 401 / 100 = 4, so the category becomes
         * Network4G. An unmapped code stores 0, logs an error and leaves the previous category
         * unchanged.
         */
        public void setNetworkType(int code) {
            Integer networkTypeCode = NETWORK_CODE_MAP.get(code);
            mNetworkType = networkTypeCode == null ? 0 : networkTypeCode;

            switch (mNetworkType / 100) {
                case 2:
                    mCategory = Category.Network2G;
                    break;
                case 3:
                    mCategory = Category.Network3G;
                    break;
                case 4:
                    mCategory = Category.Network4G;
                    break;
                default:
                    Log.e("Unknown category for android network type code : " + code + " converted--> " + mNetworkType);
                    break;
            }
        }

        /**
         * Acts as a guard: a stored -1 is logged and reset to 0, so the type attribute written by
         * toXML is never -1.
         */
        public int getConvertedNetworkTypeCode() {
            if (mNetworkType == -1) {
                Log.wtf("For 2/3/4G category a network type must be provided!!");
                mNetworkType = 0;
            }
            return mNetworkType;
        }

        public String getElementName() {
            return "network";
        }

        public String getNamespace() {
            return "urn:elvavo";
        }

        @Override
        public String toXML() {
            // The category attribute uses the enum's short name, which is empty for Unknown; the
            // type is read through getConvertedNetworkTypeCode so that the -1 guard runs.
            return "<" + getElementName() + " category=\"" + mCategory.getName() + "\" type=\""
                    + getConvertedNetworkTypeCode() + "\" xmlns=\"" + getNamespace() + "\" />";
        }

        /**
         * Builds an element from ElvavoNetworkUtil's view of the connection. Only the mobile
         * branch queries TelephonyManager and maps its network type; Wifi, Ethernet and every
         * other state set a fixed category.
         */
        public static Network createByCurrentNetworkState(Context context) {
            Network network = new Network();
            switch (ElvavoNetworkUtil.getNetworkState(context)) {
                case Wifi:
                    network.setCategory(Category.NetworkWifi);
                    break;
                case Mobile: {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    network.setNetworkType(telephonyManager.getNetworkType());
                    break;
                }
                case Ethernet:
                    network.setCategory(Category.NetworkEthernet);
                    break;
                default:
                    network.setCategory(Category.Unknown);
                    break;
            }
            return network;
        }
    }

    /**
     * Location element with lat and lon children; both default to -1 and are written even when
     * unset.
     */
    public static class GeoLoc implements PacketExtension, ElvavoMessage.MessageElement {
        double latitude = -1;
        double longitude = -1;

        public GeoLoc() {

        }

        public GeoLoc(double lat, double lon) {
            this.latitude = lat;
            this.longitude = lon;
        }

        public String getElementName() {
            return MessageElementType.XMPP_GEOLOC.getName();
        }

        public String getNamespace() {
            return MessageElementType.XMPP_GEOLOC.getNamespace();
        }

        @Override
        public String toXML() {
            // The numbers are appended with Double's default formatting, so 51.5 prints as "51.5"
            // and very small magnitudes such as 0.0001 print in exponent form, "1.0E-4".
            return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\">" +
                    "<lat>" + latitude + "</lat>" +
                    "<lon>" + longitude + "</lon>" +
                    "</" + getElementName() + ">";
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Groups and members sit in hash sets, so equal entries collapse into one and toXML emits them
     * in hash iteration order rather than in the order they were added.
     */
    public static class GroupJoined implements PacketExtension, ElvavoMessage.MessageElement {
        Set<ElvavoChatGroup> groups = Sets.newHashSet();
        Set<ElvavoChatMember> members = Sets.newHashSet();

        public String getElementName() {
            return MessageElementType.GROUP_JOINED.getName();
        }

        public String getNamespace() {
            return MessageElementType.GROUP_JOINED.getNamespace();
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            // The tag and namespace are literals here and do not come from getElementName or
            // getNamespace, so changing MessageElementType.GROUP_JOINED does not change this
            // output. All groups are written before any member.
            buf.append("<joined xmlns=\"urn:elvavo:group\">");
            for (ElvavoChatGroup g : groups) {
                buf.append(g.toXML());
            }
            for (ElvavoChatMember m : members) {
                buf.append(m.toXML());
            }
            buf.append("</joined>");
            return buf.toString();
        }

        public void addMember(ElvavoChatMember m) {
            members.add(m);
        }

        /**
         * Read-only view backed by the live set, so later addMember calls show through it.
         */
        public Set<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableSet(members);
        }

        /**
         * A set already ignores an element equal to one it holds, so an equal group is kept only
         * once either way.
         */
        public void addGroup(ElvavoChatGroup g) {
            if (!groups.contains(g))
                groups.add(g);
        }

        public Set<ElvavoChatGroup> getGroups() {
            return Collections.unmodifiableSet(groups);
        }
    }

    /**
     * Member-only counterpart of GroupJoined that writes a left element in the same literal group
     * namespace, with members in hash order.
     */
    public static class GroupLeft implements PacketExtension, ElvavoMessage.MessageElement {
        Set<ElvavoChatMember> members = Sets.newHashSet();

        public String getElementName() {
            return MessageElementType.GROUP_LEFT.getName();
        }

        public String getNamespace() {
            return MessageElementType.GROUP_LEFT.getNamespace();
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<left xmlns=\"urn:elvavo:group\">");
            for (ElvavoChatMember m : members) {
                buf.append(m.toXML());
            }
            buf.append("</left>");
            return buf.toString();
        }

        public void addMember(ElvavoChatMember m) {
            members.add(m);
        }

        public Set<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableSet(members);
        }
    }

    /**
     * Same member-set layout as GroupLeft, written under a roles element; each member's own toXML
     * carries whatever role data it has.
     */
    public static class GroupRoles implements PacketExtension, ElvavoMessage.MessageElement {
        Set<ElvavoChatMember> members = Sets.newHashSet();

        public String getElementName() {
            return MessageElementType.GROUP_ROLES.getName();
        }

        public String getNamespace() {
            return MessageElementType.GROUP_ROLES.getNamespace();
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<roles xmlns=\"urn:elvavo:group\">");
            for (ElvavoChatMember m : members) {
                buf.append(m.toXML());
            }
            buf.append("</roles>");
            return buf.toString();
        }

        public void addMember(ElvavoChatMember m) {
            members.add(m);
        }

        public Set<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableSet(members);
        }
    }

    /**
     * Carries a single version number; -1 is written when setVersion was never called.
     */
    public static class Group implements PacketExtension, ElvavoMessage.MessageElement {
        long version = -1;

        public String getElementName() {
            return MessageElementType.GROUP.getName();
        }

        public String getNamespace() {
            return MessageElementType.GROUP.getNamespace();
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            // No xmlns attribute is written here, even though getNamespace returns one.
            buf.append("<group version=\"").append(version).append("\"").append(" />");

            return buf.toString();
        }

        public void setVersion(long v) {
            version = v;
        }

        public long getVersion() {
            return version;
        }
    }

    /**
     * Name, value and optional timestamp triple used by GroupProperties; each instance writes one
     * property element.
     */
    public static class MessageProperty {
        String name;
        String value;
        String setOn;

        public MessageProperty() {

        }

        public MessageProperty(String name, String value, String setOn) {
            this.name = name;
            this.value = value;
            this.setOn = setOn;
        }

        public String toXML() {
            StringBuilder sb = new StringBuilder();
            // GroupProperties rejects null names and values, so in that path the escaped name and
            // value are always real text.
            sb.append("<property name=\"").append(xmlEscape(name)).append("\" ");
            // The group image is sent as element text, with a placeholder in the value attribute
            if (!ElvavoChatRoom.Property.groupImage.getPropertyName().equals(this.name)) {
                sb.append("value=\"").append(xmlEscape(value)).append("\" ");
            } else {
                sb.append("value=\"").append("[image]").append("\" ");
            }
            //XEP-0082 format
            if (setOn != null) {
                sb.append("setOn=\"").append(xmlEscape(setOn)).append("\" ");
            }
            sb.append(">");
            // Only the group image gets body text; every other property writes an empty element,
            // for example name="title" value="Team" followed by an immediate closing property tag.
            if (ElvavoChatRoom.Property.groupImage.getPropertyName().equals(this.name)) {
                sb.append(xmlEscape(value));
            }
            sb.append("</property>");

            return sb.toString();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSetOn() {
            return setOn;
        }

        /**
         * Returns null both when no timestamp is set and when parsing fails. A parse failure is
         * printed rather than thrown, so callers cannot tell the two cases apart.
         */
        public Date getSetOnAsDate() {
            String sDate = getSetOn();
            if (sDate == null)
                return null;

            DateFormat df = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT();

            Date date = null;
            try {
                date = df.parse(sDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }

    /**
     * Properties are keyed by name, so adding a name a second time replaces the earlier entry;
     * toXML writes them in HashMap iteration order inside a single wrapper element.
     */
    public static class GroupProperties implements PacketExtension, ElvavoMessage.MessageElement {
        Map<String, MessageProperty> properties = Maps.newHashMap();

        public String getElementName() {
            return MessageElementType.GROUP_PROPERTIES.getName();
        }

        public String getNamespace() {
            return MessageElementType.GROUP_PROPERTIES.getNamespace();
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
            for (MessageProperty p : properties.values()) {
                buf.append(p.toXML());
            }
            buf.append("</").append(getElementName()).append(">");
            return buf.toString();
        }

        public void addProperty(String name, String value, String setOn) {
            // A null name or value throws NullPointerException before the map is touched; setOn
            // may be null, and the setOn attribute is then left out.
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(value);
            properties.put(name, new MessageProperty(name, value, setOn));
        }

        /**
         * Read-only view of the live map values, so later additions are visible through it.
         */
        public Collection<MessageProperty> getAllProperties() {
            return Collections.unmodifiableCollection(properties.values());
        }
    }

    @KeepPublicClassMembers
    public static class EmbeddedData implements PacketExtension, ElvavoMessage.MessageElement {
        private String maxAge = null;
        private String type = null;
        private String cid = null;
        /**
         * The fileSize attribute is written only when this value is greater than 0, so both the -1
         * default and 0 leave it out.
         */
        private long fileSize = -1;
        protected String data = null;

        public EmbeddedData() {

        }

        public EmbeddedData(String data) {
            this.data = data;
        }

        @JsonIgnore
        public String getElementName() {
            return MessageElementType.EMBEDDED_DATA.getName();
        }

        @JsonIgnore
        public String getNamespace() {
            return MessageElementType.EMBEDDED_DATA.getNamespace();
        }

        public String getData() {
            return data;
        }

        /**
         * Optional attributes are added in the order cid, max-age, type, fileSize, and each is
         * skipped when unset. The payload follows as escaped element text.
         */
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<data xmlns=\"urn:xmpp:bob\"");

            if (this.cid != null)
                buf.append(" cid=\"").append(xmlEscape(this.cid)).append("\"");
            if (this.maxAge != null)
                buf.append(" max-age=\"").append(xmlEscape(this.maxAge)).append("\"");
            if (this.type != null)
                buf.append(" type=\"").append(xmlEscape(this.type)).append("\"");
            if (this.fileSize > 0) {
                buf.append(" fileSize=\"").append(this.fileSize).append("\"");
            }
            buf.append(">");

            buf.append(xmlEscape(this.data));
            buf.append("</data>");

            return buf.toString();
        }

        /**
         * Returns null after logging if Jackson fails, so callers must handle a null result.
         */
        public String toJsonString() {
            String ret = null;

            try {
                ret = ElvavoJson.objectMapperWithNonNull().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }

            return ret;
        }

        /**
         * A null argument returns null at once. Every Throwable is caught, including
         * OutOfMemoryError from very large payloads, which also triggers a GC request. Any failure
         * yields null.
         */
        public static EmbeddedData fromJson(String data) {
            EmbeddedData ret = null;
            if (data == null) return ret;

            try {
                ret = ElvavoJson.objectMapperWithNonNull().readValue(data, EmbeddedData.class);
            } catch (final Throwable cause) {
                Log.e("ElvavoConnect", cause);

                if (cause instanceof OutOfMemoryError) {
                    Log.w("Force to do a GC here! As OutOfMemoryError occured.");
                    System.gc();
                }
            }

            return ret;
        }

        public String getMaxAge() {
            return maxAge;
        }

        public String getType() {
            return type;
        }

        public String getCid() {
            return cid;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setMaxAge(String maxage) {
            this.maxAge = maxage;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public void setFileSize(long size) {
            this.fileSize = size;
        }

        protected void setData(String data) {
            this.data = data;
        }
    }

    /**
     * Base for resources hosted by an external service: the constructor sets the inherited type to
     * remote, and subclasses supply the network name and the metadata XML.
     */
    public abstract static class EmbeddedNetworkResource extends EmbeddedResource {

        public EmbeddedNetworkResource() {
            // Subclass constructors that take a metadata map still run this no-argument
            // constructor implicitly, so every subclass instance is marked remote before its
            // metadata is applied.
            type = EmbeddedResource.ResourceType.remote;
        }

        @Override
        @JsonIgnore
        public abstract String getNetwork();

        @Override
        @JsonIgnore
        public abstract String getMetaDataToXML();

        @Override
        public void setMetadata(HashMap<String, String> metaDataMap) {
            // Each key must match a field declared directly on the runtime class; getDeclaredField
            // does not search inherited fields. A missing, inaccessible or non-String field
            // throws, and the error is logged for that key alone while the loop continues.
            // Example: {"videoId": "abc"} sets videoId on a YouTube resource.
            if (metaDataMap != null) {
                for (String key : metaDataMap.keySet()) {
                    try {
                        Field field = getClass().getDeclaredField(key);
                        field.set(this, metaDataMap.get(key));
                    } catch (Exception e) {
                        Log.e(getNetwork(), "setMetadata error:" + e.getMessage());
                    }
                }
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @KeepPublicClassMembers
    public static class EmbeddedYouTubeResource extends EmbeddedNetworkResource {

        public String videoId = null;
        public String videoName = null;
        public String duration = null;
        public String thumbnail = null;
        public String viewCount = null;

        public EmbeddedYouTubeResource() {
            super();
        }

        public EmbeddedYouTubeResource(HashMap<String, String> metaDataMap) {
            setMetadata(metaDataMap);
        }

        @Override
        @JsonIgnore
        public String getNetwork() {
            return "youtube";
        }

        @Override
        @JsonIgnore
        public String getMetaDataToXML() {
            // Writes one attribute element per non-empty field in a fixed order, with escaped
            // values. When every field is null or empty it returns just an empty metadata wrapper.
            StringBuilder buf = new StringBuilder();

            buf.append("<metadata>");

            if (!Strings.isNullOrEmpty(this.videoId)) {
                buf.append("<attribute name=\"videoId\">").append(ElvavoStringUtils.toXmlEscapeString(this.videoId)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.videoName)) {
                buf.append("<attribute name=\"videoName\">").append(ElvavoStringUtils.toXmlEscapeString(this.videoName)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.duration)) {
                buf.append("<attribute name=\"duration\">").append(ElvavoStringUtils.toXmlEscapeString(this.duration)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.thumbnail)) {
                buf.append("<attribute name=\"thumbnail\">").append(ElvavoStringUtils.toXmlEscapeString(this.thumbnail)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.viewCount)) {
                buf.append("<attribute name=\"viewCount\">").append(ElvavoStringUtils.toXmlEscapeString(this.viewCount)).append("</attribute>");
            }

            buf.append("</metadata>");

            return buf.toString();
        }

        /**
         * Returns null after logging on any parse exception, never throwing; because this is a
         * static method, the subclass versions hide it rather than override it.
         */
        public static EmbeddedResource fromJson(String data) {
            EmbeddedYouTubeResource ret = null;

            try {
                ret = ElvavoJson.objectMapperWithNonNull().readValue(data, EmbeddedYouTubeResource.class);
            } catch (final Exception e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }

            return ret;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @KeepPublicClassMembers
    public static class EmbeddedYouKuResource extends EmbeddedYouTubeResource {

        public EmbeddedYouKuResource() {
            super();
        }

        public EmbeddedYouKuResource(HashMap<String, String> metaDataMap) {
            setMetadata(metaDataMap);
        }

        @Override
        @JsonIgnore
        public String getNetwork() {
            return "youku";
        }

        // The metadata fields are declared in the superclass
        @Override
        public void setMetadata(HashMap<String, String> metaDataMap) {
            if (metaDataMap != null) {
                for (String key : metaDataMap.keySet()) {
                    try {
                        // The metadata fields are declared on the parent class, so the lookup
                        // moves one level up from the runtime class; the plain getDeclaredField
                        // lookup in the base class would fail for every key here.
                        Field field = getClass().getSuperclass().getDeclaredField(key);
                        field.set(this, metaDataMap.get(key));
                    } catch (Exception e) {
                        Log.e(getNetwork(), "setMetadata error:" + e.getMessage());
                    }
                }
            }
        }

        /**
         * Reads into this subclass so the resulting object reports the youku network name.
         */
        public static EmbeddedResource fromJson(String data) {
            EmbeddedYouKuResource ret = null;

            try {
                ret = ElvavoJson.objectMapperWithNonNull().readValue(data, EmbeddedYouKuResource.class);
            } catch (final Exception e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }

            return ret;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @KeepPublicClassMembers
    public static class EmbeddedITunesResource extends EmbeddedNetworkResource {

        public String trackId = null;
        public String trackName = null;
        public String artistName = null;
        public String artworkUrl = null;
        public String previewUrl = null;

        public EmbeddedITunesResource() {
            super();
        }

        public EmbeddedITunesResource(HashMap<String, String> metaDataMap) {
            setMetadata(metaDataMap);
        }

        @Override
        @JsonIgnore
        public String getNetwork() {
            return "itunes";
        }

        @Override
        @JsonIgnore
        public String getMetaDataToXML() {
            // Same pattern as the video metadata: only non-empty fields, in declaration order,
            // with escaped values inside a metadata wrapper.
            StringBuilder buf = new StringBuilder();

            buf.append("<metadata>");

            if (!Strings.isNullOrEmpty(this.trackId)) {
                buf.append("<attribute name=\"trackId\">").append(ElvavoStringUtils.toXmlEscapeString(this.trackId)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.trackName)) {
                buf.append("<attribute name=\"trackName\">").append(ElvavoStringUtils.toXmlEscapeString(this.trackName)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.artistName)) {
                buf.append("<attribute name=\"artistName\">").append(ElvavoStringUtils.toXmlEscapeString(this.artistName)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.artworkUrl)) {
                buf.append("<attribute name=\"artworkUrl\">").append(ElvavoStringUtils.toXmlEscapeString(this.artworkUrl)).append("</attribute>");
            }

            if (!Strings.isNullOrEmpty(this.previewUrl)) {
                buf.append("<attribute name=\"previewUrl\">").append(ElvavoStringUtils.toXmlEscapeString(this.previewUrl)).append("</attribute>");
            }

            buf.append("</metadata>");

            return buf.toString();
        }

        public static EmbeddedResource fromJson(String data) {
            EmbeddedITunesResource ret = null;

            try {
                ret = ElvavoJson.objectMapperWithNonNull().readValue(data, EmbeddedITunesResource.class);
            } catch (final Exception e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }

            return ret;
        }
    }

    /**
     * File-sharing element whose public fields are serialized by Jackson, with unknown JSON
     * properties ignored on read. The size and duration defaults of -1 mark them as unset.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmbeddedFile implements PacketExtension, ElvavoMessage.MessageElement {
        public String url;
        public String name;
        public String mimeType;
        public long size = -1L;
        public String date;
        public float duration = -1f;
        public String expiration;
        public String thumbnail_cid;

        @JsonIgnore
        @Override
        public String getElementName() {
            return MessageElementType.EMBEDDED_FILE.getName();
        }

        @JsonIgnore
        @Override
        public String getNamespace() {
            return MessageElementType.EMBEDDED_FILE.getNamespace();
        }

        @Override
        public String toXML() {
            // Each attribute is written only when set: strings when non-null, size and duration
            // only when greater than 0. The duration uses float formatting, so 12.5f prints as
            // "12.5".
            StringBuilder buf = new StringBuilder();
            buf.append("<file xmlns=\"urn:elvavo:filesharing\"");
            if (name != null) {
                buf.append(" name=\"").append(ElvavoStringUtils.toXmlEscapeString(this.name)).append("\"");
            }
            if (mimeType != null) {
                buf.append(" mime-type=\"").append(xmlEscape(mimeType)).append("\"");
            }
            if (thumbnail_cid != null) {
                buf.append(" thumbnail-cid=\"").append(xmlEscape(thumbnail_cid)).append("\"");
            }
            if (size > 0) {
                buf.append(" size=\"").append(size).append("\"");
            }
            if (duration > 0) {
                buf.append(" duration=\"").append(duration).append("\"");
            }
            if (date != null) {
                buf.append(" date=\"").append(xmlEscape(date)).append("\"");
            }
            if (expiration != null) {
                buf.append(" expires=\"").append(xmlEscape(expiration)).append("\"");
            }
            buf.append(">");
            // The URL goes in an out-of-band child as CDATA, so it needs no entity escaping except
            // for the CDATA terminator itself.
            buf.append("<x xmlns=\"jabber:x:oob\">");
            // A literal "]]>" would end the CDATA section early, so it is split across two
            // sections: "a]]>b" is written as "a]]]]><![CDATA[>b" inside the section, and a parser
            // reads it back as "a]]>b".
            buf.append("<url><![CDATA[").append(url == null ? null : url.replace("]]>", "]]]]><![CDATA[>")).append("]]></url>");
            buf.append("</x>");
            buf.append("</file>");
            return buf.toString();
        }

        /**
         * Returns null after logging when serialization fails.
         */
        public String toJsonString() {
            String ret = null;
            try {
                ret = ElvavoJson.objectMapperWithNonNull().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }
            return ret;
        }

        /**
         * A null argument returns null without calling Jackson; any exception during parsing is
         * logged and also gives null.
         */
        public static EmbeddedFile fromJson(String data) {
            EmbeddedFile ret = null;
            if (data == null) return ret;
            try {
                ret = ElvavoJson.objectMapperWithNonNull().readValue(data, EmbeddedFile.class);
            } catch (final Exception e) {
                Log.e("ElvavoConnect", e.getMessage(), e);
            }

            return ret;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Generic empty element whose name and namespace are chosen by the caller, with an optional id
     * attribute; the same class therefore serves several receipt element types.
     */
    public static class MessageReceipt implements PacketExtension, ElvavoMessage.MessageElement {
        private String id;
        private String elementName;
        private String namespace;

        public MessageReceipt() {

        }

        public MessageReceipt(String elementName, String namespace, String id) {
            this.id = id;
            this.elementName = elementName;
            this.namespace = namespace;
        }

        /**
         * Throws NullPointerException for a null type; the id stays null, so toXML writes no id
         * attribute.
         */
        public MessageReceipt(MessageElementType messageElementType) {
            Preconditions.checkNotNull(messageElementType);

            this.id = null;
            this.elementName = messageElementType.getName();
            this.namespace = messageElementType.getNamespace();
        }

        public String getId() {
            return id;
        }

        public String getElementName() {
            return elementName;
        }

        public String getNamespace() {
            return namespace;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder();

            // The element name and namespace are written as given, without escaping; only the id
            // value is escaped.
            buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
            if (id != null)
                buf.append(" id=\"").append(xmlEscape(id)).append("\"");
            buf.append(">");
            buf.append("</").append(elementName).append(">");

            return buf.toString();
        }
    }

    /**
     * The element name is the state itself, so each state is its own tag; toXML overrides the
     * parent to write an empty element with no child values.
     */
    public static class ChatState extends DefaultPacketExtension implements ElvavoMessage.MessageElement {

        @Override
        public String toXML() {
            return "<" + this.getState() + " xmlns=\"" + this.getNamespace() + "\"/>";
        }

        public ChatState(String elementName, String namespace) {
            super(elementName, namespace);
        }

        public ChatState(String state) {
            // Every state built from a bare state string shares the namespace taken from
            // CHATSTATES_ACTIVE.
            super(state, MessageElementType.CHATSTATES_ACTIVE.getNamespace());
        }

        public String getState() {
            return this.getElementName();
        }

    }

    /**
     * Typed container for items received with an event. Its toXML is empty, so it is never
     * serialized outward, and both the public field and the getter expose the same mutable list.
     */
    public static class Event<T> extends DefaultPacketExtension implements ElvavoMessage.MessageElement {

        public enum EventType {
            UserProfile
        }

        public ArrayList<T> items = null;
        public EventType type = null;

        public Event(String elementName, String namespace, EventType eventType) {
            super(elementName, namespace);
            this.type = eventType;
            items = new ArrayList<>();
        }

        public void addItem(T item) {
            items.add(item);
        }

        public ArrayList<T> getItems() {
            return items;
        }

        public String toXML() {
            return "";
        }
    }

    /**
     * Keeps all tags in one comma-joined string stored under the value key "tags" of the parent
     * extension.
     */
    public static class MessageTags extends DefaultPacketExtension implements ElvavoMessage.MessageElement {


        public MessageTags(String elementName, String namespace) {
            super(elementName, namespace);
        }

        /**
         * Uses the TAGS name and namespace and starts with exactly one tag; the other constructor
         * starts with no tags.
         */
        public MessageTags(String tag) {
            super(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
            this.addTag(tag);
        }

        public String getTag() {
            return this.getValue("tags");
        }

        public void setTag(String tag) {
            this.setValue("tags", tag);
        }

        /**
         * Appends with a comma and no check for duplicates: adding "a" then "b" gives "a,b", and
         * adding "a" again gives "a,b,a".
         */
        public void addTag(String tag) {
            String oldTag = getTag();
            if (null == oldTag) {
                setTag(tag);
            } else {
                String newTage = oldTag + "," + tag;
                setTag(newTage);
            }
        }

        /**
         * Uses a substring match, so any tag containing "system" or "notification" anywhere
         * qualifies, for example "nonsystem" or "notifications".
         */
        public boolean isSystemNotification() {
            String tag = getTag();
            return tag != null && (tag.contains("system") || tag.contains("notification"));
        }

        @Override
        public String toXML() {
            // Writes the whole comma-joined tag string as escaped element text.
            return "<" + this.getElementName() + " xmlns=\"" + this.getNamespace() + "\">" + xmlEscape(this.getValue("tags")) + "</" + this.getElementName() + ">";
        }
    }

    /**
     * Delay element that stores its timestamp under the value key "stamp" of the parent extension.
     */
    public static class MessageDelay extends DefaultPacketExtension implements ElvavoMessage.MessageElement {

        public MessageDelay() {
            super(MessageElementType.XMPP_DELAY.getName(), MessageElementType.XMPP_DELAY.getNamespace());
        }

        public String getStamp() {
            return this.getValue("stamp");
        }

        public void setStamp(String stamp) {
            setValue("stamp", stamp);
        }

        /**
         * Convert XEP-0082 date string to java.util.Date
         *
         * @return java.util.Date
         */
        public Date getAsDate() {
            // Parses the stamp as an XEP-0082 UTC time; a ParseException is printed and null is
            // returned.
            String sDate = getStamp();
            DateFormat df = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT();

            Date date = null;
            try {
                date = df.parse(sDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }

    public static class MessageAddresses extends DefaultPacketExtension implements ElvavoMessage.MessageElement {

        /**
         * Unrecognized type strings fall back to bcc, and the match is case-sensitive, so "To"
         * becomes bcc.
         */
        public enum Type {
            to, cc, bcc;

            public static Type fromString(String theType) {
                Type ret;

                try {
                    ret = valueOf(theType);
                } catch (IllegalArgumentException e) {
                    ret = bcc;
                }

                return ret;
            }
        }

        public MessageAddresses() {
            super(MessageElementType.ELVAVO_ADDRESSES.getName(), MessageElementType.ELVAVO_ADDRESSES.getNamespace());
        }

        /**
         * The address is used as the value key and the type name as its value, so each address
         * holds one type and adding it again replaces the old type.
         */
        public void addAddress(Type type, String address) {
            String addy = address;

            setValue(addy, type.name());
        }

        public Type getAddressType(String address) {
            Type ret;
            String typeName = getValue(address);

            ret = Type.fromString(typeName);

            return ret;
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<").append(this.getElementName()).append(" xmlns=\"").append(this.getNamespace()).append("\">");

            // Writes one address element per stored key; the type comes back through fromString
            // and only the jid value is escaped.
            for (String name : this.getNames()) {
                buf.append("<address type=\"").append(this.getAddressType(name).name()).append("\" jid=\"").append(xmlEscape(name)).append("\" />");
            }

            buf.append("</").append(this.getElementName()).append(">");

            return buf.toString();
        }
    }

    /**
     * Element whose only content is the theme id, written as escaped text.
     */
    public static class MessageTheme implements ElvavoMessage.MessageElement, PacketExtension {

        private String themeId = null;

        public MessageTheme() {

        }

        public String getElementName() {
            return MessageElementType.MESSAGE_THEME.getName();
        }

        public String getNamespace() {
            return MessageElementType.MESSAGE_THEME.getNamespace();
        }

        @Override
        public String toXML() {
            return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\">" + xmlEscape(getThemeId()) + "</" + getElementName() + ">";
        }

        public String getThemeId() {
            return this.themeId;
        }

        public void setThemeId(String themeId) {
            this.themeId = themeId;
        }
    }

    /**
     * Nickname element; the value is kept as plain text and escaped only when toXML writes it.
     */
    public static class Nick implements PacketExtension, ElvavoMessage.MessageElement {
        private String nickname;

        public Nick() {

        }

        public String getElementName() {
            return MessageElementType.XMPP_NICK.getName();
        }

        public String getNamespace() {
            return MessageElementType.XMPP_NICK.getNamespace();
        }

        @Override
        public String toXML() {
            return "<" + getElementName()
                    + " xmlns=\"" + getNamespace() + "\">"
                    + ElvavoStringUtils.toXmlEscapeString(nickname)
                    + "</" + getElementName() + ">";
        }

        public String getNickname() {
            return this.nickname;
        }

        public void setNickname(String nickname) {
            // Input is unescaped here and escaped again in toXML, so the field holds plain text.
            // "A&amp;B" is stored as "A&B" and written back as "A&amp;B".
            this.nickname = ElvavoStringUtils.unescapeXml(nickname);
        }
    }

    /**
     * SMS delivery receipt whose numeric fields are nullable, so each one can be absent; the name
     * and namespace are fixed from SMS_RECEIPT in the constructor.
     */
    public static class SMSReceipt implements PacketExtension, ElvavoMessage.MessageElement {
        private Integer code;
        private Double cost;
        private Integer failedSegmentCount;
        private Integer segmentCount;
        private String status;
        private String elementName;
        private String namespace;

        public SMSReceipt() {
            MessageElementType type = MessageElementType.SMS_RECEIPT;
            this.elementName = type.getName();
            this.namespace = type.getNamespace();
        }

        @Override
        public String getElementName() {
            return this.elementName;
        }

        @Override
        public String getNamespace() {
            return this.namespace;
        }

        public String getStatus() {
            return status;
        }

        public Integer getSegmentCount() {
            return segmentCount;
        }

        public Integer getFailedSegmentCount() {
            return failedSegmentCount;
        }

        public Integer getCode() {
            return code;
        }

        public Double getCost() {
            return cost;
        }

        @Override
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            // Child elements come out in the order status, segment-count, failed-segment-count,
            // code, cost, each only when set. These names match the ones parseXML reads.
            buf.append("<").append(this.elementName).append(" xmlns=\"").append(this.namespace).append("\"").append(">");

            //Append status
            if (this.status != null) {
                buf.append("<status>").append(xmlEscape(status)).append("</status>");
            }
            //append segment count
            if (this.segmentCount != null) {
                buf.append("<segment-count>").append(segmentCount).append("</segment-count>");
            }
            //append failed segment count
            if (this.failedSegmentCount != null) {
                buf.append("<failed-segment-count>").append(failedSegmentCount).append("</failed-segment-count>");
            }
            //append code
            if (this.code != null) {
                buf.append("<code>").append(code).append("</code>");
            }
            //append cost
            if (this.cost != null) {
                buf.append("<cost>").append(cost).append("</cost>");
            }

            //Append end tag
            buf.append("</").append(this.elementName).append(">");

            return buf.toString();
        }

        /**
         * Requires the parser to be on a start tag literally named "receipt", and otherwise logs
         * and returns null. It leaves the parser on the matching end tag. XML or I/O errors also
         * give null.
         */
        public static SMSReceipt parseXML(XmlPullParser parser) {
            try {
                if (XmlPullParser.START_TAG == parser.getEventType() &&
                        "receipt".equals(parser.getName())) {
                    String status = null;
                    Integer segmentCount = null;
                    Integer failedSegmentCount = null;
                    Integer code = null;
                    Double cost = null;

                    boolean done = false;
                    String txt;
                    // The first pass sees the receipt start tag itself, which matches no case and
                    // is skipped. nextText leaves the parser on the child's end tag, and the
                    // next() at the bottom moves past it. Example: status "sent" and segment-count
                    // "2" give those values, with the other fields null.
                    while (!done) {
                        int eventType = parser.getEventType();
                        if (XmlPullParser.START_TAG == eventType) {
                            // Child names are lowercased, so matching is case-insensitive; unknown
                            // children are skipped without error.
                            String tagName = parser.getName().toLowerCase();
                            try {
                                switch (tagName) {
                                    case "status": {
                                        status = parser.nextText();
                                        break;
                                    }
                                    case "segment-count": {
                                        txt = parser.nextText();
                                        segmentCount = Integer.valueOf(txt);
                                        break;
                                    }
                                    case "failed-segment-count": {
                                        txt = parser.nextText();
                                        failedSegmentCount = Integer.valueOf(txt);
                                        break;
                                    }
                                    case "code": {
                                        txt = parser.nextText();
                                        code = Integer.valueOf(txt);
                                        break;
                                    }
                                    case "cost": {
                                        txt = parser.nextText();
                                        cost = Double.valueOf(txt);
                                        break;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                // A malformed number is logged and its field stays null, while the
                                // remaining children are still read.
                                Log.wtf("Error on get value!!!", e);
                            }

                        } else if (XmlPullParser.END_TAG == eventType) {
                            // Stops only at the receipt end tag, matched without regard to case;
                            // the break skips the final next() so the parser stays on that tag.
                            if (parser.getName().equalsIgnoreCase("receipt")) {
                                done = true;
                                break;
                            }
                        }
                        parser.next();
                    }
                    //after looping we have the receipt object, return it
                    SMSReceipt o = new SMSReceipt();
                    o.code = code;
                    o.cost = cost;
                    o.segmentCount = segmentCount;
                    o.failedSegmentCount = failedSegmentCount;
                    o.status = status;

                    return o;
                }
                Log.e("Cannot parse current tag:" + parser.getName());
                return null;
            } catch (XmlPullParserException | IOException e) {
                Log.e("Error on parse XML", e);
                return null;
            }
        }
    }

}
