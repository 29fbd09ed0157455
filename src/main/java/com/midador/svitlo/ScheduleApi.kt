package com.midador.svitlo

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET

@Serializable
data class Region(
    val cpu: String,
    val name_ua: String,
    val name_en: String,
    // group -> date -> half-hour slot "HH:mm" -> status (1 power, 2 outage)
    val schedule: Map<String, Map<String, Map<String, Int>>>? = null
)

@Serializable
data class ScheduleResponse(
    val regions: List<Region>,
    val date_today: String,
    val date_tomorrow: String
)

interface ScheduleApi {
    @GET("schedule")
    suspend fun getSchedule(): ScheduleResponse
}

object RetrofitInstance {
    // The schedule server is set by the system property svitlo.api.url; without it, port 8080 on this machine.
    val api: ScheduleApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("svitlo.api.url") ?: "http://localhost:8080/")
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ScheduleApi::class.java)
    }
}
