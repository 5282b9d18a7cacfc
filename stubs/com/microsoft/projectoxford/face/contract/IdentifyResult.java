// Stand-in for the Project Oxford face contract class IdentifyResult: the candidates found for one
// face, best first.
package com.microsoft.projectoxford.face.contract;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IdentifyResult {
    public UUID faceId;
    public List<Candidate> candidates = new ArrayList<>();
}
