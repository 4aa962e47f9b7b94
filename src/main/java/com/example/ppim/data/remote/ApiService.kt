/*
 * Declares the Retrofit contract for every backend call the app makes. Each suspend method binds
 * one HTTP verb and relative path to a request whose reply is decoded into an ApiResponse
 * envelope. The envelope wraps a typed DTO, a raw Gson JsonElement, a loose map or Unit. Reads are
 * GETs whose parameters go into the query string, and nullable ones are dropped when null. Writes
 * are POSTs carrying either a DTO or a caller-built map, plus two DELETEs addressed by path. The
 * methods share no state and the interface enforces no call order, so any sequencing across
 * related endpoints is left to callers. A few methods take an AuthSessionSnapshot that is attached
 * to the outgoing request as a typed tag instead of being sent.
 */
package com.example.ppim.data.remote

import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.remote.dto.AddTrustedDeviceRequest
import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.AuthLogsResponse
import com.example.ppim.data.remote.dto.AvatarSetRequest
import com.example.ppim.data.remote.dto.AvatarSetResponse
import com.example.ppim.data.remote.dto.BindPhoneRequest
import com.example.ppim.data.remote.dto.BindPhoneResponse
import com.example.ppim.data.remote.dto.BindingsResponse
import com.example.ppim.data.remote.dto.CallActionRequest
import com.example.ppim.data.remote.dto.CallActiveResponse
import com.example.ppim.data.remote.dto.CallPrecheckRequest
import com.example.ppim.data.remote.dto.CallPrecheckResponse
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.remote.dto.CallTokenRequest
import com.example.ppim.data.remote.dto.CallTokenResponse
import com.example.ppim.data.remote.dto.CancelRegisterRequest
import com.example.ppim.data.remote.dto.ChallengeSmsRequest
import com.example.ppim.data.remote.dto.ChallengeSmsResponse
import com.example.ppim.data.remote.dto.ChallengeVerifyRequest
import com.example.ppim.data.remote.dto.ChangePhoneStep1Request
import com.example.ppim.data.remote.dto.ChangePhoneStep1Response
import com.example.ppim.data.remote.dto.ChangePhoneStep2Request
import com.example.ppim.data.remote.dto.ClientLogConfirmRequest
import com.example.ppim.data.remote.dto.ClientLogConfirmResponse
import com.example.ppim.data.remote.dto.CompleteRegisterRequest
import com.example.ppim.data.remote.dto.ConversationDto
import com.example.ppim.data.remote.dto.DeactivateResponse
import com.example.ppim.data.remote.dto.DeleteSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.DeviceTokenDeleteRequest
import com.example.ppim.data.remote.dto.DeviceTokenRegisterRequest
import com.example.ppim.data.remote.dto.DisableLoginProtectionRequest
import com.example.ppim.data.remote.dto.DynamicPostCardPageResponse
import com.example.ppim.data.remote.dto.DynamicPostCommentDeleteRequest
import com.example.ppim.data.remote.dto.DynamicPostCommentPageResponse
import com.example.ppim.data.remote.dto.DynamicPostCommentRequest
import com.example.ppim.data.remote.dto.DynamicPostCommentResponse
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.data.remote.dto.DynamicPostIdRequest
import com.example.ppim.data.remote.dto.DynamicPostInteractionPageResponse
import com.example.ppim.data.remote.dto.DynamicPostLikePageResponse
import com.example.ppim.data.remote.dto.DynamicPostPublishRequest
import com.example.ppim.data.remote.dto.DynamicPostPublishResponse
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.remote.dto.DynamicPostVisibilityRequest
import com.example.ppim.data.remote.dto.FavoriteAddRequest
import com.example.ppim.data.remote.dto.FavoriteAddResponse
import com.example.ppim.data.remote.dto.FavoriteItem
import com.example.ppim.data.remote.dto.FavoriteListResponse
import com.example.ppim.data.remote.dto.FavoriteRemoveRequest
import com.example.ppim.data.remote.dto.FileCommitRequest
import com.example.ppim.data.remote.dto.FileStsRequest
import com.example.ppim.data.remote.dto.FileStsResponse
import com.example.ppim.data.remote.dto.ForgotPasswordByQuestionRequest
import com.example.ppim.data.remote.dto.ForgotPasswordQuestionsRequest
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.dto.FriendPresenceDto
import com.example.ppim.data.remote.dto.FriendProfileDto
import com.example.ppim.data.remote.dto.FriendRequestsResponse
import com.example.ppim.data.remote.dto.FriendshipCheckDto
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupInviteCreateResponse
import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.data.remote.dto.GroupMemberProfileDto
import com.example.ppim.data.remote.dto.GroupMembersResponse
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.data.remote.dto.GroupNoticeListResponse
import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.data.remote.dto.ImageCaptchaResponse
import com.example.ppim.data.remote.dto.LoginCheckResponse
import com.example.ppim.data.remote.dto.LoginDevicesResponse
import com.example.ppim.data.remote.dto.LoginProtectionDto
import com.example.ppim.data.remote.dto.LoginRequest
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.data.remote.dto.MessageHistoryResponse
import com.example.ppim.data.remote.dto.MessageReadersResponse
import com.example.ppim.data.remote.dto.MyQrCodeResponse
import com.example.ppim.data.remote.dto.PhoneBindingStatus
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.data.remote.dto.QrProfileDto
import com.example.ppim.data.remote.dto.RealNameStatusResponse
import com.example.ppim.data.remote.dto.RealNameVerifyRequest
import com.example.ppim.data.remote.dto.RefreshShareCodeResponse
import com.example.ppim.data.remote.dto.RegisterRealNameRequest
import com.example.ppim.data.remote.dto.RegisterVerifyRequest
import com.example.ppim.data.remote.dto.RegisterVerifyResponse
import com.example.ppim.data.remote.dto.ResetPasswordRequest
import com.example.ppim.data.remote.dto.ResetPasswordResponse
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto
import com.example.ppim.data.remote.dto.SendToBoundRequest
import com.example.ppim.data.remote.dto.SendToBoundResponse
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.SmsLoginRequest
import com.example.ppim.data.remote.dto.SmsSendRequest
import com.example.ppim.data.remote.dto.SmsSendResponse
import com.example.ppim.data.remote.dto.SyncResponse
import com.example.ppim.data.remote.dto.TeenModeRequest
import com.example.ppim.data.remote.dto.TeenModeResponse
import com.example.ppim.data.remote.dto.TrustedDeviceListDto
import com.example.ppim.data.remote.dto.UserDto
import com.example.ppim.data.remote.dto.UserSearchItemDto
import com.example.ppim.data.remote.dto.VerifyRegisterCaptchaRequest
import com.example.ppim.data.remote.dto.WsTicketResponse
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * Retrofit builds the implementation as a dynamic proxy, so every member needs an HTTP annotation.
 * Kotlin fills in the default arguments below at the call site, so the proxy always receives
 * concrete values and, for example, limit=10 is sent unless the caller passes another. No path
 * starts with a slash, so each resolves relative to the base URL and keeps any path prefix it
 * carries.
 */
interface ApiService {
    @GET("auth/bindings")
    suspend fun getBindings(): ApiResponse<BindingsResponse>

    /**
     * Returns the same LoginResponse type as loginWithSms, challengeVerify and completeRegister,
     * so a caller can treat the result of all four entry points with one handler.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<LoginResponse>

    /**
     * The username travels in the query string and Retrofit URL-encodes it, so spaces or symbols
     * in it do not break the URL.
     */
    @GET("auth/login/check")
    suspend fun checkLoginCaptcha(@Query("username") username: String): ApiResponse<LoginCheckResponse>

    @GET("captcha/image")
    suspend fun getImageCaptcha(): ApiResponse<ImageCaptchaResponse>

    @POST("auth/login/sms")
    suspend fun loginWithSms(@Body body: SmsLoginRequest): ApiResponse<LoginResponse>

    /**
     * When offset is null Retrofit leaves the parameter out entirely rather than sending it empty.
     * A first-page call therefore goes out as user/devices?limit=10.
     */
    @GET("user/devices")
    suspend fun getLoginDevices(
        @Query("limit") limit: Int = 10,
        @Query("offset") offset: Int? = null
    ): ApiResponse<LoginDevicesResponse>

    /**
     * lastSeq has no default, so every caller must supply a sequence value. For example,
     * lastSeq=120 with the default limit produces user/sync?last_seq=120&limit=50.
     */
    @GET("user/sync")
    suspend fun syncTimeline(
        @Query("last_seq") lastSeq: Long,
        @Query("limit") limit: Int = 50
    ): ApiResponse<SyncResponse>

    /**
     * The beforeId cursor here is a String, unlike the Int cursor of getGroupNotices. With null it
     * is omitted, so the request carries only conv_id and limit=30.
     */
    @GET("conversations/messages")
    suspend fun getMessageHistory(
        @Query("conv_id") convId: Int,
        @Query("limit") limit: Int = 30,
        @Query("before_id") beforeId: String? = null
    ): ApiResponse<MessageHistoryResponse>

    @POST("conversations/start_conv")
    suspend fun startConversation(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<ConversationDto>

    @GET("conversations/conv_info")
    suspend fun getConversationInfo(@Query("user_id") userId: Int): ApiResponse<ConversationDto>

    /**
     * All five filters are optional and each is dropped when null. A Boolean is sent as its text
     * form, so result=false with a startTs of 100 produces limit=10&result=false&start_ts=100.
     */
    @GET("user/auth_logs")
    suspend fun getAuthLogs(
        @Query("limit") limit: Int = 10,
        @Query("offset") offset: Int? = null,
        @Query("result") result: Boolean? = null,
        @Query("start_ts") startTs: Long? = null,
        @Query("end_ts") endTs: Long? = null
    ): ApiResponse<AuthLogsResponse>

    @GET("friendship/list")
    suspend fun getFriendList(): ApiResponse<List<FriendDto>>

    @GET("user/sessions/list")
    suspend fun getLoginSessions(): ApiResponse<List<LoginSessionDto>>

    /**
     * The body is a plain string map, so the caller alone decides the field names the server
     * receives.
     */
    @POST("user/sessions/revoke")
    suspend fun revokeSession(@Body body: Map<String, String>): ApiResponse<Unit>

    @POST("user/sessions/revoke_others")
    suspend fun revokeOtherSessions(): ApiResponse<Unit>

    /**
     * The keyword goes out as q. When it is null the parameter is absent and the request is just
     * groups/list.
     */
    @GET("groups/list")
    suspend fun getGroupList(@Query("q") keyword: String? = null): ApiResponse<List<GroupDto>>

    /**
     * Unlike getGroupList, the keyword is non-null here, so this search can never be issued
     * without a keyword parameter.
     */
    @GET("groups/search")
    suspend fun searchPublicGroups(
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int = 20
    ): ApiResponse<List<GroupSearchDto>>

    @GET("groups/info")
    suspend fun getGroupInfo(
        @Query("group_id") groupId: Int,
        @Tag authSession: AuthSessionSnapshot? = null
    ): ApiResponse<GroupDto>

    /**
     * The feed, user, favorites and interactions listings all page with an opaque String cursor,
     * which is null for the first request, and a default limit of 20.
     */
    @GET("dynamic-posts/feed")
    suspend fun getDynamicPostFeed(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostCardPageResponse>

    /**
     * The user id is a Long here, while the other user_id parameters in this interface are Int.
     */
    @GET("dynamic-posts/user")
    suspend fun getUserDynamicPosts(
        @Query("user_id") userId: Long,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostCardPageResponse>

    @GET("dynamic-posts/favorites")
    suspend fun getDynamicPostFavorites(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostCardPageResponse>

    @GET("dynamic-posts/interactions")
    suspend fun getDynamicPostInteractions(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostInteractionPageResponse>

    @GET("dynamic-posts/red-dot")
    suspend fun getDynamicPostRedDot(): ApiResponse<DynamicPostRedDot>

    /**
     * Dynamic-post ids are Strings throughout, both in query parameters and inside
     * DynamicPostIdRequest bodies.
     */
    @GET("dynamic-posts/detail")
    suspend fun getDynamicPostDetail(@Query("dynamic_post_id") dynamicPostId: String): ApiResponse<DynamicPostDetailItem>

    @GET("dynamic-posts/comments")
    suspend fun getDynamicPostComments(
        @Query("dynamic_post_id") dynamicPostId: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostCommentPageResponse>

    @GET("dynamic-posts/likes")
    suspend fun getDynamicPostLikes(
        @Query("dynamic_post_id") dynamicPostId: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<DynamicPostLikePageResponse>

    /**
     * All four filters are independent and optional. A call with only category = "image" produces
     * category=image&limit=20, since the null keyword and before_id are left out.
     */
    @GET("favorites/list")
    suspend fun getFavoriteList(
        @Query("category") category: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("before_id") beforeId: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<FavoriteListResponse>

    @GET("favorites/detail")
    suspend fun getFavoriteDetail(@Query("id") id: String): ApiResponse<FavoriteItem>

    /**
     * msgLimit is a non-null Int defaulting to 0, so msg_limit=0 is always sent explicitly rather
     * than omitted.
     */
    @GET("conversations")
    suspend fun getConversations(@Query("msg_limit") msgLimit: Int = 0): ApiResponse<List<ConversationDto>>

    /**
     * This method combines cursor paging, an optional q filter and an optional session tag. Only
     * group_id and limit=50 are guaranteed to appear in the URL.
     */
    @GET("groups/members")
    suspend fun getGroupMembers(
        @Query("group_id") groupId: Int,
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("q") keyword: String? = null,
        @Tag authSession: AuthSessionSnapshot? = null
    ): ApiResponse<GroupMembersResponse>

    @GET("groups/member_profile")
    suspend fun getGroupMemberProfile(
        @Query("group_id") groupId: Int,
        @Query("user_id") userId: Int
    ): ApiResponse<GroupMemberProfileDto>

    /**
     * limit is nullable with no numeric default, so by default no limit parameter is sent at all,
     * unlike most list calls here.
     */
    @GET("groups/mention_members")
    suspend fun getMentionMembers(
        @Query("group_id") groupId: Int,
        @Query("keyword") keyword: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: String? = null
    ): ApiResponse<MentionMemberPage>

    /**
     * This notice cursor is an Int, unlike the String cursors used for messages and posts.
     */
    @GET("groups/notices/list")
    suspend fun getGroupNotices(
        @Query("group_id") groupId: Int,
        @Query("limit") limit: Int = 20,
        @Query("before_id") beforeId: Int? = null
    ): ApiResponse<GroupNoticeListResponse>

    @GET("groups/notices/detail")
    suspend fun getGroupNoticeDetail(
        @Query("group_id") groupId: Int,
        @Query("notice_id") noticeId: Int
    ): ApiResponse<GroupNoticeDto>

    /**
     * direction has the non-null default "both", so direction=both is sent unless the caller
     * explicitly passes null, which removes it. The two before-id cursors are separate parameters,
     * and each is omitted when null.
     */
    @GET("groups/invite_list")
    suspend fun getGroupInviteList(
        @Query("status") status: Int? = null,
        @Query("direction") direction: String? = "both",
        @Query("limit") limit: Int = 50,
        @Query("sent_before_id") sentBeforeId: Int? = null,
        @Query("received_before_id") receivedBeforeId: Int? = null,
        @Tag authSession: AuthSessionSnapshot? = null
    ): ApiResponse<GroupInviteListResponse>

    /**
     * The message id is a String, while the group id is an Int. Paging uses a nullable cursor and
     * a nullable limit, and both are omitted when null.
     */
    @GET("groups/message_readers")
    suspend fun getMessageReaders(
        @Query("group_id") groupId: Int,
        @Query("msg_id") msgId: String,
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: String? = null
    ): ApiResponse<MessageReadersResponse>

    /**
     * These conversation actions return an untyped JsonElement, so the shape of the result is not
     * fixed here and each caller must read the fields it expects.
     */
    @POST("conversations/pin")
    suspend fun pinConversation(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @POST("conversations/mute")
    suspend fun muteConversation(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @POST("conversations/delete")
    suspend fun deleteConversation(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @POST("conversations/messages/clear")
    suspend fun clearConversationMessages(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    /**
     * The body is a string-only map, so any numeric id must be converted to text before it is
     * passed in.
     */
    @POST("conversations/messages/recall")
    suspend fun recallMessage(@Body body: Map<String, String>): ApiResponse<JsonElement>

    @POST("conversations/messages/pin")
    suspend fun pinMessage(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @POST("messages/forward")
    suspend fun forwardMessages(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @POST("groups/create")
    suspend fun createGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<GroupDto>

    /**
     * Invitations are created through a free-form map body, but the reply is decoded into the
     * typed GroupInviteCreateResponse.
     */
    @POST("groups/invite_create")
    suspend fun inviteToGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<GroupInviteCreateResponse>

    /**
     * Both invite-handling calls accept an optional session tag, which is attached to the request
     * only when the caller supplies a snapshot.
     */
    @POST("groups/invite/handle_admin")
    suspend fun handleGroupInviteAsAdmin(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag authSession: AuthSessionSnapshot? = null
    ): ApiResponse<Unit>

    @POST("groups/invite_handle")
    suspend fun handleGroupInvite(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag authSession: AuthSessionSnapshot? = null
    ): ApiResponse<Unit>

    @POST("groups/member_kick")
    suspend fun kickMember(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/leave")
    suspend fun leaveGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/settings_update")
    suspend fun updateGroupSettings(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/member_role_set")
    suspend fun setMemberRole(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/profile_update")
    suspend fun updateGroupProfile(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<GroupDto>

    @POST("groups/disband")
    suspend fun disbandGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/forbidden_toggle")
    suspend fun toggleGroupForbidden(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/transfer_owner")
    suspend fun transferGroupOwner(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("groups/member_mute")
    suspend fun setMemberMute(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    /**
     * The reply is an untyped map with Any values, so callers must cast each value they read.
     */
    @POST("groups/member_card_name_set")
    suspend fun setMemberCardName(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Create and update both reply with a map of Int values, whereas delete returns Unit.
     */
    @POST("groups/notices/create")
    suspend fun createGroupNotice(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Int>>

    @POST("groups/notices/update")
    suspend fun updateGroupNotice(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Int>>

    @POST("groups/notices/delete")
    suspend fun deleteGroupNotice(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("favorites/add")
    suspend fun addFavorite(@Body body: FavoriteAddRequest): ApiResponse<FavoriteAddResponse>

    @POST("favorites/remove")
    suspend fun removeFavorite(@Body body: FavoriteRemoveRequest): ApiResponse<Map<String, Boolean>>

    /**
     * This is a POST without a body; the ticket comes back in WsTicketResponse.
     */
    @POST("auth/ws-ticket")
    suspend fun getWsTicket(): ApiResponse<WsTicketResponse>

    /**
     * The body defaults to an empty map, so callers can invoke this with no arguments and a body
     * is still serialized for the POST. readDynamicPostInteractions uses the same default.
     */
    @POST("dynamic-posts/view")
    suspend fun viewDynamicPosts(@Body body: Map<String, String> = emptyMap()): ApiResponse<Map<String, Boolean>>

    /**
     * Like, unlike, favorite, unfavorite and delete all send the same DynamicPostIdRequest and
     * return a Map<String, Boolean> status.
     */
    @POST("dynamic-posts/like")
    suspend fun likeDynamicPost(@Body body: DynamicPostIdRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/unlike")
    suspend fun unlikeDynamicPost(@Body body: DynamicPostIdRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/favorite")
    suspend fun favoriteDynamicPost(@Body body: DynamicPostIdRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/unfavorite")
    suspend fun unfavoriteDynamicPost(@Body body: DynamicPostIdRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/comment")
    suspend fun commentDynamicPost(@Body body: DynamicPostCommentRequest): ApiResponse<DynamicPostCommentResponse>

    @POST("dynamic-posts/comment/delete")
    suspend fun deleteDynamicPostComment(@Body body: DynamicPostCommentDeleteRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/visibility")
    suspend fun updateDynamicPostVisibility(@Body body: DynamicPostVisibilityRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/delete")
    suspend fun deleteDynamicPost(@Body body: DynamicPostIdRequest): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/interactions/read")
    suspend fun readDynamicPostInteractions(@Body body: Map<String, String> = emptyMap()): ApiResponse<Map<String, Boolean>>

    @POST("dynamic-posts/publish")
    suspend fun publishDynamicPost(@Body body: DynamicPostPublishRequest): ApiResponse<DynamicPostPublishResponse>

    @POST("security/challenge/sms")
    suspend fun challengeSendSms(@Body request: ChallengeSmsRequest): ApiResponse<ChallengeSmsResponse>

    /**
     * The challenge is completed with a LoginResponse rather than Unit, so a successful
     * verification hands back the same result type as a normal login.
     */
    @POST("security/challenge/verify")
    suspend fun challengeVerify(@Body request: ChallengeVerifyRequest): ApiResponse<LoginResponse>

    /**
     * The STS request and the commit are two separate calls. Nothing in this interface ties the
     * first result to the second, so callers must carry any identifiers across.
     */
    @POST("files/sts")
    suspend fun requestFileSts(@Body req: FileStsRequest): ApiResponse<FileStsResponse>

    @POST("files/commit")
    suspend fun commitFiles(@Body req: FileCommitRequest): ApiResponse<JsonElement>

    @POST("auth/sms/send_to_bound")
    suspend fun sendSmsToBound(@Body body: SendToBoundRequest): ApiResponse<SendToBoundResponse>

    @POST("captcha/sms/send")
    suspend fun sendSmsCaptcha(@Body body: SmsSendRequest): ApiResponse<SmsSendResponse>

    @POST("auth/reset_password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): ApiResponse<ResetPasswordResponse>

    @POST("auth/register/verify")
    suspend fun verifyRegister(@Body body: RegisterVerifyRequest): ApiResponse<RegisterVerifyResponse>

    @POST("auth/register/captcha")
    suspend fun verifyRegisterCaptcha(@Body body: VerifyRegisterCaptchaRequest): ApiResponse<Unit>

    /**
     * The question list is fetched by POST with a request body, yet it decodes into the same
     * SecurityQuestionsStatusDto as the GET security/questions call.
     */
    @POST("security/forgot_password/questions")
    suspend fun forgotPasswordGetQuestions(@Body request: ForgotPasswordQuestionsRequest): ApiResponse<SecurityQuestionsStatusDto>

    @POST("security/forgot_password/verify")
    suspend fun forgotPasswordByQuestion(@Body request: ForgotPasswordByQuestionRequest): ApiResponse<Unit>

    @POST("auth/register/complete")
    suspend fun completeRegister(@Body body: CompleteRegisterRequest): ApiResponse<LoginResponse>

    @POST("auth/register/cancel")
    suspend fun cancelRegister(@Body body: CancelRegisterRequest): ApiResponse<Unit>

    @POST("auth/register/real_name")
    suspend fun registerRealName(@Body body: RegisterRealNameRequest): ApiResponse<Unit>

    @GET("user/me")
    suspend fun getMyProfile(): ApiResponse<UserDto>

    @GET("user/privacy_get")
    suspend fun getPrivacySettings(): ApiResponse<PrivacySettingsDto>

    @POST("user/privacy_set")
    suspend fun setPrivacySettings(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @GET("user/my_qrcode")
    suspend fun getMyQrCode(): ApiResponse<MyQrCodeResponse>

    @POST("user/refresh_share_code")
    suspend fun refreshShareCode(): ApiResponse<RefreshShareCodeResponse>

    @POST("user/scan_qrcode")
    suspend fun scanQrCode(@Body body: Map<String, String>): ApiResponse<QrProfileDto>

    @POST("user/search")
    suspend fun searchUser(@Body body: Map<String, String>): ApiResponse<UserSearchItemDto>

    /**
     * The path user/profile is served by two methods: a GET here that takes a user_id query, and a
     * POST in updateProfile that takes a map body.
     */
    @GET("user/profile")
    suspend fun getFriendProfile(@Query("user_id") userId: Int): ApiResponse<FriendProfileDto>

    @POST("user/profile")
    suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("user/avatar")
    suspend fun setAvatar(@Body body: AvatarSetRequest): ApiResponse<AvatarSetResponse>

    @POST("user/change_password")
    suspend fun changePassword(@Body body: Map<String, String>): ApiResponse<Unit>

    @GET("security/questions")
    suspend fun getSecurityQuestions(): ApiResponse<SecurityQuestionsStatusDto>

    @POST("security/questions/setup")
    suspend fun setupSecurityQuestions(@Body request: SetupSecurityQuestionsRequest): ApiResponse<Unit>

    @POST("security/questions/delete")
    suspend fun deleteSecurityQuestions(@Body request: DeleteSecurityQuestionsRequest): ApiResponse<Unit>

    @GET("security/login_protection")
    suspend fun getLoginProtection(): ApiResponse<LoginProtectionDto>

    @POST("security/login_protection/enable")
    suspend fun enableLoginProtection(): ApiResponse<Unit>

    @POST("security/login_protection/disable")
    suspend fun disableLoginProtection(@Body request: DisableLoginProtectionRequest): ApiResponse<Unit>

    /**
     * The snapshot tag is non-null, so a deactivation request cannot be built without an explicit
     * session. The remaining fields come from the free-form map.
     */
    @POST("user/deactivate")
    suspend fun deactivateAccount(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag authSession: AuthSessionSnapshot
    ): ApiResponse<DeactivateResponse>

    @GET("security/trusted_devices")
    suspend fun getTrustedDevices(): ApiResponse<TrustedDeviceListDto>

    @POST("security/trusted_devices/add")
    suspend fun addTrustedDevice(@Body request: AddTrustedDeviceRequest): ApiResponse<Unit>

    @DELETE("security/trusted_devices/{device_key}")
    suspend fun removeTrustedDevice(@Path("device_key") deviceKey: String): ApiResponse<Unit>

    /**
     * This is the same base path without a key segment, sent as a DELETE with no body.
     */
    @DELETE("security/trusted_devices")
    suspend fun removeAllTrustedDevices(): ApiResponse<Unit>

    @POST("friendship/request")
    suspend fun sendFriendRequest(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("friendship/request/handle")
    suspend fun handleFriendRequest(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    /**
     * This follows the same pattern as getGroupInviteList: two independent before-id cursors, each
     * omitted when null, with a default limit of 50.
     */
    @GET("friendship/requests/list")
    suspend fun getFriendRequests(
        @Query("limit") limit: Int = 50,
        @Query("sent_before_id") sentBeforeId: Int? = null,
        @Query("received_before_id") receivedBeforeId: Int? = null
    ): ApiResponse<FriendRequestsResponse>

    @POST("friendship/remark_set")
    suspend fun setFriendRemark(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("friendship/delete")
    suspend fun deleteFriend(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("friendship/block")
    suspend fun blockFriend(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("friendship/unblock")
    suspend fun unblockFriend(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    @POST("report/submit")
    suspend fun submitReport(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<JsonElement>

    @GET("friendship/blocks")
    suspend fun getBlocks(): ApiResponse<List<FriendDto>>

    /**
     * This is a POST even though it returns data, so the fields being checked go in the map body
     * rather than the query string.
     */
    @POST("friendship/check")
    suspend fun checkFriendship(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<FriendshipCheckDto>

    @GET("presence/friends")
    suspend fun getFriendPresence(): ApiResponse<List<FriendPresenceDto>>

    @POST("devices/token")
    suspend fun registerDeviceToken(@Body body: DeviceTokenRegisterRequest): ApiResponse<Unit>

    /**
     * Like logout and deactivateAccount, this method requires a non-null snapshot tag alongside
     * its typed body.
     */
    @POST("devices/token/delete")
    suspend fun deleteDeviceToken(
        @Body body: DeviceTokenDeleteRequest,
        @Tag authSession: AuthSessionSnapshot
    ): ApiResponse<Unit>

    @GET("calls/active")
    suspend fun callActive(): ApiResponse<CallActiveResponse>

    @POST("calls/precheck")
    suspend fun callPrecheck(@Body body: CallPrecheckRequest): ApiResponse<CallPrecheckResponse>

    /**
     * callToken and callHeartbeat both send a CallTokenRequest, while callAction and callState
     * both return a CallStateResponse.
     */
    @POST("calls/token")
    suspend fun callToken(@Body body: CallTokenRequest): ApiResponse<CallTokenResponse>

    @POST("calls/action")
    suspend fun callAction(@Body body: CallActionRequest): ApiResponse<CallStateResponse>

    @POST("calls/heartbeat")
    suspend fun callHeartbeat(@Body body: CallTokenRequest): ApiResponse<Map<String, Boolean>>

    /**
     * callId is a required String query parameter, so a call's state can be read without any
     * request body.
     */
    @GET("calls/state")
    suspend fun callState(@Query("call_id") callId: String): ApiResponse<CallStateResponse>

    @GET("auth/phone")
    suspend fun getPhoneBindingStatus(): ApiResponse<PhoneBindingStatus>

    @POST("auth/bind_phone")
    suspend fun bindPhone(@Body body: BindPhoneRequest): ApiResponse<BindPhoneResponse>

    @POST("auth/change_phone/step1")
    suspend fun changePhoneStep1(@Body body: ChangePhoneStep1Request): ApiResponse<ChangePhoneStep1Response>

    /**
     * Step two replies with the same BindPhoneResponse type as bindPhone.
     */
    @POST("auth/change_phone/step2")
    suspend fun changePhoneStep2(@Body body: ChangePhoneStep2Request): ApiResponse<BindPhoneResponse>

    @GET("auth/real_name/status")
    suspend fun getRealNameStatus(): ApiResponse<RealNameStatusResponse>

    @POST("auth/real_name/verify")
    suspend fun verifyRealName(@Body body: RealNameVerifyRequest): ApiResponse<Unit>

    /**
     * Every filter is optional and msgTypes is a single String, so several types must be packed
     * into one value by the caller. keyword = "hi" alone produces keyword=hi&limit=20, and the
     * untyped JsonElement result is left for the caller to parse.
     */
    @GET("conversations/messages/search")
    suspend fun searchMessages(
        @Query("keyword") keyword: String? = null,
        @Query("conv_id") convId: Int? = null,
        @Query("msg_types") msgTypes: String? = null,
        @Query("before_id") beforeId: String? = null,
        @Query("limit") limit: Int = 20
    ): ApiResponse<JsonElement>

    @POST("groups/join_apply")
    suspend fun applyJoinGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Unit>

    /**
     * The only argument is the required session tag, so this POST goes out with an empty body.
     */
    @POST("user/logout")
    suspend fun logout(@Tag authSession: AuthSessionSnapshot): ApiResponse<Unit>

    @POST("client-log/confirm")
    suspend fun confirmClientLog(@Body body: ClientLogConfirmRequest): ApiResponse<ClientLogConfirmResponse>

    /**
     * The GET here and the POST in setTeenMode share the path auth/teen_mode, and both return
     * TeenModeResponse.
     */
    @GET("auth/teen_mode")
    suspend fun getTeenMode(): ApiResponse<TeenModeResponse>

    @POST("auth/teen_mode")
    suspend fun setTeenMode(@Body body: TeenModeRequest): ApiResponse<TeenModeResponse>
}
