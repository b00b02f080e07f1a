package com.quavaren.registration

import com.google.gson.annotations.SerializedName
import okhttp3.Credentials
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The OAuth 2 token endpoint (RFC 6749 §4.1.3 and §6). Null fields and headers are left out of the request.
 */
interface OAuthService {

    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url url: String,
        @Header("Authorization") auth: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String
    ): Response<TokenResponse>

    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url url: String,
        @Header("Authorization") auth: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("code") code: String,
        @Field("code_verifier") codeVerifier: String?
    ): Response<TokenResponse>

    /**
     * A token response, or an error response (which has only [error] and [errorDescription]).
     */
    data class TokenResponse(
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("error") val error: String?,
        @SerializedName("error_description") val errorDescription: String?
    )

    companion object {
        /**
         * HTTP Basic client authentication (RFC 6749 §2.3.1).
         */
        fun buildClientAuth(clientId: String, clientSecret: String?): String =
            Credentials.basic(clientId, clientSecret ?: "")
    }
}
