/*
 * Common base for the three channel tables; it only passes the table name up to AbstractM800Table.
 */
package com.m800.sdk.conference.internal.database.table;

import com.elvavo.database.AbstractM800Table;

public abstract class AbstractConferenceChannelTable extends AbstractM800Table {

    public AbstractConferenceChannelTable(String tableName) {
        super(tableName);
    }
}
