/*
 * Builds a conversation summary request whose only child is a result set that states how many
 * entries to return and where paging starts; subclasses reuse createSetExtension for their own
 * paging.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.extension.SetExtension;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class FetchChatRoomSummaryRequest extends CentralizedStorageRequest {
    public enum FilterType {
        /**
         * Each filter type carries the name written as the set's filter: ts for time and recordId
         * for record ids.
         */
        Time("ts"),
        RecordId("recordId");

        private String filterName;

        FilterType(String filterName) {
            this.filterName = filterName;
        }

        public String getFilterName() {
            return filterName;
        }
    }

    public enum FilterDirection {
        Before,
        After
    }

    private int maxCount;
    private String withId;
    private FilterType filterType;
    private FilterDirection filterDirection;

    @Override
    public String getChildElementXML() {
        return new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName())
                .xmlnsAttribute(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getNamespace())
                .rightAngelBracket()
                .append(createSetExtension().toXML())
                .closeElement(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName())
                .toString();
    }

    /* package *///non-public method
    SetExtension createSetExtension() {
        // With no direction set, only the max count is written. For Before or After, withId
        // becomes the paging anchor and filterType must be non-null. Example: maxCount 20 with
        // Before and Time gives a set of 20 entries before withId, filtered by ts.
        SetExtension setExtension = new SetExtension(maxCount);

        if (filterDirection == FilterDirection.Before) {
            setExtension.setBefore(withId);
            setExtension.setFilter(filterType.getFilterName());
        } else if (filterDirection == FilterDirection.After) {
            setExtension.setAfter(withId);
            setExtension.setFilter(filterType.getFilterName());
        }

        return setExtension;
    }

}
