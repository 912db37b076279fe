/*
 * Builds one Retrofit client for the API base URL and exposes a service whose single call posts a
 * raw request body to the igtv endpoint and returns the raw response. Instance hands out the
 * shared object, and mediaService creates a fresh proxy from that client on each read.
 */
package com.dormelio.sym.serviceHelper

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

class ServiceHelper {
    var retrofit: Retrofit
    // The sym.api.base system property points it at another server
    private val BASE_API = System.getProperty("sym.api.base", "http://203.0.113.10:9000/api/")

    /**
     * Only OkHttp body types work here because the client has no converter factory, so the caller
     * must build the JSON body itself.
     */
    interface GetMediaFromInstaIgtvService {
        @POST("igtv")
        fun getMedia(@Body jsonObject: RequestBody): Call<ResponseBody>
    }

    val mediaService: GetMediaFromInstaIgtvService
        get() = retrofit.create(GetMediaFromInstaIgtvService::class.java)

    companion object {
        @Volatile
        private var _instance: ServiceHelper? = null
        fun Instance(): ServiceHelper? {
            if (_instance == null) {
                synchronized(ServiceHelper::class.java) {
                    _instance = ServiceHelper()
                }
            }
            return _instance
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so BASE_API is
     * already set when this block runs.
     */
    init {
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_API)
            .build()
    }
}
