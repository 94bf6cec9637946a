/*
 * Retrofit service issuing a GET to a URL supplied on each call, returning the raw response body.
 */
package com.downloader.video.ins.interfaces

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiInterface {
    @GET
    fun get(@Url url:String): Call<ResponseBody>
}
