/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation and turns each
 * annotation into a request whose relative path resolves against the configured base URL. Every
 * method returns an RxJava Observable that sends its request only when subscribed, so building the
 * call alone does nothing. All results but one arrive wrapped in ApiResponse with a typed payload;
 * Void marks calls with no useful payload and Any leaves it untyped. The calls cover login and
 * profile, friend relations and contacts, location reporting and sharing, guard mode and SOS, push
 * token binding, privacy timers and config.
 */
package com.here.chat.common.hereapi

import com.here.chat.common.hereapi.bean.AddFriendReq
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.ConfigData
import com.here.chat.common.hereapi.bean.BaseLocation
import com.here.chat.common.hereapi.bean.VerifyRequest
import com.here.chat.common.hereapi.bean.BindPushTokenReq
import com.here.chat.common.hereapi.bean.BindWnsWidReq
import com.here.chat.common.hereapi.bean.ContactUpload
import com.here.chat.common.hereapi.bean.ContactsBean
import com.here.chat.common.hereapi.bean.DelayShareLocationReq
import com.here.chat.common.hereapi.bean.NameNumberBean
import com.here.chat.common.hereapi.bean.FriendListBean
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.FriendLocationResp
import com.here.chat.common.hereapi.bean.FriendRemarkBean
import com.here.chat.common.hereapi.bean.UidBean
import com.here.chat.common.hereapi.bean.FriendsFaceTopData
import com.here.chat.common.hereapi.bean.GenShareLocationReq
import com.here.chat.common.hereapi.bean.GetOthersFriendsResp
import com.here.chat.common.hereapi.bean.GuardInfo
import com.here.chat.common.hereapi.bean.GuardResponse
import com.here.chat.common.hereapi.bean.TypeTimeoutBean
import com.here.chat.common.hereapi.bean.GuardStartResult
import com.here.chat.common.hereapi.bean.GuardStopResult
import com.here.chat.common.hereapi.bean.ImSigData
import com.here.chat.common.hereapi.bean.InviteLinkBean
import com.here.chat.common.hereapi.bean.LocationShareState
import com.here.chat.common.hereapi.bean.LoginInfoBean
import com.here.chat.common.hereapi.bean.PathInfo
import com.here.chat.common.hereapi.bean.PeekRequestItem
import com.here.chat.common.hereapi.bean.PrivacyTimersData
import com.here.chat.common.hereapi.bean.PrivacyTimersResponse
import com.here.chat.common.hereapi.bean.SearchFriendBean
import com.here.chat.common.hereapi.bean.ShareLocationBean
import com.here.chat.common.hereapi.bean.ShareLocationStatusReq
import com.here.chat.common.hereapi.bean.PhoneRegionBean
import com.here.chat.common.hereapi.bean.SomeFriendsLocationBySceneReq
import com.here.chat.common.hereapi.bean.SomeFriendsLocationReq
import com.here.chat.common.hereapi.bean.SendSosResult
import com.here.chat.common.hereapi.bean.UserFlagBean
import com.here.chat.common.hereapi.bean.TrackInfo
import com.here.chat.common.hereapi.bean.UserCenterBean
import com.here.chat.common.hereapi.bean.UserData
import com.here.chat.common.hereapi.bean.UserInfo2
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.hereapi.bean.UserInfoRequest
import com.here.chat.common.hereapi.bean.UserProfileReq
import com.here.chat.common.support.WnsCall
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    /**
     * The body is serialised by the converter Retrofit was built with; the UserInfo2 payload type
     * is shared with bindPhoneNumber.
     */
    @POST("user/login")
    fun login(@Body params: LoginInfoBean): Observable<ApiResponse<UserInfo2>>

    /**
     * The uid argument is substituted into {uid} and URL-encoded by Retrofit; getInviteUserInfo
     * returns the same UserInfo3 shape, looked up by invite code instead.
     */
    @GET("user/{uid}")
    fun getFriendInfo(@Path("uid") uid: String): Observable<ApiResponse<UserInfo3>>

    @GET("user/invitecode/{code}")
    fun getInviteUserInfo(@Path("code") inviteCode: String): Observable<ApiResponse<UserInfo3>>

    @POST("user/info")
    fun updateUserInfo(@Body params: UserInfoRequest): Observable<ApiResponse<Void>>

    @POST("user/profile")
    fun updateUserProfile(@Body params: UserProfileReq): Observable<ApiResponse<Any>>


    @GET("relation/friends")
    fun getFriends(): Observable<ApiResponse<FriendListBean>>

    @GET("relation/{uid}/friends")
    fun getOthersFriends(@Path("uid") selectedUid: String?): Observable<ApiResponse<GetOthersFriendsResp>>


    /**
     * The location/share path is used with three verbs: DELETE here cancels, GET in
     * getLocationShareInfo reads the current share, and POST in genLocationShareLink creates a
     * link.
     */
    @DELETE("location/share")
    fun cancelLocationShare(): Observable<ApiResponse<Any>>

    @POST("location/share/delay")
    fun delayLocationShareTime(@Body req: DelayShareLocationReq): Observable<ApiResponse<ShareLocationBean>>

    @POST("location/share/status")
    fun notifyShareLocationStatus(@Body req: ShareLocationStatusReq): Observable<ApiResponse<Any>>

    @POST("relation/add")
    fun addFriend(@Body params: AddFriendReq): Observable<ApiResponse<Any>>

    /**
     * Batch form of addFriend: the whole list is serialised as one request body.
     */
    @POST("relation/multipleadd")
    fun addMultipleFriend(@Body list: ArrayList<AddFriendReq>): Observable<ApiResponse<Any>>

    @POST("relation/confirm")
    fun confirmAddFriend(@Body params: UidBean): Observable<ApiResponse<Any>>

    @POST("relation/delete")
    fun deleteFriend(@Body params: UidBean): Observable<ApiResponse<Any>>

    @POST("relation/invite")
    fun inviteFriendBySMS(@Body list: ArrayList<Any>): Observable<ApiResponse<Void>>

    /**
     * Unlike every other path here this one starts with a slash, so Retrofit resolves it from the
     * host root and drops any path segment of the base URL.
     */
    @GET("/relation/invitelink")
    fun getInviteLink(): Observable<ApiResponse<InviteLinkBean>>

    @GET("user/search/{phone}")
    fun searchFriend(@Path("phone") phone: String): Observable<ApiResponse<SearchFriendBean>>

    /**
     * Targets relation/contacts/joined, while getContactList targets relation/contacts; both
     * return ContactsBean.
     */
    @GET("relation/contacts/joined")
    fun getContactListNew() : Observable<ApiResponse<ContactsBean>>

    @POST("relation/remark")
    fun updateFriendRemark(@Body list: ArrayList<FriendRemarkBean>): Observable<ApiResponse<Void>>

    @POST("relation/recommend")
    fun orderServerToRecommend(): Observable<ApiResponse<Void>>

    @GET("relation/contacts")
    fun getContactList() : Observable<ApiResponse<ContactsBean>>

    /**
     * Same path as getContactList but POST, sending the list of ContactUpload entries as the body.
     */
    @POST("relation/contacts")
    fun uploadContacts(@Body params: ArrayList<ContactUpload>): Observable<ApiResponse<Any>>

    @GET("location/share")
    fun getLocationShareInfo(): Observable<ApiResponse<ShareLocationBean>>

    @POST("wns/wid")
    fun bindWnsPushWid(@Body params: BindWnsWidReq): Observable<ApiResponse<Any>>

    /**
     * The three push vendor calls share one BindPushTokenReq body and differ only in path.
     */
    @POST("device/xiaomi/token")
    fun bindXiaoMiPushToken(@Body params: BindPushTokenReq): Observable<ApiResponse<Any>>

    @POST("device/umeng/token")
    fun bindUmengPushToken(@Body params: BindPushTokenReq): Observable<ApiResponse<Any>>

    @POST("device/huawei/token")
    fun bindHuaWeiPushToken(@Body params: BindPushTokenReq): Observable<ApiResponse<Any>>

    @POST("guard/start")
    fun startGuardMode(@Body params: TypeTimeoutBean): Observable<ApiResponse<GuardStartResult>>

    @POST("guard/stop")
    fun stopGuard(): Observable<ApiResponse<GuardStopResult>>

    @GET("guard/status")
    fun getGuardStatus(): Observable<ApiResponse<GuardResponse>>

    /**
     * The guarded user's uid selects the target; getGuardedPathInfo uses the same uid to return a
     * PathInfo instead of a TrackInfo.
     */
    @GET("guard/user/{uid}")
    fun getGuardedInfo(@Path("uid") uid: String): Observable<ApiResponse<TrackInfo>>

    @GET("guard/path/{uid}")
    fun getGuardedPathInfo(@Path("uid") uid: String): Observable<ApiResponse<PathInfo>>

    @POST("guard/sos")
    fun sendSOS(): Observable<ApiResponse<SendSosResult>>


    /**
     * The only method whose result is not wrapped in ApiResponse: the response body is parsed
     * straight into GuardInfo.
     */
    @GET("guard/contact")
    fun getEmergencyContact(): Observable<GuardInfo>



    @POST("guard/contact")
    fun saveEmergencyContact(@Body params: NameNumberBean): Observable<ApiResponse<Any>>

    @GET("config")
    fun getAppConfig(): Observable<ApiResponse<ConfigData>>

    @GET("config/location/scene")
    fun getLocationScenConfig(): Observable<ApiResponse<Any>>

    /**
     * Posts a list of per-scene requests, whereas getSomeFriendsLocation posts a single
     * SomeFriendsLocationReq; both, like getFriendsLocation, return FriendLocationResp.
     */
    @POST("location/scene")
    fun getSomeFriendsLocationByScene(@Body params: ArrayList<SomeFriendsLocationBySceneReq>): Observable<ApiResponse<FriendLocationResp>>


    @POST("location/friends")
    fun getSomeFriendsLocation(@Body params: SomeFriendsLocationReq): Observable<ApiResponse<FriendLocationResp>>


    @GET("location/friends")
    fun getFriendsLocation(): Observable<ApiResponse<FriendLocationResp>>

    @GET("location/friend/{uid}")
    fun getFriendLocation(@Path("uid") uid: String): Observable<ApiResponse<FriendLocation>>


    @POST("location")
    fun reportLocation(@Body params: BaseLocation): Observable<ApiResponse<Void>>

    @POST("location/share")
    fun genLocationShareLink(@Body params: GenShareLocationReq): Observable<ApiResponse<ShareLocationBean>>


    @GET("wnstest/sleep/{delay}")
    fun testDelay(@Path("delay") delay: String): Observable<ApiResponse<Any>>

    /**
     * Sends a list of LocationShareState entries in one body, so several privacy states change in
     * a single call.
     */
    @POST("relation/privacy")
    fun setPrivacy(@Body params: List<LocationShareState>): Observable<ApiResponse<Any>>



    @POST("robot/msg/{type}")
    fun sendRobotMsg(@Path("type") type: String): Observable<ApiResponse<Any>>

    @POST("user/flag")
    fun tipOffFriend(@Body params: UserFlagBean): Observable<ApiResponse<Any>>

    @POST("user/peek")
    fun peek(@Body params: ArrayList<PeekRequestItem>): Observable<ApiResponse<Any>>

    @POST("user/phone")
    fun bindPhoneNumber(@Body params: VerifyRequest): Observable<ApiResponse<UserInfo2>>

    @GET("relation/facerank")
    fun getFriendsFaceTop(): Observable<ApiResponse<FriendsFaceTopData>>


    @GET("user/statistics")
    fun getUserCenterData(): Observable<ApiResponse<UserCenterBean>>

    @WnsCall(directConnection = false)
    @Multipart
    @POST("user/avatar")
    fun uploadAvatar(@Part file: MultipartBody.Part): Observable<ApiResponse<UserInfoRequest>>

    /**
     * Posts PrivacyTimersResponse and gets back PrivacyTimersData, the same payload type that
     * getTimingHideConfig reads.
     */
    @POST("privacy/timer/put")
    fun setTimingHideConfig(@Body params: PrivacyTimersResponse): Observable<ApiResponse<PrivacyTimersData>>

    @GET("privacy/timer/get")
    fun getTimingHideConfig(): Observable<ApiResponse<PrivacyTimersData>>

    /**
     * Despite its name this is a GET: the uid goes into the path and the response carries
     * ImSigData.
     */
    @GET("im/sign/{uid}")
    fun imLogin(@Path("uid") params: String): Observable<ApiResponse<ImSigData>>

    @POST("sms/register")
    fun sendSmsCode(@Body params: PhoneRegionBean): Observable<ApiResponse<UserData>>
}
