/*
 * Holds the state behind the installer screens: the known install sites, the site being worked on,
 * submission and integrity progress as LCE values, and a cloud sync status. Network calls run in
 * coroutines on the IO dispatcher and publish through postValue. Observers therefore see results
 * later on the main thread, and a value read right after posting may still be the old one. Sites
 * arrive either from an invite link or from invites and sites cached by EverConnect. Edits save
 * the selected site locally. finalizeCommission submits the site, marks it SUBMITTED, and starts a
 * ten-second status poll that runs until stopPolling.
 */
package com.gardeto.installer

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardeto.installer.network.InstallerNetwork
import com.gardeto.installer.network.data.Building
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.network.data.InstallStatus
import com.gardeto.installer.network.data.LCE
import com.gardeto.installer.network.data.Submission
import com.gardeto.installer.utils.TAG
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import java.util.Timer
import java.util.TimerTask

/**
 * Host prefixes, each ending in a slash and carrying no scheme. getInstallSite strips them from a
 * pasted link, and NavActivity turns them into deep-link patterns.
 */
val VALID_DOMAINS: List<String> = listOf(
    "www.test.appvendor.example/",
    "test.appvendor.example/",
    "www.appvendor.example/",
    "appvendor.example/",
    "www.appvendor-net.example/",
    "appvendor-net.example/",
)

class InstallerViewModel(private val network: InstallerNetwork) : ViewModel() {
    val installSites = MutableLiveData<List<InstallSite>>(listOf())
    val selectedSite = MutableLiveData<InstallSite?>(null)

    // Starts as an empty LCE. validateAppIntegrity moves it to loading, then to content true when
    // the server accepts the token, or to content false with an error message id.
    val integrityLce = MutableLiveData(LCE<Boolean>())
    // Filled by NavActivity from the update check: content is the update URL when an update is
    // required, and null otherwise.
    val updateLce = MutableLiveData(LCE<String>())

    val cloudStatus = MutableLiveData(CloudStatus.SyncedCloud)

    // Written by finalizeCommission, selectSite and the polling task. Each writer copies the
    // current value so the fields it does not set survive; a null value stays null.
    var submitStatusLCE = MutableLiveData(LCE<Submission>(false))
    // Set only after submitInstallReport succeeds. The public getSubmissionStatus does nothing
    // while it is null.
    private var submitId: String? = null

    // Stops the same TimerTask from being scheduled twice, which Timer rejects with
    // IllegalStateException. stopPolling sets it back to true.
    private var shouldScheduleTimer = true

    // Replaced in stopPolling because a cancelled TimerTask cannot be scheduled again.
    private var refreshTimerTask = RefreshTimerTask(this)
    private val refreshTimer = Timer()
    // Runs on the Timer's own thread, which is why it only posts values and launches its network
    // call in viewModelScope. A tick polls only while the selected site is SUBMITTED; otherwise it
    // has no effect, but the timer keeps running.
    private class RefreshTimerTask(val vm: InstallerViewModel) : TimerTask() {
        override fun run() {
            val site = vm.selectedSite.value
            if (site?.status == InstallStatus.SUBMITTED) {
                vm.viewModelScope.launch(Dispatchers.IO) {
                    // A failed poll is shown like any failed status fetch instead of ending the app.
                    val result = try {
                        vm.network.getInstallReportStatus(site.inviteId)
                    } catch (t: Throwable) {
                        vm.submitStatusLCE.postValue(vm.submitStatusLCE.value?.copy(loading = false, error = R.string.unable_to_fetch_submission_status))
                        return@launch
                    }
                    vm.submitStatusLCE.postValue(vm.submitStatusLCE.value?.copy(loading = false, content = result))
                }
            }
        }
    }

    fun clearSubmitStatusError() {
        submitStatusLCE.postValue(submitStatusLCE.value?.copy(error = null))
    }

    fun getInstallSite(inviteUrl: String) {
        var inviteId = inviteUrl.trimStart().trimEnd()
            .removePrefix("https://")
            .removePrefix("http://")
        for (domain in VALID_DOMAINS) {
            val possibleId = inviteId.removePrefix(domain)
            // A domain counts only if it actually shortened the id. Each later domain is tried on
            // the already shortened text.
            if (possibleId.length < inviteId.length) inviteId = possibleId
        }
        inviteId = inviteId.removePrefix("invite/")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Check if link is expired
                if (isLinkExpired(inviteId)) {
                    Log.d(TAG, "Link expired")
                    return@launch
                }

                // Get the install site
                val newSite = getInstallSiteInfo(inviteId) ?: return@launch
                EverConnect.save(newSite)
                // The current list may lag behind a postValue that is still pending. distinct
                // drops any entry equal to one already present.
                val sites = (installSites.value ?: listOf()).plus(newSite).distinct()
                // The full id list is saved, so after a restart fetchCachedInvitesAndInstallSites
                // can fetch the invite again.
                EverConnect.save(sites.map { it.inviteId })
                installSites.postValue(sites.toList())

                // By this point the site is already saved and listed, so an expired site still
                // appears; this check only logs.
                if (newSite.expiredAt != null && newSite.expiredAt!! <= Clock.System.now()) {
                    Log.d(TAG, "Install site expired")
                    return@launch
                }
            } catch (e: Throwable) {
                Log.e(InstallerViewModel::class.simpleName, e.toString())
                Log.d(TAG, "Invalid link")
            }
        }
    }

    // Shows the cached sites at once, then fetches sites only for cached invite ids that have no
    // cached site. For example, invites a, b and c with cached sites for a and b fetch only c.
    // Each fetched site is added, saved, and made selectedSite through getInstallSiteInfo, so the
    // last one fetched ends up selected. A fetch that fails is skipped.
    fun fetchCachedInvitesAndInstallSites() {
        viewModelScope.launch(Dispatchers.IO) {
            val cachedInvites = EverConnect.reviveInvites()
            val cachedInstalls = EverConnect.reviveInstalls()

            // postValue sets the value later, so the list is kept here rather than read back.
            var sites = cachedInstalls
            installSites.postValue(sites)

            val knownIds = cachedInstalls.map { it.inviteId }.toSet()
            val remainingIds = cachedInvites.minus(knownIds).filter { !it.isNullOrBlank() }

            for (id in remainingIds) {
                val someCachedSite = getInstallSiteInfo(id)
                if(someCachedSite != null) {
                    sites = sites.plus(someCachedSite).distinct()
                    installSites.postValue(sites)
                    EverConnect.save(someCachedSite)
                }
            }
        }
    }

    private suspend fun isLinkExpired(inviteId: String) = network.isLinkExpired(inviteId).inviteExpired

    // Catches every failure, so callers only see null, meaning the site could not be fetched.
    private suspend fun getInstallSiteInfo(inviteId: String): InstallSite? {
        return try {
            val newInstallSite = network.getInstallSite(inviteId)
            selectedSite.postValue(newInstallSite)
            newInstallSite
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "")
            null
        }
    }

    // With no selected site it posts SyncedCloud without uploading. If the upload throws, nothing
    // is posted after UploadingCloud.
    fun saveSelectedInstallToCloud() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val site = selectedSite.value
                if (site != null) {
                    cloudStatus.postValue(CloudStatus.UploadingCloud)
                    network.saveInstallReport(site.inviteId, site)
                }
                cloudStatus.postValue(CloudStatus.SyncedCloud)
            } catch (t: Throwable) {
                Log.e(TAG, t.message ?: "")
            }
        }
    }

    // Suspends in the caller's context. If the submit call fails, loading is turned off with a
    // validation error message and the site stays unchanged.
    suspend fun finalizeCommission() {
        val site = selectedSite.value ?: return
        val result = try {
            submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = true))
            network.submitInstallReport(site.inviteId, site)
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "")
            submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = false, error = R.string.circuit_validation_failed))
            return
        }
        submitId = result.submissionId
        // postValue sets the value later, so the SUBMITTED copy itself is what gets saved.
        selectedSite.value?.copy(status = InstallStatus.SUBMITTED)?.let {
            selectedSite.postValue(it)
            EverConnect.save(it)
        }
        // Fetches the status once now and, if that succeeds, starts the ten-second polling.
        getSubmissionStatus(site.inviteId)
    }

    // Refetches the status only after finalizeCommission has made a submission in this ViewModel.
    fun getSubmissionStatus() {
        val id = submitId
        if(id != null) {
            viewModelScope.launch(Dispatchers.IO) {
                // The status is asked by invite id, not by the submission id.
                selectedSite.value?.let { getSubmissionStatus(it.inviteId) }
            }
        }
    }

    // On success it posts the result and starts polling. On failure it posts an error, and polling
    // does not start.
    private suspend fun getSubmissionStatus(inviteId: String) {
        val result = try {
            submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = true))
            network.getInstallReportStatus(inviteId)
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "")
            submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = false, error = R.string.unable_to_fetch_submission_status))
            return
        }
        submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = false, content = result))
        startPolling()
    }

    // Each call returns a fresh LiveData that starts in loading. If the circuit's modem has no
    // SIM, it finishes at once with no content. With a SIM, the response's IMSI, IP address and
    // status are written into circuit.modem in place, so the caller's Circuit changes too.
    fun fetchModemActivation(circuit: Circuit) : LiveData<LCE<String>> {
        val result = MutableLiveData(LCE<String>(true))
        val sim = circuit.modem?.sim
        if (sim != null) {
            viewModelScope.launch(Dispatchers.IO) {
                val response = network.fetchModemActivation(sim)
                // copy keeps the modem's other fields as they were.
                circuit.modem = circuit.modem?.copy(imsi = response.imsi, ipAddress = response.ipAddress, status = response.status)
                result.postValue(LCE(false, response.ipAddress))
            }
        } else result.postValue(LCE(false))

        return result
    }

    // Runs only while network has no API key; with a key it just logs. It asks the server for a
    // challenge tied to deviceId, then requests a Play Integrity token with that challenge as
    // nonce. Finally it sends the token to the server to be validated.
    fun validateAppIntegrity(deviceId: String, applicationContext: Context) {
        if (network.xApiKey == null) {
            Log.d("INTEGRITY_API", "key is null")
            // Runs in its own scope rather than viewModelScope, so clearing this ViewModel does
            // not cancel the request.
            CoroutineScope(Dispatchers.IO + Job()).launch {
                try {
                    integrityLce.postValue(LCE(loading = true))
                    val creds = network.getChallengeCode(deviceId)
                    Log.d("INTEGRITY_API", "Challenge: $creds")

                    val integrityManager = IntegrityManagerFactory.create(applicationContext)
                    integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                            .setNonce(creds.challenge)
                            .build()
                    ).addOnCompleteListener {
                        // The listener runs whether or not the token request succeeded. Reading
                        // it.result on a failed task throws, and the catch below turns that into
                        // the error state.
                        Log.d("INTEGRITY_API", "Success: $it")
                        try {
                            validateIntegrityToken(deviceId, creds.id, it.result)
                        } catch (t: Throwable) {
                            integrityLce.postValue(LCE(loading = false, content = false, error = R.string.we_are_having_trouble_connecting))
                            Log.d("INTEGRITY_API", "Failed: $t")
                        }
                    }
                } catch (t: Throwable) {
                    integrityLce.postValue(LCE(loading = false, content = false, error = R.string.we_are_having_trouble_connecting))
                    Log.d("INTEGRITY_API", "Failed: $t")
                }
            }
        } else Log.d("INTEGRITY_API", "key is not null")
    }

    // Success sets content to true. Any failure, including a rejected token, sets content to false
    // with the same error message as the earlier steps.
    private fun validateIntegrityToken(deviceId: String, challengeId: String, result: IntegrityTokenResponse) {
        viewModelScope.launch(Dispatchers.IO + Job()) {
            try {
                network.validateIntegrityToken(challengeId, deviceId, result.token())
                integrityLce.postValue(LCE(loading = false, content = true, error = null))
                Log.d("INTEGRITY_API", "Success")
            } catch (t: Throwable) {
                integrityLce.postValue(LCE(loading = false, content = false, error = R.string.we_are_having_trouble_connecting))
                Log.d("INTEGRITY_API", "Failure: $t")
            }
        }
    }

    // Posts the site first. For a SUBMITTED site it then fetches the status once and starts
    // polling on success. Other sites get no status fetch, and submitStatusLCE keeps its earlier
    // value.
    fun selectSite(selectedSite: InstallSite) {
        this.selectedSite.postValue(selectedSite)

        if (selectedSite.status == InstallStatus.SUBMITTED) {
            viewModelScope.launch(Dispatchers.IO + Job()) {
                val result = try {
                    network.getInstallReportStatus(selectedSite.inviteId)
                } catch (t: Throwable) {
                    Log.e(TAG, t.message ?: "")
                    submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = false, error = R.string.unable_to_fetch_submission_status))
                    return@launch
                }
                submitStatusLCE.postValue(submitStatusLCE.value?.copy(loading = false, content = result))
                startPolling()
            }
        }
    }

    private fun startPolling() {
        if (shouldScheduleTimer) {
            // The first tick comes after 10,000 ms, and every later tick comes 10,000 ms after
            // that.
            refreshTimer.schedule(refreshTimerTask, 10_000, 10_000)
            shouldScheduleTimer = false
        }
    }

    // Cancelling the task stops future ticks, though the Timer thread itself keeps running. The
    // new task and the reset flag let startPolling schedule again.
    fun stopPolling() {
        refreshTimerTask.cancel()
        refreshTimerTask = RefreshTimerTask(this)
        shouldScheduleTimer = true
    }

    fun getCircuit(circuitId: String): Circuit? {
        return selectedSite.value?.building?.findCircuitBy(circuitId)
    }

    // Returns true when there is no selected site, building or circuit list. Otherwise it gathers
    // the ids of all children of circuits with no garage and checks id against them. Example:
    // circuit A has no garage and children x and y, while circuit B has a garage and child z. The
    // result is true for x or y, and false for z or null.
    fun doesEvseNeedGarage(id: String?): Boolean {
        val site = selectedSite.value
        val circuitNeedsGarage = site?.building?.circuits
            ?.filter {
                it.garage == null
            }?.mapNotNull { it.allChildren() }
            ?.flatten()?.mapNotNull { it.id } ?: return true

        return circuitNeedsGarage.contains(id)
    }

    // Compares element with the copy EverConnect has stored for the selected site and returns
    // early if they are equal, so an unchanged Circuit or Building causes no write. If they
    // differ, or nothing is stored, the cloud status becomes UpdateCloud and the whole selected
    // site, not element, is saved. Elements of any other type do nothing.
    fun saveToModel(element: Any) {
        viewModelScope.launch(Dispatchers.IO) {
            val inflatedInstalls = EverConnect.reviveInstalls()
            val currentSelection = inflatedInstalls.find { it.inviteId == selectedSite.value?.inviteId }
            if (element is Circuit) {
                val cachedCircuit = currentSelection?.building?.findCircuitBy(element.id)
                // Don't save the circuit if it hasn't changed
                if (cachedCircuit != null && cachedCircuit == element) {
                    return@launch
                }

                cloudStatus.postValue(CloudStatus.UpdateCloud)
                selectedSite.value?.let { EverConnect.save(it) }
            }

            if (element is Building) {
                // Don't save the building if it hasn't changed
                if (currentSelection?.building != null && currentSelection.building == element) {
                    return@launch
                }

                cloudStatus.postValue(CloudStatus.UpdateCloud)
                selectedSite.value?.let { EverConnect.save(it) }
            }
        }
    }
}
