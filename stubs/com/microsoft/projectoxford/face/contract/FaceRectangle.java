// Stand-in for the Project Oxford face contract class FaceRectangle: where a face lies in an image,
// in pixels.
package com.microsoft.projectoxford.face.contract;

public class FaceRectangle {
    public int left;
    public int top;
    public int width;
    public int height;
}
