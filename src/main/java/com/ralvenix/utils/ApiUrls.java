/*
 * Holds the app's endpoint addresses as fixed strings built once when the class is loaded. Most
 * are the base address, taken from the api.baseUrl system property or a built-in default, joined
 * to a path. The help page and the OAuth token endpoint are absolute. The getters only return
 * these stored strings, except the two Instagram media getters, which join their argument into a
 * new address on every call.
 */
package com.ralvenix.utils;

public final class ApiUrls {
    /**
     * This is the singleton handle; the constructor does nothing, so creating it before the URL
     * fields are set is harmless.
     */
    public static final ApiUrls INSTANCE = new ApiUrls();
    private static final String addLikeUrl;
    private static final String addQuickBloxIdUrl;
    private static final String addReportUrl;
    private static final String addSubscriptionUrl;
    private static final String addUserDetailsUrl;
    /**
     * Static initializers run in textual order, so this property lookup finishes before the static
     * block below reads baseUrl.
     */
    private static String baseUrl = System.getProperty("api.baseUrl", "https://www.backend.example");
    private static final String citiesUrl;
    private static final String countriesUrl;
    private static final String deleteAccountUrl;
    private static final String deleteUserUrl;
    private static final String discoverUrl;
    private static final String forgotPasswordUrl;
    private static final String helpUrl;
    private static final String instagramTokenUrl;
    private static final String likedProfileUrl;
    private static final String loginUrl;
    private static final String logoutUrl;
    private static final String matchesLikeUrl;
    private static final String privacyPolicyUrl;
    private static final String removeSubscriptionUrl;
    private static final String resendOtpUrl;
    private static final String revertLikeUrl;
    private static final String settingsUrl;
    private static final String signUpUrl;
    private static final String statesUrl;
    private static final String termsUrl;
    private static final String updateLocationUrl;
    private static final String updateProfileUrl;
    private static final String updateSettingsUrl;
    private static final String updateVerificationUrl;
    private static final String userVerificationUrl;
    private static final String verifiedPictureUrl;
    private static final String versionCodeUrl;

    /**
     * The constructor is private, so INSTANCE is the only object, and all state is static.
     */
    private ApiUrls() {
    }

    static {
        // Each derived address is fixed here once, and changing baseUrl afterwards does not change
        // it. The base must not end with a slash, because each path already starts with one: with
        // base B, loginUrl is B followed by /apis/userLogin.
        versionCodeUrl = baseUrl + "/apis/getVersionCode";
        signUpUrl = baseUrl + "/apis/userSignUp";
        loginUrl = baseUrl + "/apis/userLogin";
        forgotPasswordUrl = baseUrl + "/apis/forgotPassword";
        String changePasswordUrl = baseUrl + "/apis/changePassword";
        updateLocationUrl = baseUrl + "/apis/updateLocation";
        addUserDetailsUrl = baseUrl + "/apis/addUserDetails";
        logoutUrl = baseUrl + "/apis/userLogout";
        discoverUrl = baseUrl + "/apis/getDiscover1";
        addLikeUrl = baseUrl + "/apis/addLike";
        revertLikeUrl = baseUrl + "/apis/revertLike";
        updateProfileUrl = baseUrl + "/apis/updateProfile";
        updateSettingsUrl = baseUrl + "/apis/updateSettings";
        countriesUrl = baseUrl + "/apis/getCountries";
        statesUrl = baseUrl + "/apis/getStates";
        citiesUrl = baseUrl + "/apis/getCities";
        deleteAccountUrl = baseUrl + "/apis/deleteAccount";
        likedProfileUrl = baseUrl + "/apis/userLikedProfile";
        matchesLikeUrl = baseUrl + "/apis/getMatchesLike";
        addReportUrl = baseUrl + "/apis/addReport";
        addSubscriptionUrl = baseUrl + "/apis/addSubscription";
        removeSubscriptionUrl = baseUrl + "/apis/removeSubscription";
        addQuickBloxIdUrl = baseUrl + "/apis/addQuickBloxId";
        settingsUrl = baseUrl + "/apis/getSettings";
        updateVerificationUrl = baseUrl + "/apis/updateVerification";
        verifiedPictureUrl = baseUrl + "/apis/verifiedProfilePicture";
        resendOtpUrl = baseUrl + "/apis/reSendOTP";
        userVerificationUrl = baseUrl + "/apis/userVerification";
        deleteUserUrl = baseUrl + "/apis/deleteUser";
        // These two pages sit at the root of the base address rather than under /apis.
        privacyPolicyUrl = baseUrl + "/privacy-policy";
        termsUrl = baseUrl + "/terms-and-conditions";
        // Neither of these depends on baseUrl, so the system property leaves them unchanged.
        helpUrl = "https://site.example/help/";
        instagramTokenUrl = "https://api.instagram.com/oauth/access_token";
    }

    public final String getAddLikeUrl() {
        return addLikeUrl;
    }

    public final String getAddQuickBloxIdUrl() {
        return addQuickBloxIdUrl;
    }

    public final String getAddReportUrl() {
        return addReportUrl;
    }

    public final String getAddSubscriptionUrl() {
        return addSubscriptionUrl;
    }

    public final String getAddUserDetailsUrl() {
        return addUserDetailsUrl;
    }

    public final String getCitiesUrl() {
        return citiesUrl;
    }

    public final String getCountriesUrl() {
        return countriesUrl;
    }

    public final String getDeleteAccountUrl() {
        return deleteAccountUrl;
    }

    public final String getDeleteUserUrl() {
        return deleteUserUrl;
    }

    public final String getDiscoverUrl() {
        return discoverUrl;
    }

    public final String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public final String getHelpUrl() {
        return helpUrl;
    }

    public final String getInstagramTokenUrl() {
        return instagramTokenUrl;
    }

    public final String getLikedProfileUrl() {
        return likedProfileUrl;
    }

    public final String getLoginUrl() {
        return loginUrl;
    }

    public final String getLogoutUrl() {
        return logoutUrl;
    }

    public final String getMatchesLikeUrl() {
        return matchesLikeUrl;
    }

    /**
     * The address is built fresh on each call by plain concatenation, so the id is inserted
     * unencoded. An id of 123 yields the graph host with path /123, and a null id yields path
     * /null.
     */
    public final String getMediaUrl(String mediaId) {
        return "https://graph.instagram.com/" + mediaId;
    }

    public final String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public final String getRemoveSubscriptionUrl() {
        return removeSubscriptionUrl;
    }

    public final String getResendOtpUrl() {
        return resendOtpUrl;
    }

    public final String getRevertLikeUrl() {
        return revertLikeUrl;
    }

    public final String getSettingsUrl() {
        return settingsUrl;
    }

    public final String getSignUpUrl() {
        return signUpUrl;
    }

    public final String getStatesUrl() {
        return statesUrl;
    }

    public final String getTermsUrl() {
        return termsUrl;
    }

    public final String getUpdateLocationUrl() {
        return updateLocationUrl;
    }

    public final String getUpdateProfileUrl() {
        return updateProfileUrl;
    }

    public final String getUpdateSettingsUrl() {
        return updateSettingsUrl;
    }

    public final String getUpdateVerificationUrl() {
        return updateVerificationUrl;
    }

    /**
     * This uses the same concatenation as getMediaUrl with /media appended, so userId 42 yields
     * path /42/media.
     */
    public final String getUserMediaUrl(String userId) {
        return "https://graph.instagram.com/" + userId + "/media";
    }

    public final String getUserVerificationUrl() {
        return userVerificationUrl;
    }

    public final String getVerifiedPictureUrl() {
        return verifiedPictureUrl;
    }

    public final String getVersionCodeUrl() {
        return versionCodeUrl;
    }
}
