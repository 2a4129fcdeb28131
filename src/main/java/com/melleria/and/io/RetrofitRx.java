/*
 * Rx helpers for the API layer, plus the Gson setup that ApiManager hands to Retrofit. The three
 * transformers run the source on the io scheduler and deliver results on Android's main thread.
 * The release helpers end subscriptions and pass over null or already ended ones. generateGson
 * plugs in deserializers for dates and for Challenge's status enums.
 */
package com.melleria.and.io;

import com.melleria.and.models.Challenge;
import com.melleria.and.models.UserNotification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class RetrofitRx {

    /**
     * Not instantiable; every member is static.
     */
    private RetrofitRx(){}

    /**
     * Apply with compose; subscribeOn chooses where the source runs, and observeOn moves each
     * emission to the main thread.
     */
    public static <T> Observable.Transformer<T,T> prepareForUi() {
        return (Observable<T> observable) -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Single.Transformer<T,T> prepareSingleForUi() {
        return (Single<T> observable) -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Completable.Transformer prepareCompletableForUi() {
        return (Completable observable) -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Does nothing for null or for a subscription that has already ended.
     */
    public static void releaseSubscription(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
    }

    public static void releaseAllSubscription(List<Subscription> subscriptions) {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
            }
            // The list is emptied after the loop, so the caller can reuse it for new
            // subscriptions.
            subscriptions.clear();
        }
    }

    /**
     * The date format ends in Z, which expects a numeric offset such as +0000. Dates are read
     * through DateDeserializer, which takes the six fraction digits as microseconds. Enum fields
     * are read through Challenge's parse methods instead of by constant name.
     */
    public static Gson generateGson() {
        // Only deserializers are registered, so when Gson writes a Date it uses its default
        // adapter with the pattern set below.
        return new GsonBuilder()
                .registerTypeAdapter(UserNotification.DailyTime.class, new UserNotification.DailyTimeDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(Challenge.Status.class, new EnumStatusTypeAdapter())
                .registerTypeAdapter(Challenge.PersonalizedStatus.class, new EnumPersonalizedStatusTypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")
                .create();
    }

    /**
     * SimpleDateFormat reads all six fraction digits as milliseconds; they are microseconds, so
     * only the first three are kept.
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // A new formatter is made on each call because SimpleDateFormat keeps mutable
                // state, and Locale.US makes parsing independent of the device locale. For
                // example, a fraction of .123456 before +0000 is cut to .123 and read as 123 ms. A
                // value with only three digits is left as is, while one with no fraction fails the
                // pattern's .SSS and is thrown as JsonParseException.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                        .parse(json.getAsString().replaceFirst("(\\.\\d{3})\\d{3}", "$1"));
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    private static class EnumStatusTypeAdapter implements JsonDeserializer<Challenge.Status> {
        @Override
        public Challenge.Status deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The raw string goes to Challenge.parseStatus, and its result becomes the field
            // value.
            return Challenge.parseStatus(json.getAsString());
        }
    }

    private static class EnumPersonalizedStatusTypeAdapter implements JsonDeserializer<Challenge.PersonalizedStatus> {
        @Override
        public Challenge.PersonalizedStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Same as above, using Challenge.parsePersonalizedStatus.
            return Challenge.parsePersonalizedStatus(json.getAsString());
        }
    }
}
