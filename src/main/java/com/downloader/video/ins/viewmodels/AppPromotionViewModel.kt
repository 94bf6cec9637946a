/*
 * Fetches the app promotion from the server on the IO dispatcher and publishes its state through
 * appPromotionLive for the screen to observe. Each call to getAppPromotion posts Loading first and
 * then ends with one Success or one Error.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.models.AppPromotion
import com.downloader.video.ins.network.NetworkCall
import com.downloader.video.ins.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppPromotionViewModel : ViewModel() {

    /**
     * Written only with postValue, because the fetch runs off the main thread; observers may see
     * only the latest of several quick posts.
     */
    val appPromotionLive = MutableLiveData<Resource<AppPromotion>>()

    /**
     * Posts Loading, then Success with the promotion the server returned, or Error when the call
     * fails or the body is empty.
     */
    fun getAppPromotion() {
        appPromotionLive.postValue(Resource.Loading())
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = NetworkCall.getPostResponse("get_app_promotion.php")
                val body = response.body()?.string()
                // A failed HTTP status and an empty or missing body both fall through to the Error
                // below; JSON that Gson cannot parse throws and is caught instead.
                if (response.isSuccessful && !body.isNullOrEmpty()) {
                    appPromotionLive.postValue(Resource.Success(Gson().fromJson(body, AppPromotion::class.java)))
                    return@launch
                }
                appPromotionLive.postValue(Resource.Error("No app promotion"))
            } catch (e: Exception) {
                // A thrown exception with no message gets the same fallback text as an empty
                // response.
                appPromotionLive.postValue(Resource.Error(e.message ?: "No app promotion"))
            }
        }
    }
}
