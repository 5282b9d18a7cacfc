/*
 * Models a Gson-decoded reply with a status code, a message and a list of category entries. The
 * outer equals and hashCode delegate to the list, which compares each Data in order. The class
 * declares no getters, so its values show up only through equals, hashCode and toString.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Sample {
    /**
     * This reply uses the keys status, msg and data, not the success, message and response keys of
     * the other replies here.
     */
    @SerializedName("status")
    private int status;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private List<Data> data;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Sample) {
                Sample sample = (Sample) other;
                if (status == sample.status && Intrinsics.areEqual(msg, sample.msg)
                        && Intrinsics.areEqual(data, sample.data)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = status * 31;
        result = (result + (msg != null ? msg.hashCode() : 0)) * 31;
        return result + (data != null ? data.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Sample(status=" + status + ", msg=" + msg + ", data=" + data + ")";
    }

    /**
     * One category entry: an int id plus three strings taken from JSON, and a local selection
     * flag.
     */
    public static final class Data {
        @SerializedName("id")
        private int id;

        @SerializedName("category_name")
        private String categoryName;

        @SerializedName("category_image")
        private String categoryImage;

        @SerializedName("status")
        private String status;

        private boolean isSelected;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Data) {
                    Data data = (Data) other;
                    if (id == data.id && Intrinsics.areEqual(categoryName, data.categoryName)
                            && Intrinsics.areEqual(categoryImage, data.categoryImage)
                            && Intrinsics.areEqual(status, data.status)
                            && isSelected == data.isSelected) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * The flag adds 1 or 0 last. For id 2, all strings null and the flag set: 62, 1922, 59582,
         * 1847042, then 1847042 + 1 = 1847043.
         */
        @Override
        public int hashCode() {
            int result = id * 31;
            result = (result + (categoryName != null ? categoryName.hashCode() : 0)) * 31;
            result = (result + (categoryImage != null ? categoryImage.hashCode() : 0)) * 31;
            result = (result + (status != null ? status.hashCode() : 0)) * 31;
            return result + (isSelected ? 1 : 0);
        }

        @Override
        public String toString() {
            return "Data(id=" + id + ", categoryName=" + categoryName + ", categoryImage=" + categoryImage + ", status="
                    + status + ", isSelected=" + isSelected + ")";
        }

    }
}
