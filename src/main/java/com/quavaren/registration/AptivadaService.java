/*
 * Retrofit interface to Aptivada's user API, together with the request and response bodies that
 * Gson maps through their SerializedName keys. Request classes set every field once in their
 * constructor. Response classes have no constructor and are filled by Gson, then read through
 * their getters. Signing in or up returns a UserResponse with a success flag, a message, the user
 * and an access token. Updating the user needs that token in a Bearer header built by
 * UpdateUserRequest.authorizationHeader.
 */
package com.quavaren.registration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * Aptivada's user API (base https://api.aptivada.com/), used by {@link AptivadaClient} with Gson.
 * Every call carries the app's API key; updating a user also carries the user's access token.
 */
public interface AptivadaService {

    /**
     * Sends the account id, e-mail and password. The result is read from UserResponse's success
     * flag rather than only from the HTTP status.
     */
    @POST("v1/users/signin")
    Call<UserResponse> signIn(@Header("x-api-key") String apiKey, @Body UserCredentials credentials);

    /**
     * The new user is nested under "user" beside the account id through NewUserRequest.
     */
    @POST("v1/users/signup")
    Call<UserResponse> signUp(@Header("x-api-key") String apiKey, @Body NewUserRequest request);

    /**
     * Only needs the e-mail and account id. The answer is a success flag and a message.
     */
    @POST("v1/users/reset-password")
    Call<ResetPasswordResponse> resetPassword(@Header("x-api-key") String apiKey, @Body ResetPasswordRequest request);

    /**
     * PUT to the current user, identified by the Authorization header. Only the custom map is sent
     * for change.
     */
    @PUT("v1/users/me")
    Call<UpdateUserResponse> updateUser(@Header("x-api-key") String apiKey, @Header("Authorization") String authorization,
                                        @Body UpdateUserRequest request);

    class UserCredentials {
        @SerializedName("account_id")
        private final String accountId;
        @SerializedName("email")
        private final String email;
        @SerializedName("password")
        private final String password;

        public UserCredentials(String accountId, String email, String password) {
            this.accountId = accountId;
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Serialized with the keys shown. emailOptIn becomes a JSON boolean, and custom becomes a
     * nested object of arbitrary values.
     */
    class NewUser {
        @SerializedName("first_name")
        private final String firstName;
        @SerializedName("last_name")
        private final String lastName;
        @SerializedName("email")
        private final String email;
        @SerializedName("password")
        private final String password;
        @SerializedName("country")
        private final String countryCode;
        @SerializedName("zip")
        private final String zipCode;
        @SerializedName("email_opt_in")
        private final boolean emailOptIn;
        @SerializedName("custom")
        private final Map<String, Object> custom;

        public NewUser(String firstName, String lastName, String email, String password, String countryCode,
                       String zipCode, boolean emailOptIn, Map<String, Object> custom) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
            this.countryCode = countryCode;
            this.zipCode = zipCode;
            this.emailOptIn = emailOptIn;
            this.custom = custom;
        }
    }

    class NewUserRequest {
        @SerializedName("account_id")
        private final String accountId;
        @SerializedName("user")
        private final NewUser user;

        public NewUserRequest(String accountId, NewUser user) {
            this.accountId = accountId;
            this.user = user;
        }
    }

    class ResetPasswordRequest {
        @SerializedName("email")
        private final String email;
        @SerializedName("account_id")
        private final String accountId;

        public ResetPasswordRequest(String email, String accountId) {
            this.email = email;
            this.accountId = accountId;
        }
    }

    /**
     * Unlike NewUser, the custom values here are all strings.
     */
    class UpdateUserRequest {
        @SerializedName("account_id")
        private final String accountId;
        @SerializedName("custom")
        private final Map<String, String> custom;

        public UpdateUserRequest(String accountId, Map<String, String> custom) {
            this.accountId = accountId;
            this.custom = custom;
        }

        /**
         * Prefixes the token, so for example "abc" gives "Bearer abc" for the Authorization header
         * of updateUser.
         */
        public static String authorizationHeader(String accessToken) {
            return "Bearer " + accessToken;
        }
    }

    /**
     * Has no setters or constructor; Gson fills the fields by reflection, and missing keys leave
     * them null.
     */
    class User {
        @SerializedName("id")
        private String id;
        @SerializedName("email")
        private String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * A missing "success" key leaves success false, so a body without it counts as a failure.
     */
    class UserResponse {
        @SerializedName("success")
        private boolean success;
        @SerializedName("message")
        private String message;
        @SerializedName("user")
        private User user;
        @SerializedName("access_token")
        private String accessToken;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public User getUser() {
            return user;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    class ResetPasswordResponse {
        @SerializedName("success")
        private boolean success;
        @SerializedName("message")
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Has the same fields as ResetPasswordResponse, but is its own type so updateUser's result can
     * be told apart.
     */
    class UpdateUserResponse extends ResetPasswordResponse {
    }

    /**
     * The payload (second segment) of the access token, a JWT.
     */
    class JwtPayload {
        /**
         * Only the user object of the payload is mapped, giving its id and e-mail.
         */
        @SerializedName("user")
        private User user;

        public User getUser() {
            return user;
        }
    }
}
