// Stand-in for the Project Oxford face contract class AddPersistedFaceResult: the id of a face kept
// for a person.
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class AddPersistedFaceResult {
    public UUID persistedFaceId;
}
