// Stand-in for the Project Oxford face contract class Face: one face found by detect.
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class Face {
    public UUID faceId;
    /**
     * The library's Face also carries faceLandmarks and faceAttributes, which this class lacks.
     */
    public FaceRectangle faceRectangle;
}
