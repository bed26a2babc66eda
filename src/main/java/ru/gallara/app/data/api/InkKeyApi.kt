/*
 * Declares the Retrofit calls to the ink-key server: login, two registration routes, profile,
 * password change, public config and app-update info. Paths have no leading slash, so they resolve
 * under the base URL's path.
 */
package ru.gallara.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface InkKeyApi {
    @POST("api/ink-key/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * The caller supplies the whole Authorization header value, and the updated profile comes
     * back.
     */
    @POST("api/ink-key/password")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body body: PasswordChangeRequest,
    ): MeResponse

    @GET("api/public/ink-key-config")
    suspend fun publicConfig(): InkKeyPublicConfig

    @GET("api/public/ink-key-app-update")
    suspend fun appUpdate(): AppUpdateInfo

    @POST("api/ink-key/personnel/search")
    suspend fun searchPersonnel(@Body body: PersonnelSearchRequest): PersonnelSearchResponse

    /**
     * Takes the same body as registerFromPersonnel, so a preview can be fetched before the real
     * registration.
     */
    @POST("api/ink-key/register/personnel/email-preview")
    suspend fun registrationEmailPreview(@Body body: RegisterFromPersonnelRequest): RegistrationEmailPreviewResponse

    @POST("api/ink-key/register/from-personnel")
    suspend fun registerFromPersonnel(@Body body: RegisterFromPersonnelRequest): AuthResponse

    @POST("api/ink-key/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @GET("api/ink-key/me")
    suspend fun me(@Header("Authorization") authorization: String): MeResponse
}
