// Stand-in for com.microsoft.projectoxford.face.rest.ClientException of the Project Oxford face
// client: the error a face-service call reports (bad argument, unknown person, image without a face).
package com.microsoft.projectoxford.face.rest;

public class ClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }
}
