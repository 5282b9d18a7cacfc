/*
 * Models one matched user parsed by Gson: identity and profile text fields, an id from a chat
 * service, and a list of images. Equality, hash code and toString cover all seven fields, and the
 * nested ProfileImag compares by id and image only.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MatchRes {

    /**
     * Gson fills these private fields by their annotated keys; without setters, only first name,
     * images and the chat id are readable from outside.
     */
    @SerializedName("userID")
    private String userID;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("email")
    private String email;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("gender")
    private String gender;
    @SerializedName("quickblox_id")
    private String quickBloxId;
    @SerializedName("profileImags")
    private List<ProfileImag> profileImags;

    public final String getFirstName() {
        return this.firstName;
    }

    public final List<ProfileImag> getProfileImags() {
        return this.profileImags;
    }

    public final String getQuickBloxId() {
        return this.quickBloxId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof MatchRes)) {
            return false;
        } else {
            // Fields are compared one at a time with the null-safe Intrinsics.areEqual, stopping
            // at the first difference; the image lists must match element by element in order.
            if (!Intrinsics.areEqual(this.userID, ((MatchRes) o).userID)) {
                return false;
            } else if (!Intrinsics.areEqual(this.firstName, ((MatchRes) o).firstName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.email, ((MatchRes) o).email)) {
                return false;
            } else if (!Intrinsics.areEqual(this.birthday, ((MatchRes) o).birthday)) {
                return false;
            } else if (!Intrinsics.areEqual(this.gender, ((MatchRes) o).gender)) {
                return false;
            } else if (!Intrinsics.areEqual(this.quickBloxId, ((MatchRes) o).quickBloxId)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.profileImags, ((MatchRes) o).profileImags);
            }
        }
    }

    @Override
    public int hashCode() {
        // All fields null gives 0. Otherwise each step multiplies by 31, wrapping on overflow.
        int result = this.userID != null ? this.userID.hashCode() : 0;
        result = 31 * result + (this.firstName != null ? this.firstName.hashCode() : 0);
        result = 31 * result + (this.email != null ? this.email.hashCode() : 0);
        result = 31 * result + (this.birthday != null ? this.birthday.hashCode() : 0);
        result = 31 * result + (this.gender != null ? this.gender.hashCode() : 0);
        result = 31 * result + (this.quickBloxId != null ? this.quickBloxId.hashCode() : 0);
        result = 31 * result + (this.profileImags != null ? this.profileImags.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MatchRes(userID=" + this.userID + ", firstName=" + this.firstName + ", email=" + this.email + ", birthday=" + this.birthday + ", gender=" + this.gender + ", quickBloxId=" + this.quickBloxId + ", profileImags=" + this.profileImags + ")";
    }

    /**
     * A separate class from LoginRes's ProfileImag, so instanceof never lets the two types compare
     * equal.
     */
    public static final class ProfileImag {

        @SerializedName("id")
        private String id;
        @SerializedName("image")
        private String image;

        public final String getImage() {
            return this.image;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof ProfileImag)) {
                return false;
            } else {
                // Two images are equal when both id and image match, with nulls matching only
                // nulls.
                return Intrinsics.areEqual(this.id, ((ProfileImag) o).id) && Intrinsics.areEqual(this.image, ((ProfileImag) o).image);
            }
        }

        @Override
        public int hashCode() {
            // Combines only id and image, the same fields that equals uses.
            int result = this.id != null ? this.id.hashCode() : 0;
            result = 31 * result + (this.image != null ? this.image.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ProfileImag(id=" + this.id + ", image=" + this.image + ")";
        }
    }
}
