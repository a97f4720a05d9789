/*
 * Retrofit endpoints for WeiXin OAuth: getting an access token, refreshing it, and fetching the
 * user profile. Each takes its query parameters as a map and emits the parsed response.
 */
package com.here.chat.logic.login

import com.here.chat.logic.login.bean.WxToken
import com.here.chat.logic.login.bean.WxUserInfo
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface WeiXinApi {

    @GET("oauth2/access_token")
    fun getWeiXinToken(@QueryMap param: Map<String, String>): Observable<WxToken>

    @GET("oauth2/refresh_token")
    fun refreshWeiXinToken(@QueryMap param: Map<String, String>): Observable<WxToken>

    @GET("userinfo")
    fun getWeiXinUserInfo(@QueryMap param: Map<String, String>): Observable<WxUserInfo>

}
