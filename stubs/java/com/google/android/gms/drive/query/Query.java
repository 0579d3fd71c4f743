/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * A search for files, made of conditions that must all hold.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "Query" + filters;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<Filter>(filters));
        }
    }
}
