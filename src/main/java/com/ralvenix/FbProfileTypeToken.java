/*
 * Gson type token that lets profile JSON be parsed into an FbRes.
 */
package com.ralvenix;

import com.google.gson.reflect.TypeToken;
import com.ralvenix.objects.FbRes;

public final class FbProfileTypeToken extends TypeToken<FbRes> {
    FbProfileTypeToken() {
    }
}
