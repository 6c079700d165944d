/*
 * Declares Retrofit suspend endpoints for local login, OIDC token handling, and reading or
 * updating the current profile. Login, callback and exchange all return AuthResponse, while both
 * profile calls return ProfileMeResponse.
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.AuthResponse
import com.obnetor.xfanmanga.data.network.dto.LoginRequest
import com.obnetor.xfanmanga.data.network.dto.OidcExchangeRequest
import com.obnetor.xfanmanga.data.network.dto.ProfileMeResponse
import com.obnetor.xfanmanga.data.network.dto.UpdateProfileRequest

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface AuthService {
    @POST("auth/local")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * Both tokens default to null, and Retrofit omits null query parameters, so either token can
     * be sent alone.
     */
    @GET("auth/xf-oidc/callback")
    suspend fun oidcCallback(
        @Query("id_token") idToken: String? = null,
        @Query("access_token") accessToken: String? = null
    ): AuthResponse

    @POST("auth/oidc/exchange")
    suspend fun exchangeOidc(@Body body: OidcExchangeRequest): AuthResponse

    @GET("profile/me")
    suspend fun getMe(): ProfileMeResponse

    @PUT("profile/me")
    suspend fun updateMe(@Body body: UpdateProfileRequest): ProfileMeResponse
}
