/*
 * A stand-in for the Fentalin collection server, which can't be had here. It serves only what the
 * client library calls and prints each event that it receives as one line of JSON.
 */
package com.fentalin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.net.InetAddress
import java.net.InetSocketAddress

/** Listens on loopback, on the port given as the first argument (8080 by default). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/v1/events/ui/batch") { exchange ->
        answer(exchange) { body -> (body as? JsonArray)?.map(JsonElement::toString) }
    }
    server.createContext("/v1/events/raw") { exchange -> answer(exchange) { body -> listOf(body.toString()) } }
    server.start()
    System.err.println("Collection server stand-in listening on http://localhost:$port")
}

/**
 * 401 without an X-API-Key header, 400 when the body is not the JSON that [lines] takes; else
 * prints the lines and answers 200.
 */
private fun answer(exchange: HttpExchange, lines: (JsonElement) -> List<String>?) {
    val status = if (exchange.requestHeaders.getFirst("X-API-Key") == null) {
        401
    } else {
        val body = exchange.requestBody.readBytes().decodeToString()
        val printed = runCatching { Json.parseToJsonElement(body) }.getOrNull()?.takeIf(::isJson)?.let(lines)
        printed?.forEach(::println)
        if (printed == null) 400 else 200
    }
    exchange.sendResponseHeaders(status, -1)
    exchange.close()
}

/** The parser also takes bare words such as `nope` as values; JSON allows only strings, numbers, booleans and null. */
private fun isJson(element: JsonElement): Boolean = when (element) {
    is JsonObject -> element.values.all(::isJson)
    is JsonArray -> element.all(::isJson)
    is JsonPrimitive -> element.isString || element is JsonNull || element.booleanOrNull != null ||
        element.content.toDoubleOrNull() != null
}
