/*
 * Gson target for a reply whose response is a plain list of names. response starts empty, so it
 * stays non-null when the key is missing from the JSON.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of getCountries, getStates and getCities: the names to choose from.
 */
public class CountryRes {
    @Expose
    @SerializedName("success")
    public int success;
    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("response")
    public ArrayList<String> response = new ArrayList<>();
}
