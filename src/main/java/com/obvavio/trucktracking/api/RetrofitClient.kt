package com.obvavio.trucktracking.api

import com.obvavio.trucktracking.tools.Constants
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * The setting Constants.ServerSetting (a system property such as http://127.0.0.1:8080) points
     * the app at another server; without it the company's stays.
     */
    val BaseURL = System.getProperty(Constants.ServerSetting)?.let { "$it/api/" } ?: "https://tracking.example//api/"

    /**
     * Built on first access and then shared, so every call uses one OkHttp client and one logger.
     */
    val service: TrackingService by lazy {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // Keep auth tokens out of the request log
        interceptor.redactHeader("Authorization")

        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()

        // Retrofit requires the base URL to end in "/"; endpoint paths below are resolved relative
        // to it.
        val retrofit= Retrofit.Builder()
            .baseUrl(BaseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        return@lazy retrofit.create(TrackingService::class.java)
    }
}
