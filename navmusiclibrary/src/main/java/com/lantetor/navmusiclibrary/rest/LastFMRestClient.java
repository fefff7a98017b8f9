/*
 * Builds a Retrofit client for Last.fm whose requests an OkHttp interceptor reroutes. Callers make
 * a builder with createDefaultOkHttpClientBuilder, build it and pass the result to the
 * constructor. Every call from getApiService then goes through that interceptor.
 */
package com.lantetor.navmusiclibrary.rest;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lantetor.navmusiclibrary.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the Last.fm web service. Where the service is and which API key it takes are
 * settings (default SharedPreferences, falling back to the string resources of the same names),
 * applied by the OkHttpClient that createDefaultOkHttpClientBuilder makes.
 */
public class LastFMRestClient {

    /**
     * These preference keys are read once, when the builder is made, so a later change only
     * reaches clients built after it.
     */
    public static final String BASE_URL_SETTING = "lastfm_base_url";
    public static final String API_KEY_SETTING = "lastfm_api_key";

    private final LastFMService apiService;

    public LastFMRestClient(OkHttpClient client) {
        // Retrofit needs a base URL to resolve relative paths. The interceptor then swaps in the
        // configured host and path and keeps only the query.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl("https://ws.audioscrobbler.com/2.0/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = restAdapter.create(LastFMService.class);
    }

    /**
     * Connect and read timeouts are 10 seconds each. Callers can add more settings before calling
     * build().
     */
    public static OkHttpClient.Builder createDefaultOkHttpClientBuilder(Context context) {
        final String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_SETTING, context.getString(R.string.lastfm_base_url));
        final String apiKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(API_KEY_SETTING, context.getString(R.string.lastfm_api_key));
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // Every call is the service's base address plus its query.
                        Request request = chain.request();
                        // HttpUrl.get throws IllegalArgumentException for a malformed configured
                        // address, so a bad setting makes every request fail. The key goes after
                        // the existing query, as in
                        // "?method=album.getinfo&format=json&album=X&api_key=…".
                        HttpUrl url = HttpUrl.get(baseUrl).newBuilder()
                                .encodedQuery(request.url().encodedQuery())
                                .addQueryParameter("api_key", apiKey)
                                .build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                });
    }

    public LastFMService getApiService() {
        return apiService;
    }
}
