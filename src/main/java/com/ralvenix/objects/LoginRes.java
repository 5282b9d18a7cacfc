/*
 * Models a JSON reply that Gson fills by reflection: an int success code, a text message, and a
 * nested Response holding one user's profile as text fields plus two image lists. Each Response
 * profileImags entry is a ProfileImag whose id and image come from the JSON, while its file and
 * pos can be set by callers after parsing. All three classes define value equality, matching hash
 * codes and a readable toString over their fields, so two parsed replies with the same content
 * compare equal. The outer class and Response have no setters, so after parsing their state
 * changes only through the lists they hand out.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Objects used as a response type for Login operation
 */
public final class LoginRes {

    @SerializedName("message")
    private String message;
    @SerializedName("response")
    private Response response;
    /**
     * Kept as a primitive, so when the key is absent the field stays 0 rather than null.
     */
    @SerializedName("success")
    private int success;

    /**
     * May return null when the key was absent or null in the JSON; no default is substituted.
     */
    public final String getMessage() {
        return message;
    }

    public final Response getResponse() {
        return response;
    }

    public final int getSuccess() {
        return success;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The int success code is compared first; the two objects then use Intrinsics.areEqual,
        // which treats two nulls as equal and otherwise calls equals. The response check therefore
        // delegates to Response.equals, so two replies differ if any profile field differs.
        if ((obj instanceof LoginRes) && ((LoginRes) obj).success == success
                && Intrinsics.areEqual(((LoginRes) obj).message, message)
                && Intrinsics.areEqual(((LoginRes) obj).response, response)) return true;
        else return false;

    }

    @Override
    public int hashCode() {
        // Starts from success rather than 0, then folds in each object field by 31. For example,
        // success 1 with message and response both null gives 1, then 31, then 961.
        int result = success;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (response != null ? response.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The response part uses Response.toString, so this text includes every profile field and
        // the contents of both image lists.
        return "LoginRes(success=" + success + ", message=" +
                message + ", response=" + response + ")";
    }

    /**
     * Holds the profile fields parsed from the response object, all kept as nullable text except
     * the two lists.
     */
    public static final class Response {


        public final String getUniversity() {
            return university;
        }

        public final String getVideoImages() {
            return videoImages;
        }

        /**
         * Returns the raw text as parsed; callers must compare it as a string because nothing here
         * converts it to a boolean.
         */
        public final String getIsCurrentlocation() {
            return isCurrentlocation;
        }

        public final String getIsInstagramConected() {
            return isInstagramConected;
        }

        public final String getIsOtpVerified() {
            return isOtpVerified;
        }

        public final String getIsVerified() {
            return isVerified;
        }

        public final String getAbout() {
            return about;
        }

        public final String getAgeRange() {
            return ageRange;
        }

        public final String getBirthday() {
            return birthday;
        }

        public final String getCity() {
            return city;
        }

        public final String getCompany() {
            return company;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Response)) return false;

            Response response = (Response) obj;

            // Checks run field by field and return false at the first mismatch. Every declared
            // field, deletedImageIds included, is compared, matching the set that hashCode uses.
            if (!Intrinsics.areEqual(id, response.id)) return false;
            if (!Intrinsics.areEqual(firstName, response.firstName)) return false;
            if (!Intrinsics.areEqual(email, response.email)) return false;
            if (!Intrinsics.areEqual(birthday, response.birthday)) return false;
            if (!Intrinsics.areEqual(facebook, response.facebook)) return false;
            if (!Intrinsics.areEqual(google, response.google)) return false;
            if (!Intrinsics.areEqual(faceId, response.faceId)) return false;
            if (!Intrinsics.areEqual(gender, response.gender)) return false;
            if (!Intrinsics.areEqual(showMe, response.showMe)) return false;
            if (!Intrinsics.areEqual(university, response.university)) return false;
            if (!Intrinsics.areEqual(latitude, response.latitude)) return false;
            if (!Intrinsics.areEqual(longitude, response.longitude)) return false;
            if (!Intrinsics.areEqual(introductionVideo, response.introductionVideo)) return false;
            if (!Intrinsics.areEqual(videoImages, response.videoImages)) return false;
            if (!Intrinsics.areEqual(about, response.about)) return false;
            if (!Intrinsics.areEqual(interests, response.interests)) return false;
            if (!Intrinsics.areEqual(jobTitle, response.jobTitle)) return false;
            if (!Intrinsics.areEqual(company, response.company)) return false;
            if (!Intrinsics.areEqual(livingIn, response.livingIn)) return false;
            if (!Intrinsics.areEqual(distance, response.distance)) return false;
            if (!Intrinsics.areEqual(ageRange, response.ageRange)) return false;
            if (!Intrinsics.areEqual(showMeOnNlforbetter, response.showMeOnNlforbetter))
                return false;
            if (!Intrinsics.areEqual(country, response.country)) return false;
            if (!Intrinsics.areEqual(state, response.state)) return false;
            if (!Intrinsics.areEqual(city, response.city)) return false;
            if (!Intrinsics.areEqual(religion, response.religion)) return false;
            if (!Intrinsics.areEqual(discoverReligion, response.discoverReligion)) return false;
            if (!Intrinsics.areEqual(discoverCountry, response.discoverCountry)) return false;
            if (!Intrinsics.areEqual(discoverState, response.discoverState)) return false;
            if (!Intrinsics.areEqual(discoverCity, response.discoverCity)) return false;
            if (!Intrinsics.areEqual(userType, response.userType)) return false;
            if (!Intrinsics.areEqual(isActive, response.isActive)) return false;
            if (!Intrinsics.areEqual(isDeleted, response.isDeleted)) return false;
            if (!Intrinsics.areEqual(createdAt, response.createdAt)) return false;
            if (!Intrinsics.areEqual(sessionId, response.sessionId)) return false;
            if (!Intrinsics.areEqual(isVerified, response.isVerified)) return false;
            if (!Intrinsics.areEqual(isOtpVerified, response.isOtpVerified)) return false;
            if (!Intrinsics.areEqual(mobile, response.mobile)) return false;
            if (!Intrinsics.areEqual(deletedImageIds, response.deletedImageIds)) return false;
            if (!Intrinsics.areEqual(isProfilePictureVerified, response.isProfilePictureVerified))
                return false;
            if (!Intrinsics.areEqual(isCurrentlocation, response.isCurrentlocation)) return false;
            // List equality compares elements pairwise in order through ProfileImag.equals, so the
            // same images in a different order are not equal.
            if (!Intrinsics.areEqual(profileImags, response.profileImags)) return false;
            if (!Intrinsics.areEqual(instaGramImages, response.instaGramImages)) return false;
            return Intrinsics.areEqual(isInstagramConected, response.isInstagramConected);
        }

        public final String getCountry() {
            return country;
        }

        public final String getDiscoverCity() {
            return discoverCity;
        }

        public final String getDiscoverCountry() {
            return discoverCountry;
        }

        @Override
        public int hashCode() {
            // Starts at 0, so a Response with every field null hashes to 0. The fields are folded
            // in a different order from equals, which is allowed because the same set is used. If
            // only deletedImageIds is set, the result is exactly its hashCode. int overflow wraps
            // silently during the 44 multiplications.
            int result = 0;
            result = 31 * result + (id != null ? id.hashCode() : 0);
            result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
            result = 31 * result + (email != null ? email.hashCode() : 0);
            result = 31 * result + (birthday != null ? birthday.hashCode() : 0);
            result = 31 * result + (facebook != null ? facebook.hashCode() : 0);
            result = 31 * result + (google != null ? google.hashCode() : 0);
            result = 31 * result + (faceId != null ? faceId.hashCode() : 0);
            result = 31 * result + (gender != null ? gender.hashCode() : 0);
            result = 31 * result + (showMe != null ? showMe.hashCode() : 0);
            result = 31 * result + (university != null ? university.hashCode() : 0);
            result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
            result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
            result = 31 * result + (introductionVideo != null ? introductionVideo.hashCode() : 0);
            result = 31 * result + (videoImages != null ? videoImages.hashCode() : 0);
            result = 31 * result + (about != null ? about.hashCode() : 0);
            result = 31 * result + (interests != null ? interests.hashCode() : 0);
            result = 31 * result + (jobTitle != null ? jobTitle.hashCode() : 0);
            result = 31 * result + (company != null ? company.hashCode() : 0);
            result = 31 * result + (livingIn != null ? livingIn.hashCode() : 0);
            result = 31 * result + (distance != null ? distance.hashCode() : 0);
            result = 31 * result + (ageRange != null ? ageRange.hashCode() : 0);
            result = 31 * result + (showMeOnNlforbetter != null ? showMeOnNlforbetter.hashCode() : 0);
            result = 31 * result + (country != null ? country.hashCode() : 0);
            result = 31 * result + (state != null ? state.hashCode() : 0);
            result = 31 * result + (city != null ? city.hashCode() : 0);
            result = 31 * result + (religion != null ? religion.hashCode() : 0);
            result = 31 * result + (discoverReligion != null ? discoverReligion.hashCode() : 0);
            result = 31 * result + (discoverCountry != null ? discoverCountry.hashCode() : 0);
            result = 31 * result + (discoverState != null ? discoverState.hashCode() : 0);
            result = 31 * result + (discoverCity != null ? discoverCity.hashCode() : 0);
            result = 31 * result + (userType != null ? userType.hashCode() : 0);
            result = 31 * result + (isActive != null ? isActive.hashCode() : 0);
            result = 31 * result + (isDeleted != null ? isDeleted.hashCode() : 0);
            result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
            result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
            result = 31 * result + (isVerified != null ? isVerified.hashCode() : 0);
            result = 31 * result + (isOtpVerified != null ? isOtpVerified.hashCode() : 0);
            result = 31 * result + (mobile != null ? mobile.hashCode() : 0);
            result = 31 * result + (isProfilePictureVerified != null ? isProfilePictureVerified.hashCode() : 0);
            result = 31 * result + (isCurrentlocation != null ? isCurrentlocation.hashCode() : 0);
            result = 31 * result + (profileImags != null ? profileImags.hashCode() : 0);
            result = 31 * result + (instaGramImages != null ? instaGramImages.hashCode() : 0);
            result = 31 * result + (isInstagramConected != null ? isInstagramConected.hashCode() : 0);
            result = 31 * result + (deletedImageIds != null ? deletedImageIds.hashCode() : 0);
            return result;
        }

        public final String getDiscoverReligion() {
            return discoverReligion;
        }

        public final String getDiscoverState() {
            return discoverState;
        }

        public final String getDistance() {
            return distance;
        }

        public final String getFaceId() {
            return faceId;
        }

        public final String getFirstName() {
            return firstName;
        }

        public final String getGender() {
            return gender;
        }

        public final String getId() {
            return id;
        }

        /**
         * Returns the stored list itself, so changes a caller makes to it change this object's
         * equality and hash code.
         */
        public final List<String> getInstaGramImages() {
            return instaGramImages;
        }

        public final String getInterests() {
            return interests;
        }

        public final String getIntroductionVideo() {
            return introductionVideo;
        }

        public final String getJobTitle() {
            return jobTitle;
        }

        public final String getMobile() {
            return mobile;
        }

        @Override
        public String toString() {
            // Prints every field in declaration order, including contact and session values and
            // the full image lists through their own toString.
            return "Response(" +
                    "id=" + id +
                    ", firstName=" + firstName +
                    ", email=" + email +
                    ", birthday=" + birthday +
                    ", facebook=" + facebook +
                    ", google=" + google +
                    ", faceId=" + faceId +
                    ", gender=" + gender +
                    ", showMe=" + showMe +
                    ", university=" + university +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", introductionVideo=" + introductionVideo +
                    ", videoImages=" + videoImages +
                    ", about=" + about +
                    ", interests=" + interests +
                    ", jobTitle=" + jobTitle +
                    ", company=" + company +
                    ", livingIn=" + livingIn +
                    ", distance=" + distance +
                    ", ageRange=" + ageRange +
                    ", showMeOnNlforbetter=" + showMeOnNlforbetter +
                    ", country=" + country +
                    ", state=" + state +
                    ", city=" + city +
                    ", religion=" + religion +
                    ", discoverReligion=" + discoverReligion +
                    ", discoverCountry=" + discoverCountry +
                    ", discoverState=" + discoverState +
                    ", discoverCity=" + discoverCity +
                    ", userType=" + userType +
                    ", isActive=" + isActive +
                    ", isDeleted=" + isDeleted +
                    ", createdAt=" + createdAt +
                    ", sessionId=" + sessionId +
                    ", isVerified=" + isVerified +
                    ", isOtpVerified=" + isOtpVerified +
                    ", mobile=" + mobile +
                    ", isProfilePictureVerified=" + isProfilePictureVerified +
                    ", isCurrentlocation=" + isCurrentlocation +
                    ", profileImags=" + profileImags +
                    ", instaGramImages=" + instaGramImages +
                    ", isInstagramConected=" + isInstagramConected +
                    ", deletedImageIds=" + deletedImageIds +
                    ")";
        }

        /**
         * The returned list is the live field; setting file or pos on its elements changes them
         * inside this Response.
         */
        public final List<ProfileImag> getProfileImags() {
            return profileImags;
        }

        public final String getReligion() {
            return religion;
        }

        public final String getSessionId() {
            return sessionId;
        }

        public final String getShowMe() {
            return showMe;
        }

        public final String getShowMeOnNlforbetter() {
            return showMeOnNlforbetter;
        }

        public final String getState() {
            return state;
        }

        /**
         * Keys in snake_case map to camelCase fields by annotation. Gson's string handling turns a
         * JSON number or boolean into its text, so numeric and flag values also land here as
         * strings.
         */
        @SerializedName("id")
        private String id;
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
        @SerializedName("face_id")
        private String faceId;
        @SerializedName("gender")
        private String gender;
        @SerializedName("show_me")
        private String showMe;
        @SerializedName("university")
        private String university;
        /**
         * Coordinates stay text; a caller needing a number must parse it, for example
         * Double.parseDouble on "12.5".
         */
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
        @SerializedName("distance")
        private String distance;
        @SerializedName("age_range")
        private String ageRange;
        @SerializedName("show_me_on_nlforbetter")
        private String showMeOnNlforbetter;
        @SerializedName("country")
        private String country;
        @SerializedName("state")
        private String state;
        @SerializedName("city")
        private String city;
        @SerializedName("religion")
        private String religion;
        @SerializedName("discover_religion")
        private String discoverReligion;
        @SerializedName("discover_country")
        private String discoverCountry;
        @SerializedName("discover_state")
        private String discoverState;
        @SerializedName("discover_city")
        private String discoverCity;
        @SerializedName("user_type")
        private String userType;
        /**
         * Flag values are kept as whatever text the JSON held, with no conversion to booleans.
         */
        @SerializedName("is_active")
        private String isActive;
        @SerializedName("is_deleted")
        private String isDeleted;
        @SerializedName("created_at")
        private String createdAt;
        /**
         * Unlike its neighbours, this key is in camelCase, so the JSON must use exactly that
         * spelling.
         */
        @SerializedName("sessionId")
        private String sessionId;
        @SerializedName("is_verified")
        private String isVerified;
        @SerializedName("is_otp_verified")
        private String isOtpVerified;
        @SerializedName("mobile")
        private String mobile;
        private String deletedImageIds;
        @SerializedName("is_profile_picture_verified")
        private String isProfilePictureVerified;
        @SerializedName("is_currentlocation")
        private String isCurrentlocation;
        /**
         * Each array element is parsed into the nested ProfileImag below.
         */
        @SerializedName("profileImags")
        private List<ProfileImag> profileImags;
        @SerializedName("instaGramImages")
        private List<String> instaGramImages;
        /**
         * The annotation sets the key, so the field's own spelling has no effect on parsing.
         */
        @SerializedName("is_instagram_connected")
        private String isInstagramConected;

        /**
         * One profile image: id and image are read from JSON, while file and pos have setters for
         * caller state. All four take part in equality.
         */
        public static final class ProfileImag {
            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;

                if (!(obj instanceof ProfileImag)) return false;

                ProfileImag that = (ProfileImag) obj;

                // Guarded equals calls: null equals only null. The file is compared with
                // File.equals, which compares abstract pathnames, not file contents.
                if (id != null ? !id.equals(that.id) : that.id != null) return false;
                if (image != null ? !image.equals(that.image) : that.image != null) return false;
                if (file != null ? !file.equals(that.file) : that.file != null) return false;
                if (pos != that.pos) return false;
                return true;
            }

            @Override
            public int hashCode() {
                // pos is added as is. For example, id, image and file all null with pos 3 gives 0,
                // 0, 0 and then 3.
                int result = id != null ? id.hashCode() : 0;
                result = 31 * result + (image != null ? image.hashCode() : 0);
                result = 31 * result + (file != null ? file.hashCode() : 0);
                result = 31 * result + pos;
                return result;
            }

            @Override
            public String toString() {
                return "ProfileImag(" +
                        "id=" + id +
                        ", image=" + image +
                        ", file=" + file +
                        ", pos=" + pos +
                        ")";
            }

            public ProfileImag() {
                // Mask 15 sets bits 1, 2, 4 and 8, so all four arguments fall back to their
                // defaults: null, null, null and 0. Gson can use this no-argument constructor when
                // it creates elements.
                this(null, null, null, 0, 15, null);
            }

            /**
             * Assigns without checks; pos may be any int, including a negative one.
             */
            public ProfileImag(String id, String image, File file, int pos) {
                this.id = id;
                this.image = image;
                this.file = file;
                this.pos = pos;
            }

            // Each set bit in mask replaces the matching argument with its default value
            public ProfileImag(String id, String image, File file, int pos, int mask, DefaultConstructorMarker defaultConstructorMarker) {
                // For example, mask 10 (bits 2 and 8) keeps id and file but yields a null image
                // and pos 0. The marker argument is not read.
                this((mask & 1) != 0 ? null : id,
                        (mask & 2) != 0 ? null : image,
                        (mask & 4) != 0 ? null : file,
                        (mask & 8) != 0 ? 0 : pos);
            }

            @SerializedName("id")
            private String id;
            @SerializedName("image")
            private String image;
            /**
             * No annotation; it is meant to be attached later through setFile.
             */
            private File file;

            public final File getFile() {
                return file;
            }

            public final String getId() {
                return id;
            }

            public final String getImage() {
                return image;
            }

            public final int getPos() {
                return pos;
            }

            /**
             * file and pos feed equals and hashCode, so changing them on an element held in a
             * hash-based collection moves its hash.
             */
            public final void setFile(File file) {
                this.file = file;
            }

            public final void setPos(int pos) {
                this.pos = pos;
            }

            /**
             * Not annotated, so it stays 0 unless the JSON has a key spelled pos or a caller sets
             * it.
             */
            private int pos;
        }
    }

}
