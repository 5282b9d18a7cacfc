// Stand-in for the Project Oxford face contract class Candidate: a person a face may belong to,
// with the confidence of that answer (0 to 1).
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class Candidate {
    public UUID personId;
    public double confidence;
}
