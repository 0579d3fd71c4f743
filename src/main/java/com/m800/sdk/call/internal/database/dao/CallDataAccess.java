package com.m800.sdk.call.internal.database.dao;

import com.m800.sdk.call.internal.database.model.Call;
import com.m800.sdk.call.internal.database.model.CallDao;
import com.m800.sdk.call.internal.database.model.CallHistory;
import com.m800.sdk.call.internal.database.model.CallHistoryDao;
import com.m800.sdk.call.internal.database.model.DaoSession;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * CallDataAccess class is a utility class that
 * is used to access the {@link CallDao} objects
 */
public class CallDataAccess extends BaseDataAccess<Call, CallDao> {
    public CallDataAccess(DaoSession daoSession, CallDao dao) {
        super(daoSession, dao);
    }

    /**
     * Find and return the call record with the latest date in db
     * @return - The latest available {@link Call} entity object
     */
    public Call findLatest() {
        // Newest call by Date. Returns null when the table is empty.
        return queryBuilder()
                .orderDesc(CallDao.Properties.Date)
                .limit(1)
                .build()
                .unique();
    }

    /**
     * Find and return the call record that matched the user info
     * @param sessionId - The call session id
     * @param username - The user name of the end user
     * @param carrier - The carrier name of the end user
     * @param isIncoming - Is an incoming call or not
     * @return - The call record matching the search arguments
     */
    public Call findCall(String sessionId, String username, String carrier, boolean isIncoming) {
        // Matches session id and direction on Call, and username and carrier on the CallHistory
        // row linked through CallHistoryId.
        QueryBuilder<Call> builder = queryBuilder();
        builder
                .where(
                        CallDao.Properties.SessionId.eq(sessionId),
                        CallDao.Properties.IsIncoming.eq(isIncoming)
                )
                .join(CallDao.Properties.CallHistoryId, CallHistory.class)
                .where(
                        CallHistoryDao.Properties.ContactUsername.eq(username),
                        carrier == null ? CallHistoryDao.Properties.ContactCarrier.isNull() : CallHistoryDao.Properties.ContactCarrier.eq(carrier)
                );

        // limit(1) stops unique() from throwing when several rows match. With no ordering, which
        // row comes back is unspecified.
        return builder.limit(1).build().unique();
    }
}
