package com.m800.sdk.call.internal.database.dao;

import com.m800.sdk.call.internal.database.model.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * BaseDataAccess class is a base class that provides the
 * basic interface methods that other specific access objects
 * should inherited from
 */
public class BaseDataAccess<T, D extends AbstractDao> {
    protected DaoSession session;
    protected D dao;

    public BaseDataAccess(DaoSession daoSession, D dao) {
        this.session = daoSession;
        this.dao = dao;
    }

    /**
     * Save and write an entity object to db
     * @param obj - The entity object to write
     */
    public void save(T obj) {
        // greenDAO inserts when the entity has no key and updates the existing row otherwise.
        dao.save(obj);
    }

    /**
     * Update an entity object in db
     * @param obj - The entity object to update
     */
    public void update(T obj) {
        dao.update(obj);
    }

    /**
     * Delete a list of entity objects from db
     * @param objs - The entity object(s) to delete
     */
    public void deleteAll(Object[] objs) {
        // All deletions run in one transaction, so either every row is removed or none is.
        dao.deleteInTx(objs);
    }

    /**
     * Create a query builder for the entity objects
     * @return - The query builder of the DAO
     */
    public QueryBuilder<T> queryBuilder() {
        // Returns a new builder on each call, so conditions never carry over between queries.
        return dao.queryBuilder();
    }

    /**
     * Count the entity objects associated with the DAO object
     * @return - The total count of entity objects
     */
    public long count() {
        // Counts every row in the table, with no filtering.
        return dao.count();
    }
}
