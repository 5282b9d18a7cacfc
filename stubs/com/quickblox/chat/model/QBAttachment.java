// Stand-in for the QuickBlox SDK's QBAttachment: a file attached to a chat message (type, name, url).
package com.quickblox.chat.model;

import java.io.Serializable;

public class QBAttachment implements Serializable {
    private String type;
    private String name;
    private String url;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
