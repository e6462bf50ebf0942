/*
 * Keeps one lazily built Retrofit implementation of ToroAPI behind a 45-second OkHttp client. An
 * interceptor adds the stored auth token to every request once a token is set. The base URL comes
 * from a system property with a default. On first use, getApi builds the client and then compares
 * that URL with the one saved in AppPreferences. When they differ, it logs out and rebuilds the
 * client.
 */
package com.prisafen.torolynxmap.api;

import com.squareup.okhttp.OkHttpClient;
import com.prisafen.torolynxmap.config.AppPreferences;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ToroApiClient {
	
	private static ToroApiClient instance;
    private ToroAPI toroApi;
    private String authToken;
	
	// Constructor
	private ToroApiClient() {
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
	        @Override
	        public void intercept(RequestInterceptor.RequestFacade request) {
	            // The field is read at request time, so a token set later applies to requests sent
	            // afterwards, and until then no Authorization header goes out.
	            if (authToken != null) {
	                request.addHeader("Authorization", authToken);
	            }
	        }
	    };

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(45L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(45L, TimeUnit.SECONDS);
        
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getApiEndpoint())
                .setClient(new OkClient(okHttpClient))
                .setRequestInterceptor(requestInterceptor)
                .build();
        
        toroApi = restAdapter.create(ToroAPI.class);
	}
	
	// Get Instance
	public static ToroAPI getApi() {
		if (instance == null) {
			instance = new ToroApiClient();
			updateEndpoint();
		}
		return instance.toroApi;
	}
	
	public static void setAuthToken(String authToken) {
        // Creates the instance before writing to it, and a token stored here is dropped if
        // updateEndpoint later replaces the instance.
        getApi();
        instance.authToken = authToken;
    }

	public static boolean updateEndpoint() {
		String currentUrl = getBaseUrl();
		String previousUrl = AppPreferences.getBaseApiUrl();
        // On first run nothing is saved, so the current URL is recorded and counts as unchanged.
        if (previousUrl == null) {
            AppPreferences.setBaseApiUrl(currentUrl);
            previousUrl = currentUrl;
        }

        if (!currentUrl.equals(previousUrl)) {
            // URL has changed, logout current user
        	WebServiceManager.getInstance().logout();
            AppPreferences.setBaseApiUrl(currentUrl);
            // A new client is needed because the endpoint is fixed when the RestAdapter is built,
            // and the replacement starts with no token.
            instance = new ToroApiClient();
            return true;
        }

        return false;
    }

    public static String getApiEndpoint() {
        // The suffix is appended directly, so the base URL must end with a slash.
        return getBaseUrl() + "api/";
    }
	
	public static String getBaseUrl() {
        // The torolynxmap.baseUrl system property points the app at another server.
        return System.getProperty("torolynxmap.baseUrl", "https://mobilews.example/app/");
    }
}
