/*
 * Turns a failed request's Throwable into a parcelable error with a kind, message, error name and
 * HTTP status. from(Context, Throwable) sends HTTP failures to a JSON body parser, I/O failures to
 * fixed network messages and everything else to a generic unknown error. The generic
 * from(Throwable, Class) instead maps an HTTP error body straight onto any Gson-readable type.
 * Parcelling writes and reads four fields in one fixed order.
 */
package com.melleria.and.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.io.RetrofitRx;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public class ApiError implements Parcelable {

    @SerializedName("message")
    private String message;

    @SerializedName("name")
    private String name;

    @SerializedName("httpCode")
    private int httpCode;

    /**
     * Rebuilds instances through the private Parcel constructor, so the read order there must
     * match writeToParcel.
     */
    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };

    public String getName() {
        return name;
    }

    public int code() { return this.httpCode; }

    /**
     * Ordinals are parcelled, so reordering or inserting constants changes what a written parcel
     * decodes to.
     */
    public enum KIND {
        API, NETWORK, UNKNOWN
    }
    @SerializedName("kind")
    private KIND kind = KIND.UNKNOWN;

    private ApiError() {
    }

    /**
     * Reads name, message, httpCode and the kind ordinal in the order writeToParcel writes them;
     * an ordinal outside KIND.values() throws.
     */
    private ApiError(Parcel in) {
        name = in.readString();
        message = in.readString();
        httpCode = in.readInt();
        int ordinal = in.readInt();
        kind = KIND.values()[ordinal];
    }

    public static ApiError from(final Context context, final Throwable e) {
        ApiError ret;

        if (e instanceof HttpException) {
            ret = manageHttpError(context, e);
        } else if (e instanceof IOException) {
            ret = manageIoError(context, e);
        } else {
            ret = manageUnknownError();
        }
        return ret;
    }

    /**
     * Returns null for non-HTTP errors, or when reading or parsing the body fails, with the
     * failure only printed; a missing body is parsed as an empty string.
     */
    public static <T> T from(final Throwable e, Class<T> tClass) {
        T ret = null;

        if (e instanceof HttpException) {
            HttpException exception = (HttpException) e;
            try {
                Response response = exception.response();
                String data = response != null && response.errorBody() != null
                    ? response.errorBody().string()
                    : "";
                Gson gson = RetrofitRx.generateGson();
                ret = gson.fromJson(data, tClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    public void log() {

    }

    private static ApiError manageHttpError(final Context context, final Throwable e) {
        ApiError ret;
        HttpException exception = (HttpException) e;
        Response response = exception.response();
        // A missing or non-JSON error body throws here: the message falls back to the unknown
        // error's, and the HTTP code and API kind are kept.
        try {
            String data = response != null ? response.errorBody().string() : "";
            ret = parseError(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = manageUnknownError();
        }
        // The status is set after the try, so the catch's fallback carries it too: a 404 keeps
        // 404, and a null response reports 400.
        ret.httpCode = response != null ? response.code() : 400;
        ret.kind = KIND.API;
        return ret;
    }

    /**
     * optString gives an empty string for absent keys, so {"message":"x"} yields name "" rather
     * than null; invalid JSON throws JSONException to the caller.
     */
    private static ApiError parseError(String error) throws JSONException {
        JSONObject json = new JSONObject(error);

        ApiError ret = new ApiError();

        ret.message = json.optString("message");
        ret.name = json.optString("name");

        return ret;
    }

    /**
     * httpCode stays 0 here; ConnectException and SocketTimeoutException get their own messages,
     * and any other IOException gets the unreachable-server one.
     */
    private static ApiError manageIoError(final Context context, final Throwable e) {
        ApiError ret = new ApiError();
        ret.kind = KIND.NETWORK;
        if (e instanceof ConnectException) {
            ret.message = "No connectivity";
        } else if (e instanceof SocketTimeoutException) {
            ret.message = "Connection to the server timed out";
        } else {
            ret.message = "Distant server cannot be reached";
        }
        return ret;
    }

    /**
     * Leaves name null and httpCode 0; manageHttpError reuses this result and then overwrites the
     * code and kind.
     */
    private static ApiError manageUnknownError() {
        ApiError ret = new ApiError();
        ret.kind = KIND.UNKNOWN;
        ret.message = "Unknown error during the request";

        return ret;
    }

    @Override
    public String toString() {
        // Example: a ConnectException renders as "[NETWORK] No connectivity".
        return "[" + kind.toString() + "] " + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, final int flags) {
        parcel.writeString(name);
        parcel.writeString(message);
        parcel.writeInt(httpCode);
        parcel.writeInt(kind.ordinal());
    }
}
