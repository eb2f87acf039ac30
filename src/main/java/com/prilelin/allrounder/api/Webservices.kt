/*
 * Declares the form-encoded POST that reports a paid plan to the server and builds a Retrofit
 * client for it. The client parses the JSON reply into ApiResponse.
 */
package com.prilelin.allrounder.api

import android.os.Handler
import android.os.Looper
import com.prilelin.allrounder.entity.ApiResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface Webservices {
    @FormUrlEncoded
    @POST("paygpayment")
    fun PayGPayment(@Field("user_id") user_id: Int, @Field("plan") plan: Int,
                    @Field("reference") reference: String?, @Field("method") method: String): Call<ApiResponse?>

    companion object {
        // The app's server: on this machine, the replacement in stubs/server
        var BASE_URL = "http://127.0.0.1:8080/"

        // Builds a new client on every call and reads BASE_URL at that moment. Response callbacks
        // are posted to the main looper, so they may touch views.
        fun getClient(): Webservices = Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build().create(Webservices::class.java)
    }
}
