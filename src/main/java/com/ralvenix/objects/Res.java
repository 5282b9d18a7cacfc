/*
 * Holds a bare Gson-decoded reply made of a success code and a message, with value equality, a
 * 31-based hash and toString over both.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Res {
    @SerializedName("success")
    private int success;

    @SerializedName("message")
    private String message;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Res) {
                Res res = (Res) other;
                if (success == res.success && Intrinsics.areEqual(message, res.message)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Example: success 1 and message "a" give 1*31 + 97 = 128; a null message adds 0.
     */
    @Override
    public int hashCode() {
        int result = success * 31;
        return result + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Res(success=" + success + ", message=" + message + ")";
    }

    public final String getMessage() {
        return message;
    }

    public final int getSuccess() {
        return success;
    }
}
