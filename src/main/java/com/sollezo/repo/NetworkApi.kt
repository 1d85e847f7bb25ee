/*
 * Declares the two Retrofit calls: a form-encoded POST to a path-named endpoint returning the
 * encrypted wrapper, and a GET to a caller-given URL parsed as a Gson JsonObject.
 */
package com.sollezo.repo

import com.google.gson.JsonObject
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface NetworkApi {
    @FormUrlEncoded
    @POST("{endpoint}")
    suspend fun makePostRequest(
        @Path("endpoint") endpoint: String,
        @Header("Token") token: String,
        @Header("Secret") secret: String,
        @Field("details") details: String
    ): BaseApiCall.ApiEncrypt

    @GET
    suspend fun callRedirectURL(
        @Url url: String?
    ): JsonObject?
}
