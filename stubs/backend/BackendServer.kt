// A stand-in for the vendor's backend, for runs and tests on 127.0.0.1 only.
// It answers the routes the installer app's client (InstallerNetwork) calls, keeps every
// change in memory, and starts from a JSON data file: {"config": {...}, "sites": [InstallSite...]}.
// Plain JVM code: the JDK's com.sun.net.httpserver plus kotlinx-serialization-json.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

private val json = Json { ignoreUnknownKeys = true }

/** The steps a garage or node goes through after a submit, in order; progress is 25 per step. */
private val STEPS = listOf("CREATING", "ATTACHING_TO_GARAGE", "SETTING_PRIMARY", "ACTIVATING", "DONE")

/** Circuit types that become nodes of a submitted garage. */
private val NODE_TYPES = setOf("Evse", "EverNode", "EverMeter")

/** A reply: HTTP status and JSON body. */
private class Reply(val status: Int, val body: JsonElement)

private fun errorReply(status: Int, message: String) =
    Reply(status, buildJsonObject { put("error", message); put("httpStatusCode", status) })

private fun ok(body: JsonElement) = Reply(200, body)

/** One garage of a running submission; its nodes move along with it. */
private class SubmittedGarage(val garageId: Int?, val name: String, val nodes: List<JsonObject>) {
    var step = 0

    fun toJson(): JsonObject = buildJsonObject {
        garageId?.let { put("garageId", it) }
        put("name", name)
        put("progress", step * 25)
        put("status", STEPS[step])
        put("nodes", JsonArray(nodes.map { node ->
            JsonObject(node + mapOf("status" to JsonPrimitive(STEPS[step]), "progress" to JsonPrimitive(step * 25)))
        }))
    }
}

/** Everything the backend knows; one instance per server, loaded fresh from the data file. */
private class BackendState(dataFile: File) {
    private val random = SecureRandom()
    private var config: JsonObject
    private val sites = LinkedHashMap<String, JsonObject>()          // inviteId -> InstallSite JSON
    private val submissions = HashMap<String, List<SubmittedGarage>>() // inviteId -> garages
    private val modems = HashMap<String, JsonObject>()                // sim -> ModemStatus JSON
    private var modemCount = 0

    init {
        val data = json.parseToJsonElement(dataFile.readText()).jsonObject
        config = data["config"]?.jsonObject ?: JsonObject(emptyMap())
        data["sites"]?.jsonArray?.forEach { site ->
            sites[site.jsonObject.string("inviteId") ?: error("site without inviteId")] = site.jsonObject
        }
    }

    @Synchronized
    fun handle(method: String, path: String, body: String): Reply {
        val parts = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/challenge/initiate" -> initiateChallenge()
            method == "POST" && path == "/challenge/validate" -> errorReply(403, "integrity verdict refused")
            method == "GET" && path == "/config" -> ok(config)
            method == "PUT" && path == "/config" -> {
                config = json.parseToJsonElement(body).jsonObject
                ok(config)
            }
            parts.size == 3 && parts[0] == "invites" -> invite(method, parts[1], parts[2], body)
            method == "POST" && parts.size == 3 && parts[0] == "modems" && parts[2] == "activate" ->
                ok(activateModem(parts[1]))
            else -> errorReply(404, "not found")
        }
    }

    private fun initiateChallenge(): Reply {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        return ok(buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("challenge", Base64.getEncoder().encodeToString(bytes))
        })
    }

    private fun invite(method: String, inviteId: String, action: String, body: String): Reply {
        val site = sites[inviteId] ?: return errorReply(404, "invite not found")
        return when {
            method == "GET" && action == "expired" -> ok(buildJsonObject { put("inviteExpired", isExpired(site)) })
            method == "GET" && action == "site" -> ok(site)
            method == "PUT" && action == "report" -> {
                sites[inviteId] = json.parseToJsonElement(body).jsonObject
                ok(JsonObject(emptyMap()))
            }
            method == "POST" && action == "submit" -> submit(inviteId, json.parseToJsonElement(body).jsonObject)
            method == "GET" && action == "status" -> status(inviteId)
            else -> errorReply(404, "not found")
        }
    }

    /** As the app's InstallSite.isExpired: no expiredAt (or an unreadable one) counts as expired. */
    private fun isExpired(site: JsonObject): Boolean {
        val expiredAt = site.string("expiredAt") ?: return true
        return runCatching { Instant.parse(expiredAt).isBefore(Instant.now()) }.getOrDefault(true)
    }

    private fun submit(inviteId: String, posted: JsonObject): Reply {
        val submissionId = UUID.randomUUID().toString()
        sites[inviteId] = JsonObject(posted + mapOf(
            "status" to JsonPrimitive("SUBMITTED"),
            "submissionId" to JsonPrimitive(submissionId),
        ))
        val building = posted["building"] as? JsonObject
        val circuits = building.list("circuits")
        submissions[inviteId] = building.list("garages").map { garage ->
            val garageId = garage["garageId"]?.jsonPrimitive?.intOrNull
            val nodes = circuits.flatMap { withGarage(it, garageId) }
                .flatMap { subtree(it) }
                .filter { it.string("type") in NODE_TYPES }
                .distinct()
            SubmittedGarage(garageId, garage.string("name") ?: "", nodes)
        }
        return ok(buildJsonObject { put("submissionId", submissionId) })
    }

    /** Each call moves every garage (and so its nodes) one step on, up to DONE. */
    private fun status(inviteId: String): Reply {
        val garages = submissions[inviteId] ?: return errorReply(404, "no submission for this invite")
        garages.forEach { it.step = minOf(it.step + 1, STEPS.lastIndex) }
        val progress = if (garages.isEmpty()) 100 else garages.sumOf { it.step * 25 } / garages.size
        return ok(buildJsonObject {
            put("progress", progress)
            put("garages", JsonArray(garages.map { it.toJson() }))
        })
    }

    /** The same SIM always gets the same answer; a new one gets the next IMSI and IP address. */
    private fun activateModem(sim: String): JsonObject = modems.getOrPut(sim) {
        val n = modemCount++
        buildJsonObject {
            put("imsi", "001010" + (n + 1).toString().padStart(9, '0'))
            put("ipAddress", "10.64.${n / 254}.${n % 254 + 1}")
            put("status", "ACTIVATED")
        }
    }
}

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonObject?.list(key: String): List<JsonObject> =
    (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Circuits in [circuit]'s tree (itself included) whose garage.garageId is [garageId]. */
private fun withGarage(circuit: JsonObject, garageId: Int?): List<JsonObject> {
    val own = (circuit["garage"] as? JsonObject)?.get("garageId")?.jsonPrimitive?.intOrNull
    val here = if (own != null && own == garageId) listOf(circuit) else emptyList()
    return here + circuit.list("children").flatMap { withGarage(it, garageId) }
}

/** [circuit] followed by all its descendants. */
private fun subtree(circuit: JsonObject): List<JsonObject> =
    listOf(circuit) + circuit.list("children").flatMap { subtree(it) }

/** Starts the backend on 127.0.0.1:[port] (0 = any free port) with fresh state read from [dataFile]. */
fun startBackend(port: Int, dataFile: File): HttpServer {
    val state = BackendState(dataFile)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange -> serve(exchange, state) }
    server.executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "backend").apply { isDaemon = true } }
    server.start()
    return server
}

private fun serve(exchange: HttpExchange, state: BackendState) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    val reply = try {
        state.handle(method, path, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
        errorReply(400, "bad request: ${e.message}")
    }
    val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
    println("$method $path -> ${reply.status}")
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: BackendServer <port> <data-file>" }
    val server = startBackend(args[0].toInt(), File(args[1]))
    println("backend serving http://127.0.0.1:${server.address.port}/")
}
