/*
 * Holds a profile lookup reply that Gson builds from JSON: an integer success code, a message and
 * a list of user records. Each record carries flat string attributes, a list of image entries and
 * a list of image strings. Gson fills the private fields by reflection through the @SerializedName
 * keys, and callers read them through final getters. Each of the three classes defines value
 * equality, a 31-based hash and toString over its own fields. The outer objects delegate to the
 * nested ones, so two replies are equal only when every record and image entry matches in order.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Final, so no subclass can pass the instanceof test in equals, and equality stays symmetric.
 */
public final class ProfileRes {

    /**
     * Stays 0 when the key is missing from the JSON, because an int field keeps its default.
     */
    @SerializedName("success")
    private int success;

    /**
     * Null when the key is absent or JSON null; equals and hashCode treat null as a value of its
     * own.
     */
    @SerializedName("message")
    private String message;

    /**
     * Null when the key is absent, and an empty JSON array gives an empty list; equals treats the
     * two as different.
     */
    @SerializedName("response")
    private List<Response> response;

    /**
     * Checks identity first, then uses instanceof, which also rejects null, then compares field by
     * field. Intrinsics.areEqual counts two nulls as equal and otherwise calls equals on the first
     * value, so the list check runs Response.equals on each pair of elements in order.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ProfileRes) {
                ProfileRes res = (ProfileRes) other;
                if (success == res.success && Intrinsics.areEqual(message, res.message)
                        && Intrinsics.areEqual(response, res.response)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields as (success*31 + h(message))*31 + h(response), with null counting as 0. For
     * success 1 and both others null this gives (31+0)*31+0 = 961. Overflow wraps silently.
     */
    @Override
    public int hashCode() {
        int result = success * 31;
        result = (result + (message != null ? message.hashCode() : 0)) * 31;
        return result + (response != null ? response.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Nested records print through their own toString, so every field of every record, email
        // and birthday included, ends up in this string.
        return "ProfileRes(success=" + success + ", message=" + message + ", response=" + response + ")";
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in equals and
     * hashCode; may be null.
     */
    public final List<Response> getResponse() {
        return response;
    }

    /**
     * A missing key and an explicit 0 both read as 0 here, so the two cannot be told apart.
     */
    public final int getSuccess() {
        return success;
    }

    /**
     * One user record. Every scalar attribute is a String, including distance, coordinates and
     * flag-like values, so any numeric or boolean use needs parsing by the caller.
     */
    public static final class Response {
        /**
         * The annotation value, not the field name, sets the JSON key, so renaming a field leaves
         * parsing unchanged as long as the annotation stays.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("quickblox_id")
        private String quickbloxId;

        @SerializedName("distance")
        private String distance;

        @SerializedName("first_name")
        private String firstName;

        @SerializedName("email")
        private String email;

        @SerializedName("birthday")
        private String birthday;

        @SerializedName("facebook")
        private String facebook;

        @SerializedName("google")
        private String google;

        @SerializedName("gender")
        private String gender;

        @SerializedName("show_me")
        private String showMe;

        @SerializedName("university")
        private String university;

        @SerializedName("latitude")
        private String latitude;

        @SerializedName("longitude")
        private String longitude;

        @SerializedName("introduction_video")
        private String introductionVideo;

        @SerializedName("video_images")
        private String videoImages;

        @SerializedName("about")
        private String about;

        @SerializedName("interests")
        private String interests;

        @SerializedName("job_title")
        private String jobTitle;

        @SerializedName("company")
        private String company;

        @SerializedName("living_in")
        private String livingIn;

        @SerializedName("age_range")
        private String ageRange;

        @SerializedName("religion")
        private String religion;

        @SerializedName("show_me_on_nlforbetter")
        private String showMeOnNlforbetter;

        @SerializedName("country")
        private String country;

        @SerializedName("state")
        private String state;

        @SerializedName("city")
        private String city;

        @SerializedName("user_type")
        private String userType;

        @SerializedName("is_active")
        private String isActive;

        @SerializedName("is_deleted")
        private String isDeleted;

        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("is_profile_picture_verified")
        private String isProfilePictureVerified;

        /**
         * Each entry holds an id and an image string; the list is null when the key is absent.
         */
        @SerializedName("profileImags")
        private List<ProfileImag> profileImags;

        /**
         * Plain strings rather than objects; equals compares them in list order.
         */
        @SerializedName("instaGramImages")
        private List<String> instaGramImages;

        /**
         * Compares all 33 fields with short-circuit &&, so the first mismatch ends the check. A
         * new field must go into equals and hashCode together, since a field hashed but not
         * compared would let equal records hash differently.
         */
        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Response) {
                    Response response = (Response) other;
                    if (Intrinsics.areEqual(id, response.id) && Intrinsics.areEqual(quickbloxId, response.quickbloxId)
                            && Intrinsics.areEqual(distance, response.distance)
                            && Intrinsics.areEqual(firstName, response.firstName)
                            && Intrinsics.areEqual(email, response.email)
                            && Intrinsics.areEqual(birthday, response.birthday)
                            && Intrinsics.areEqual(facebook, response.facebook)
                            && Intrinsics.areEqual(google, response.google)
                            && Intrinsics.areEqual(gender, response.gender)
                            && Intrinsics.areEqual(showMe, response.showMe)
                            && Intrinsics.areEqual(university, response.university)
                            && Intrinsics.areEqual(latitude, response.latitude)
                            && Intrinsics.areEqual(longitude, response.longitude)
                            && Intrinsics.areEqual(introductionVideo, response.introductionVideo)
                            && Intrinsics.areEqual(videoImages, response.videoImages)
                            && Intrinsics.areEqual(about, response.about)
                            && Intrinsics.areEqual(interests, response.interests)
                            && Intrinsics.areEqual(jobTitle, response.jobTitle)
                            && Intrinsics.areEqual(company, response.company)
                            && Intrinsics.areEqual(livingIn, response.livingIn)
                            && Intrinsics.areEqual(ageRange, response.ageRange)
                            && Intrinsics.areEqual(religion, response.religion)
                            && Intrinsics.areEqual(showMeOnNlforbetter, response.showMeOnNlforbetter)
                            && Intrinsics.areEqual(country, response.country)
                            && Intrinsics.areEqual(state, response.state)
                            && Intrinsics.areEqual(city, response.city)
                            && Intrinsics.areEqual(userType, response.userType)
                            && Intrinsics.areEqual(isActive, response.isActive)
                            && Intrinsics.areEqual(isDeleted, response.isDeleted)
                            && Intrinsics.areEqual(createdAt, response.createdAt)
                            && Intrinsics.areEqual(isProfilePictureVerified, response.isProfilePictureVerified)
                            && Intrinsics.areEqual(profileImags, response.profileImags)
                            && Intrinsics.areEqual(instaGramImages, response.instaGramImages)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Uses the same 31-fold over the same 33 fields, in the order equals uses. A record with
         * every field null hashes to 0, because each step adds 0 and 0*31 stays 0.
         */
        @Override
        public int hashCode() {
            int result = (id != null ? id.hashCode() : 0) * 31;
            result = (result + (quickbloxId != null ? quickbloxId.hashCode() : 0)) * 31;
            result = (result + (distance != null ? distance.hashCode() : 0)) * 31;
            result = (result + (firstName != null ? firstName.hashCode() : 0)) * 31;
            result = (result + (email != null ? email.hashCode() : 0)) * 31;
            result = (result + (birthday != null ? birthday.hashCode() : 0)) * 31;
            result = (result + (facebook != null ? facebook.hashCode() : 0)) * 31;
            result = (result + (google != null ? google.hashCode() : 0)) * 31;
            result = (result + (gender != null ? gender.hashCode() : 0)) * 31;
            result = (result + (showMe != null ? showMe.hashCode() : 0)) * 31;
            result = (result + (university != null ? university.hashCode() : 0)) * 31;
            result = (result + (latitude != null ? latitude.hashCode() : 0)) * 31;
            result = (result + (longitude != null ? longitude.hashCode() : 0)) * 31;
            result = (result + (introductionVideo != null ? introductionVideo.hashCode() : 0)) * 31;
            result = (result + (videoImages != null ? videoImages.hashCode() : 0)) * 31;
            result = (result + (about != null ? about.hashCode() : 0)) * 31;
            result = (result + (interests != null ? interests.hashCode() : 0)) * 31;
            result = (result + (jobTitle != null ? jobTitle.hashCode() : 0)) * 31;
            result = (result + (company != null ? company.hashCode() : 0)) * 31;
            result = (result + (livingIn != null ? livingIn.hashCode() : 0)) * 31;
            result = (result + (ageRange != null ? ageRange.hashCode() : 0)) * 31;
            result = (result + (religion != null ? religion.hashCode() : 0)) * 31;
            result = (result + (showMeOnNlforbetter != null ? showMeOnNlforbetter.hashCode() : 0)) * 31;
            result = (result + (country != null ? country.hashCode() : 0)) * 31;
            result = (result + (state != null ? state.hashCode() : 0)) * 31;
            result = (result + (city != null ? city.hashCode() : 0)) * 31;
            result = (result + (userType != null ? userType.hashCode() : 0)) * 31;
            result = (result + (isActive != null ? isActive.hashCode() : 0)) * 31;
            result = (result + (isDeleted != null ? isDeleted.hashCode() : 0)) * 31;
            result = (result + (createdAt != null ? createdAt.hashCode() : 0)) * 31;
            result = (result + (isProfilePictureVerified != null ? isProfilePictureVerified.hashCode() : 0)) * 31;
            result = (result + (profileImags != null ? profileImags.hashCode() : 0)) * 31;
            return result + (instaGramImages != null ? instaGramImages.hashCode() : 0);
        }

        /**
         * Calls toString on each ProfileImag in the list, so the output grows with the number of
         * images.
         */
        @Override
        public String toString() {
            return "Response(id=" + id + ", quickbloxId=" + quickbloxId + ", distance=" + distance + ", firstName="
                    + firstName + ", email=" + email + ", birthday=" + birthday + ", facebook=" + facebook + ", google="
                    + google + ", gender=" + gender + ", showMe=" + showMe + ", university=" + university
                    + ", latitude=" + latitude + ", longitude=" + longitude + ", introductionVideo=" + introductionVideo
                    + ", videoImages=" + videoImages + ", about=" + about + ", interests=" + interests + ", jobTitle="
                    + jobTitle + ", company=" + company + ", livingIn=" + livingIn + ", ageRange=" + ageRange
                    + ", religion=" + religion + ", showMeOnNlforbetter=" + showMeOnNlforbetter + ", country=" + country
                    + ", state=" + state + ", city=" + city + ", userType=" + userType + ", isActive=" + isActive
                    + ", isDeleted=" + isDeleted + ", createdAt=" + createdAt + ", isProfilePictureVerified="
                    + isProfilePictureVerified + ", profileImags=" + profileImags + ", instaGramImages="
                    + instaGramImages + ")";
        }

        public final String getId() {
            return id;
        }

        public final String getBirthday() {
            return birthday;
        }

        public final String getInterests() {
            return interests;
        }

        public final String getIntroductionVideo() {
            return introductionVideo;
        }

        public final String getVideoImages() {
            return videoImages;
        }

        public final String getAbout() {
            return about;
        }

        public final String getJobTitle() {
            return jobTitle;
        }

        public final String getCompany() {
            return company;
        }

        public final String getCountry() {
            return country;
        }

        public final String getState() {
            return state;
        }

        public final String getCity() {
            return city;
        }

        public final String getFirstName() {
            return firstName;
        }

        public final String getDistance() {
            return distance;
        }

        public final String getReligion() {
            return religion;
        }

        public final String getUniversity() {
            return university;
        }

        /**
         * Returns the stored list reference, which may be null, so callers must check before
         * iterating.
         */
        public final List<String> getInstaGramImages() {
            return instaGramImages;
        }

        /**
         * Same reference semantics: edits made through this list change the record's equality and
         * hash.
         */
        public final List<ProfileImag> getProfileImags() {
            return profileImags;
        }

        public final String getQuickbloxId() {
            return quickbloxId;
        }

        public final String getIsProfilePictureVerified() {
            return isProfilePictureVerified;
        }

        /**
         * An image entry with an id and an image string. Only image has a getter; id is read only
         * by equals, hashCode and toString.
         */
        public static final class ProfileImag {
            @SerializedName("id")
            private String id;

            @SerializedName("image")
            private String image;

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (other instanceof ProfileImag) {
                        ProfileImag imag = (ProfileImag) other;
                        if (Intrinsics.areEqual(id, imag.id) && Intrinsics.areEqual(image, imag.image)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            /**
             * For id "a" and image null: 97*31 + 0 = 3007.
             */
            @Override
            public int hashCode() {
                int result = (id != null ? id.hashCode() : 0) * 31;
                return result + (image != null ? image.hashCode() : 0);
            }

            @Override
            public String toString() {
                return "ProfileImag(id=" + id + ", image=" + image + ")";
            }

            public final String getImage() {
                return image;
            }
        }
    }
}
