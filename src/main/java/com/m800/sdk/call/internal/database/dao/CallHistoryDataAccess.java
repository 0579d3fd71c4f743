package com.m800.sdk.call.internal.database.dao;

import com.m800.sdk.call.internal.database.model.CallHistory;
import com.m800.sdk.call.internal.database.model.CallHistoryDao;
import com.m800.sdk.call.internal.database.model.DaoSession;

import java.util.List;

/**
 * CallHistoryDataAccess class is a utility class that
 * is used to access the {@link CallHistoryDao} objects
 */
public class CallHistoryDataAccess extends BaseDataAccess<CallHistory, CallHistoryDao> {

    public CallHistoryDataAccess(DaoSession daoSession, CallHistoryDao dao) {
        super(daoSession, dao);
    }

    /**
     * Get the call history, newest first, skipping the newest entries
     * @param size - The number of newest call history entries to skip
     * @return - The list of the remaining call history
     */
    public List<CallHistory> listHistory(int size) {
        // greenDAO rejects offset without a limit, and -1 means no limit. Example: with 10 entries
        // and size 3, the 7 older entries come back newest first, and size 0 returns everything.
        return dao.queryBuilder().orderDesc(CallHistoryDao.Properties.UpdateDate).limit(-1).offset(size).build().list();
    }
}
