package com.downloader.video.ins.network

import com.downloader.video.ins.interfaces.ApiInterface

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Calls the app's server. The base URL is read from the "app.server.url" system property on every
 * call, so a run can point it at a local server.
 */
object NetworkCall {

    /**
     * Blocking: call it off the main thread. Network failures throw.
     */
    fun getPostResponse(endPoint: String): Response<ResponseBody> {
        return Retrofit.Builder()
                .baseUrl(System.getProperty("app.server.url", "http://127.0.0.1:8080/"))
                .build()
                .create(ApiInterface::class.java)
                .get(endPoint)
                .execute()
    }
}
