// Stand-in for the Project Oxford face contract class CreatePersonResult: the id of a new person.
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class CreatePersonResult {
    public UUID personId;
}
