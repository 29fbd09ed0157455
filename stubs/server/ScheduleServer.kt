// Stand-in for the power-outage schedule server, which can't be had here. An HTTP server on this machine that
// serves GET /schedule from a data file of regions (schedule-sample.json): each group has today's and tomorrow's
// 48 half-hour statuses as digits (1 power, 2 outage; spaces are ignored), stamped with the real dates in Kyiv.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ScheduleServer(port: Int = 0, var data: String = File("stubs/server/schedule-sample.json").readText()) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/schedule") { exchange ->
            val body = response().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun response(): String {
        val today = LocalDate.now(ZoneId.of("Europe/Kyiv"))
        val dates = listOf(today.toString(), today.plusDays(1).toString())
        val regions = Json.parseToJsonElement(data).jsonObject.getValue("regions").jsonArray.map { element ->
            val region = element.jsonObject
            buildJsonObject {
                for (field in listOf("cpu", "name_ua", "name_en")) put(field, region.getValue(field))
                putJsonObject("schedule") {
                    for ((group, days) in region.getValue("groups").jsonObject) putJsonObject(group) {
                        days.jsonArray.forEachIndexed { day, slots ->
                            putJsonObject(dates[day]) {
                                slots.jsonPrimitive.content.filter { it.isDigit() }.forEachIndexed { i, status ->
                                    put("%02d:%02d".format(i / 2, i % 2 * 30), status.digitToInt())
                                }
                            }
                        }
                    }
                }
            }
        }
        return buildJsonObject {
            put("date_today", dates[0])
            put("date_tomorrow", dates[1])
            put("regions", JsonArray(regions))
        }.toString()
    }

    fun stop() = server.stop(0)
}
