// Stand-in for com.microsoft.projectoxford.face.FaceServiceClient of the Project Oxford face client
// library: the calls the app makes to the face service (detect, large person group persons and
// faces, training, identification).
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.AddPersistedFaceResult;
import com.microsoft.projectoxford.face.contract.CreatePersonResult;
import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.FaceRectangle;
import com.microsoft.projectoxford.face.contract.IdentifyResult;
import com.microsoft.projectoxford.face.rest.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface FaceServiceClient {

    /** Face attributes detect may be asked for; the app asks for none (passes null). */
    enum FaceAttributeType {
    }

    /**
     * The library's FaceAttributeType names attributes such as age, gender, smile and emotion, but
     * this enum has no constants, so returnFaceAttributes can only be null or an empty array.
     */
    Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                  FaceAttributeType[] returnFaceAttributes) throws ClientException, IOException;

    CreatePersonResult createPersonInLargePersonGroup(String largePersonGroupId, String name, String userData)
            throws ClientException, IOException;

    AddPersistedFaceResult addPersonFaceInLargePersonGroup(String largePersonGroupId, UUID personId,
                                                           InputStream imageStream, String userData,
                                                           FaceRectangle targetFace)
            throws ClientException, IOException;

    void trainLargePersonGroup(String largePersonGroupId) throws ClientException, IOException;

    IdentifyResult[] identityInLargePersonGroup(String largePersonGroupId, UUID[] faceIds,
                                                int maxNumOfCandidatesReturned)
            throws ClientException, IOException;
}
