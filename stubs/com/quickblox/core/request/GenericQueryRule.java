// Stand-in for the QuickBlox SDK's GenericQueryRule: one key/value rule of a paged users request,
// e.g. ("order", "desc date updated_at").
package com.quickblox.core.request;

public class GenericQueryRule {
    private final String key;
    private final Object value;

    public GenericQueryRule(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
