/*
 * Declares the app's HTTP calls as Retrofit suspend functions and builds the client that serves
 * them. Register, login, verify and the forgot and reset password calls send only a JSON body.
 * Password change, sync, photo and storage calls also take the token as the Authorization header,
 * passed exactly as given. Photo uploads go as multipart parts, and downloads return the raw body.
 * create adds a User-Agent header and basic logging to OkHttp, then Gson conversion against
 * SyncConfig.BASE_URL.
 */
package net.welvito.cloudhundeschisstracker.data

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {
    @POST("api/auth/register")
    suspend fun register(@Body req: RegisterRequest): MessageResponse

    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): AuthResponse

    @POST("api/auth/verify")
    suspend fun verify(@Body req: VerifyRequest): AuthResponse

    @POST("api/auth/change-password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body req: ChangePasswordRequest
    ): MessageResponse

    @POST("api/sync")
    suspend fun sync(
        @Header("Authorization") token: String,
        @Body req: SyncRequest
    ): SyncResponse

    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body req: ForgotPasswordRequest): MessageResponse

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body req: ResetPasswordRequest): MessageResponse

    @Multipart
    @POST("api/photos/entries/{id}")
    suspend fun uploadEntryPhoto(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Part photo: MultipartBody.Part
    ): MessageResponse

    /**
     * Returns the raw ResponseBody, so the caller must read and close it.
     */
    @GET("api/photos/entries/{id}")
    suspend fun getEntryPhoto(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): ResponseBody

    @Multipart
    @POST("api/photos/dogs/{id}")
    suspend fun uploadDogPhoto(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Part photo: MultipartBody.Part
    ): MessageResponse

    @GET("api/photos/dogs/{id}")
    suspend fun getDogPhoto(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): ResponseBody

    @GET("api/storage")
    suspend fun getStorageStats(
        @Header("Authorization") token: String
    ): StorageStatsResponse

    companion object {
        /**
         * Each call builds a new OkHttpClient with its own connection pool, so reusing one
         * returned instance shares that pool.
         */
        fun create(): ApiService {
            val logging = HttpLoggingInterceptor().apply {
                // BASIC logs only request and response lines, not headers or bodies, so the
                // Authorization token is not written to the log.
                level = HttpLoggingInterceptor.Level.BASIC
            }
            // header() replaces any existing User-Agent instead of adding a second one.
            val userAgent = Interceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", "Hundeschisstracker/1.8")
                        .build()
                )
            }
            // Application interceptors run in the order they are added, so logging sees the
            // request after the User-Agent header is set.
            val client = OkHttpClient.Builder()
                .addInterceptor(userAgent)
                .addInterceptor(logging)
                .build()
            // Retrofit rejects a base URL that does not end in a slash; relative paths such as
            // api/sync resolve against it.
            return Retrofit.Builder()
                .baseUrl(SyncConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
