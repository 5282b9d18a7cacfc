// Stand-in for the QuickBlox SDK's QBResponseException: a refused request, with the HTTP status
// the QuickBlox server would have answered and its error lines.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QBResponseException extends Exception {
    private final int httpStatusCode;
    private final ArrayList<String> errors;

    public QBResponseException(int httpStatusCode, String error) {
        super(error);
        this.httpStatusCode = httpStatusCode;
        this.errors = new ArrayList<>(Collections.singletonList(error));
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public List<String> getErrors() {
        return errors;
    }
}
