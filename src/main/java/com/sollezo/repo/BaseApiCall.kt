/*
 * Sends JSON parameters to named ad-service endpoints and turns the replies into model objects.
 * makeApiCall can encrypt and hex-encode the parameters, posts them through RetrofitAsync,
 * decrypts the reply's encrypt field with the shared AsyncCipher and parses the text with Gson.
 * Any exception on that path is logged and becomes null. onResponse maps a status string onto
 * callbacks.
 */
package com.sollezo.repo

import android.content.Context
import com.sollezo.utils.AdsLogger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BaseApiCall {

    val TAG = "BaseApiCallLogs"
    const val fail = "0"
    const val success = "1"
    const val two = "2"
    private val cipherAsync = AsyncCipher()

    /**
     * Generic function to make API calls dynamically.
     */
    suspend fun <T> makeApiCall(
        activity: Context,
        randomNumber: Int,
        para: JSONObject,
        responseModel: Class<T>,
        isEncrypted: Boolean = false,
        callType: ApiName,
    ): T? {
        // The call and its parsing run on Dispatchers.IO, so it may be called from the main
        // thread; null covers network, decryption and JSON failures alike.
        return withContext(Dispatchers.IO) {
            try {
                val details = if (isEncrypted) dataEncrypt(para) else para.toString()
                AdsLogger.e(
                    activity, "$TAG ${callType}", "${callType.endpoint} encrypted: $details"
                )
                AdsLogger.e(
                    activity, "$TAG ${callType}", "${callType.endpoint} decrypted: $para"
                )
                // The Token header is always sent empty, and randomNumber goes out as the Secret header.
                val response = RetrofitAsync.apiCall(callType.endpoint, "", randomNumber.toString(), details)
                // The reply is decrypted whatever isEncrypted was.
                val decryptedResponse = cipherAsync.decrypt(response.encrypt).toString(Charsets.UTF_8)
                AdsLogger.e(
                    activity, "$TAG ${callType}", "${callType.endpoint} Response: $response"
                )
                Gson().fromJson(decryptedResponse, responseModel)
            } catch (e: Exception) {
                AdsLogger.e(
                    activity, "$TAG ${callType}", "${callType.endpoint} API failed: ${e.message}"
                )
                null
            }
        }
    }

    /**
     * Failures are rethrown as RuntimeException, which makeApiCall's catch turns into null.
     */
    fun dataEncrypt(para: JSONObject): String = try {
        cipherAsync.bytesToHex(cipherAsync.encrypt(para.toString()))!!
    } catch (e: Exception) {
        throw RuntimeException("Error during encryption", e)
    }

    data class ApiEncrypt(
        @SerializedName("encrypt") var encrypt: String?=null
    )

    /**
     * endpoint fills the {endpoint} path segment of the POST.
     */
    enum class ApiName(val logTag: String, val endpoint: String) {
        AdsUnitApi(logTag = "AdsUnitApi", endpoint = "INIT_REQUEST"),
        AdsEventApi(logTag = "AdsEventApi", endpoint = "REWARDINTERN"),
        InterAdsApi(logTag = "InterAdsApi", endpoint = "VADAPAV"),
        RevenueApi(logTag = "RevenueApi", endpoint = "PAKODA")

    }

    /**
     * Each call opens a new scope and returns at once; the reply is discarded.
     */
    fun makeS2sApiCall(url: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                RetrofitAsync.s2sApiCall(url)
            } catch (e: Exception) {
                // Fire-and-forget request; failures are ignored.
            }
        }
    }


    /**
     * onIdle always runs first, even for null; then at most one callback fires: "1" runs
     * onSuccess, while "3" or null runs only onIdle.
     */
    fun onResponse(
        statusString: String?,
        onIdle: () -> Unit = {},
        onSuccess: () -> Unit = {},
        onFail: () -> Unit = {},
        onTwo: () -> Unit = {},
    ) = statusString.run {
        onIdle()
        when (this) {
            success -> onSuccess();fail -> onFail(); two -> onTwo()
        }
    }


}
