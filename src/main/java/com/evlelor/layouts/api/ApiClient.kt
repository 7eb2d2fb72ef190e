/*
 * Lazily builds one shared Retrofit instance that sends requests to the configured base URL and
 * turns JSON replies into model objects through Gson.
 */
package com.evlelor.layouts.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private var retrofit: Retrofit? = null
    // The system property "layouts.api.base_url" points the app at another backend.
    private val BASE_URL = System.getProperty("layouts.api.base_url") ?: "https://backend.example/api_v2/"
    fun getClient():Retrofit?{

            // Only the first call builds the client; every later call returns that same instance.
            if (retrofit==null){
                retrofit  = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }

        return retrofit
    }
}
