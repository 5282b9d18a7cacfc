/*
 * Gson target holding the id, first name and email of a Facebook profile reply; each field stays
 * null when its key is absent.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The Facebook profile fields the log-in uses from the Graph "me" request.
 */
public class FbRes {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("email")
    public String email;
}
