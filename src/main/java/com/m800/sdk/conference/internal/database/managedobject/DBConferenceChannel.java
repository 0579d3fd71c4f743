/*
 * Maps between a DomainConferenceMediaChannel and the two integer columns every channel row has,
 * mediaType and direction. Each value is stored as the index given by DBConferenceMediaType or
 * DBConferenceMediaDirection. Subclasses add the column that ties a row to a room or to a
 * participant.
 */
package com.m800.sdk.conference.internal.database.managedobject;

import com.m800.sdk.conference.internal.database.DBConferenceMediaDirection;
import com.m800.sdk.conference.internal.database.DBConferenceMediaType;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.elvavo.database.M800Table;
import com.elvavo.database.ManagedObject;

public class DBConferenceChannel extends ManagedObject {
    public static final String COLUMN_MEDIA_TYPE = "mediaType";
    public static final String COLUMN_DIRECTION = "direction";

    private M800Table table;

    public DBConferenceChannel(M800Table table) {
        this.table = table;
    }

    @Override
    public M800Table getTable() {
        return table;
    }

    /**
     * A missing column is read as -1 before it is mapped. If either index maps to nothing, the
     * whole channel is returned as null rather than half-filled.
     */
    public DomainConferenceMediaChannel getChannel() {
        DBConferenceMediaType dbType = DBConferenceMediaType.fromIndex(getIntOrDefault(COLUMN_MEDIA_TYPE, -1));
        DBConferenceMediaDirection dbDirection = DBConferenceMediaDirection.fromIndex(getIntOrDefault(COLUMN_DIRECTION, -1));

        if (dbType == null || dbDirection == null) {
            return null;
        }

        return new DomainConferenceMediaChannel(dbType.getConferenceMediaType(),
                dbDirection.getDirection());
    }

    /**
     * Writes only the two shared columns; the room or participant column is set through the
     * subclass setters.
     */
    public void setChannel(DomainConferenceMediaChannel channel) {
        setMediaType(channel.getType());
        setDirection(channel.getDirection());
    }

    public void setMediaType(DomainConferenceMediaType type) {
        setValue(COLUMN_MEDIA_TYPE, DBConferenceMediaType.toIndex(type));
    }

    public void setDirection(DomainConferenceMediaDirection direction) {
        setValue(COLUMN_DIRECTION, DBConferenceMediaDirection.toIndex(direction));
    }
}
