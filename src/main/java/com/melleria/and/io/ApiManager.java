/*
 * Builds and caches the app's two service clients in one lazily created instance. init puts the
 * project id, base URL and context into static fields that both getters read, so init has to run
 * before the first call to either getter. getYonService wires an OkHttp client carrying
 * AuthInterceptor into Retrofit. Its converter factories then decide how bodies are handled: empty
 * bodies become null, String bodies travel as plain text, and other types go through the Gson
 * built by RetrofitRx.generateGson.
 */
package com.melleria.and.io;

import android.content.Context;

import com.melleria.and.io.services.YonFirebaseService;
import com.melleria.and.io.services.YonService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

import rx.schedulers.Schedulers;

public class ApiManager {
    /**
     * Static settings written by init; calling init again does not rebuild services already cached
     * in sInstance.
     */
    private static String yonProjectId;
    private static String yonApiUrl;
    private static Context yonContext;

    private static ApiManager sInstance;

    private YonService yonService;
    private YonFirebaseService yonFirebaseService;

    private ApiManager() {
    }

    public static void init(String projectId, String yonApiUrl, Context context) {
        ApiManager.yonProjectId = projectId;
        ApiManager.yonApiUrl = yonApiUrl;
        ApiManager.yonContext = context;
    }

    /**
     * The context is used only on the first call, to build AuthInterceptor; later calls return the
     * cached service and ignore it.
     */
    public static YonService getYonService(Context context) {
        if (sInstance == null) sInstance = new ApiManager();
        if (sInstance.yonService == null) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // With level NONE the interceptor stays in the chain but logs nothing.
            loggingInterceptor.level(HttpLoggingInterceptor.Level.NONE);

            // Interceptors run in the order added, so AuthInterceptor is outermost and the logging
            // interceptor would see the headers it adds.
            final OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .writeTimeout(40, TimeUnit.SECONDS)
                    .addInterceptor(new AuthInterceptor(context))
                    .addInterceptor(loggingInterceptor)
                    .build();


            // Retrofit asks converter factories in the order they are added. NullOnEmpty must stay
            // first because it wraps the converter from the next factory in line. ToString comes
            // before Gson, which takes every type, so String bodies go as plain text.
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(yonApiUrl)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(new ToStringConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(RetrofitRx.generateGson()))
                    .client(mClient)
                    .build();

            sInstance.yonService = retrofit.create(YonService.class);
        }

        return sInstance.yonService;
    }

    /**
     * Built once from the values given to init; if init has not run yet, both arguments are still
     * null here.
     */
    public static YonFirebaseService getYonFirebaseService() {
        if (sInstance == null) sInstance = new ApiManager();
        if (sInstance.yonFirebaseService == null) {
            sInstance.yonFirebaseService = new YonFirebaseService(yonProjectId, yonContext);
        }

        return sInstance.yonFirebaseService;
    }

    /**
     * Wraps whichever converter comes next in line, so an endpoint that replies with an empty body
     * gives null instead of passing the empty stream to that converter.
     */
    static class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        @Nullable
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations,
                                                                final Retrofit retrofit) {
            // nextResponseBodyConverter skips this factory, so a String type gets the ToString
            // converter and other types get Gson.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                @EverythingIsNonNull
                public Object convert(ResponseBody body) throws IOException {
                    // Only a declared length of 0 counts; an unknown length is -1, so such a body
                    // still goes to the delegate even if it turns out empty.
                    if (body.contentLength() == 0L) {
                        return null;
                    }
                    return delegate.convert(body);
                }
            };
        }
    }

    /**
     * Handles only String; returning null for any other type makes Retrofit ask the next factory.
     */
    static class ToStringConverterFactory extends Converter.Factory {

        /** Media type for plain text. */
        private static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // Exact class match only, so a String inside a generic such as List<String> is left to
            // Gson.
            if (String.class.equals(type)) {
                return (Converter<ResponseBody, String>) ResponseBody::string;
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                // The string is sent as is with a text/plain type, rather than being quoted as a
                // JSON string by Gson.
                return (Converter<String, RequestBody>) value -> RequestBody.create(MEDIA_TYPE, value);
            }
            return null;
        }
    }
}
