package com.m800.sdk.call.internal.database;

import com.m800.sdk.call.internal.database.dao.CallDataAccess;
import com.m800.sdk.call.internal.database.dao.CallHistoryDataAccess;
import com.m800.sdk.call.internal.database.model.DaoSession;

/**
 * This class is the provider of various DAO objects
 */
public class DaoProvider {

    private CallDataAccess callDataAccess;
    private CallHistoryDataAccess callHistoryDataAccess;

    /**
     * Both data-access objects are created once and bound to this session. Getters always return
     * the same instances, and another session needs a new provider.
     */
    public DaoProvider(DaoSession daoSession) {
        callDataAccess = new CallDataAccess(daoSession, daoSession.getCallDao());
        callHistoryDataAccess = new CallHistoryDataAccess(daoSession, daoSession.getCallHistoryDao());
    }

    /**
     * Get an instance of {@link com.m800.sdk.call.internal.database.dao.CallDataAccess}
     * @return - An instance of {@link com.m800.sdk.call.internal.database.dao.CallDataAccess}
     */
    public CallDataAccess getCallDataAccess() {
        return callDataAccess;
    }

    /**
     * Get an instance of {@link com.m800.sdk.call.internal.database.dao.CallHistoryDataAccess}
     * @return - An instance of {@link com.m800.sdk.call.internal.database.dao.CallHistoryDataAccess}
     */
    public CallHistoryDataAccess getCallHistoryDataAccess() {
        return callHistoryDataAccess;
    }
}
