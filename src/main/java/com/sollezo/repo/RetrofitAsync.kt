/*
 * Lazily builds one OkHttp client, one Retrofit instance and one NetworkApi proxy, then sends the
 * POST and GET calls through that proxy. Setting the sollezo.ads.baseUrl system property before
 * the first call replaces the base URL.
 */
package com.sollezo.repo

import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitAsync {
    private var retrofit: Retrofit? = null
    private var okHttpClient: OkHttpClient? = null
    private var apiService: NetworkApi? = null

    private fun initClient(): Retrofit {
        if (okHttpClient == null) initOKHttp()

        if (retrofit == null) retrofit = Retrofit.Builder().client(okHttpClient!!)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("sollezo.ads.baseUrl", "https://api.example/Ads_provider/api/api100/")).build()

        return retrofit!!
    }

    private fun initOKHttp() {
        // Connects and reads may wait up to three minutes, and writes up to one.
        okHttpClient =
            OkHttpClient.Builder().connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES).writeTimeout(1, TimeUnit.MINUTES).build()
    }

    /**
     * Synchronized so that concurrent first calls create a single proxy; initClient and initOKHttp
     * are only reached from here.
     */
    @Synchronized
    private fun initAsync(): NetworkApi {
        if (apiService == null) {
            apiService = initClient().create(NetworkApi::class.java)
        }
        return apiService!!
    }

    suspend fun apiCall(
        endpoint: String,
        token: String,
        secret: String,
        details: String
    ) = initAsync().makePostRequest(endpoint, token, secret, details)

    suspend fun s2sApiCall(url:String?) = initAsync().callRedirectURL(url)

}
