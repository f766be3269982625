/*
 * Declares the Retrofit endpoints as suspend functions that return the raw Response, so callers
 * check the status and body themselves; channels and movies send an Authorization header, and
 * devices sends none.
 */
package com.mivero.retrox2

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface RetroxApi {

    @POST("auth.php")
    suspend fun auth(@Body body: AuthRequest): retrofit2.Response<AuthResponse>

    @GET("channels.php")
    suspend fun channels(
        @Header("Authorization") bearer: String
    ): retrofit2.Response<ChannelsResponse>

    @GET("movies.php")
    suspend fun movies(
        @Header("Authorization") bearer: String
    ): retrofit2.Response<MoviesResponse>

    @GET("devices.php")
    suspend fun devices(): retrofit2.Response<DevicesResponse>
}
