// Stand-in for the QuickBlox SDK's QBPagedRequestBuilder: page, page size and rules of a users
// request (QBUsers.getUsers / getUsersByIDs).
package com.quickblox.core.request;

import java.util.ArrayList;

public class QBPagedRequestBuilder {
    private int perPage = 10;
    private int page = 1;
    private final ArrayList<GenericQueryRule> rules = new ArrayList<>();

    public QBPagedRequestBuilder() {
    }

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public QBPagedRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBPagedRequestBuilder setRules(ArrayList<GenericQueryRule> rules) {
        this.rules.clear();
        if (rules != null) this.rules.addAll(rules);
        return this;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getPage() {
        return page;
    }

    public ArrayList<GenericQueryRule> getRules() {
        return rules;
    }
}
