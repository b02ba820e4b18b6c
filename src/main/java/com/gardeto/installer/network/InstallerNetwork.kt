/*
 * Wraps the installer backend's HTTP endpoints in suspend functions over one Ktor client that
 * sends and reads JSON. A session starts with getChallengeCode. Its challenge then goes, with an
 * integrity token, to validateIntegrityToken, which stores the returned authorization in xApiKey
 * so that later requests carry it as the x-api-key header. The invite calls read the expiry flag
 * and the site, save or submit the report and poll its status. fetchModemActivation is keyed by
 * SIM.
 */
package com.gardeto.installer.network

import com.gardeto.installer.network.data.ChallengeInitiateRequest
import com.gardeto.installer.network.data.ChallengeInitiateResponse
import com.gardeto.installer.network.data.ChallengeValidateRequest
import com.gardeto.installer.network.data.ChallengeValidateResponse
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.network.data.ModemStatus
import com.gardeto.installer.network.data.Submission
import com.gardeto.installer.network.data.SubmitResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val APP_ID = "com.gardeto.installer"

@Serializable
data class LinkExpiredResponse(val inviteExpired: Boolean)

class InstallerNetwork {
    /**
     * The API key the integrity validation yields; sent with every request once set.
     */
    var xApiKey: String? = null

    /**
     * The backend's base URL: the JVM system property "installer.baseUrl", else the vendor's address.
     */
    private val baseUrl = System.getProperty("installer.baseUrl", "https://api.appvendor.example/")

    /**
     * Because expectSuccess is true, a non-2xx status throws instead of returning, so a caller
     * never decodes an error body as the expected type; unknown JSON keys are ignored when
     * decoding.
     */
    private val client = HttpClient(OkHttp) {
        expectSuccess = true
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(Logging) { logger = HttpClientLogger() }
        HttpResponseValidator { handleResponseExceptionWithRequest(NotFoundErrorHandler()::invoke) }
        // This block runs for each request, so xApiKey is read at send time, and requests made
        // before validateIntegrityToken succeeds go out without the header. The relative paths
        // below resolve against baseUrl.
        defaultRequest {
            url(baseUrl)
            contentType(ContentType.Application.Json)
            xApiKey?.let { header("x-api-key", it) }
        }
    }

    suspend fun getChallengeCode(deviceId: String): ChallengeInitiateResponse =
        client.post("challenge/initiate") { setBody(ChallengeInitiateRequest(APP_ID, deviceId)) }.body()

    /**
     * Needs the challengeId from getChallengeCode; if the call throws, xApiKey keeps its previous
     * value.
     */
    suspend fun validateIntegrityToken(challengeId: String, deviceId: String, token: String) {
        val response: ChallengeValidateResponse =
            client.post("challenge/validate") { setBody(ChallengeValidateRequest(challengeId, deviceId, token)) }.body()
        xApiKey = response.authorization
    }

    suspend fun isLinkExpired(inviteId: String): LinkExpiredResponse = client.get("invites/$inviteId/expired").body()

    suspend fun getInstallSite(inviteId: String): InstallSite = client.get("invites/$inviteId/site").body()

    /**
     * The response body is ignored, but a failing status still throws.
     */
    suspend fun saveInstallReport(inviteId: String, site: InstallSite) {
        client.put("invites/$inviteId/report") { setBody(site) }
    }

    suspend fun submitInstallReport(inviteId: String, site: InstallSite): SubmitResponseBody =
        client.post("invites/$inviteId/submit") { setBody(site) }.body()

    suspend fun getInstallReportStatus(inviteId: String): Submission = client.get("invites/$inviteId/status").body()

    suspend fun fetchModemActivation(sim: String): ModemStatus = client.post("modems/$sim/activate").body()
}
