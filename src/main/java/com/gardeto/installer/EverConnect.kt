/*
 * Persists two lists in the app's Preferences DataStore: invite IDs as one comma-joined string,
 * and install sites as a Gson JSON array whose Instant fields go through a custom serializer. Each
 * write runs inside dataStore.edit, reading the current value, merging or removing entries and
 * writing the whole value back. Reads take the first snapshot of the data flow, and a missing key
 * reads as an empty list.
 */
package com.gardeto.installer

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.gardeto.installer.network.InstantSerializer
import com.gardeto.installer.network.data.InstallSite
import com.gardeto.installer.utils.TAG
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Instant

/**
 * Every member sits in the companion object, so callers use the class without an instance and all
 * share the same DataStore.
 */
class EverConnect {
    companion object {
        /**
         * Instant serializer for persisting to dataStore
         */
        private val gson = GsonBuilder()
            .registerTypeAdapter(
                Instant::class.java,
                InstantSerializer()
            )
            .create()

        /**
         * Evaluated when the companion object is first initialized, so
         * InstallerApplication.instance must already be set by then.
         */
        private val dataStore = InstallerApplication.instance.dataStore

        /**
         * private keys for DataStore installs and invites
         */
        private val INVITE_IDS = stringPreferencesKey("INVITE_IDS")
        private val INSTALL_SITES = stringPreferencesKey("INSTALL_SITES")


        private val installListTypeToken =
            object :
                TypeToken<List<InstallSite>>() {}.type


        /**
         * PREFERENCES FOR INVITES
         * --> SAVE / DELETE
         */

        /**
         * Invites
         * --> Saves list of invite IDs
         *
         */
        suspend fun save(invites: List<String>) {
            dataStore.edit { prefs ->
                val currentInvites = prefs[INVITE_IDS]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
                // Appending before distinct() keeps the first occurrence in stored order; for
                // example, stored "a,b" plus ["b","c"] is saved as "a,b,c".
                val updatedInstalls = (currentInvites + invites)
                    .distinct()
                prefs[INVITE_IDS] = updatedInstalls.joinToString(",")
            }
        }

        /**
         * Revive invites
         * --> Gets list of invite IDs (String)
         *
         */
        suspend fun reviveInvites(): List<String> {
            val prefs = dataStore.data.first()
            return prefs[INVITE_IDS]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        }

        /**
         * Invites
         * --> Removes the given invite IDs from the stored list
         *
         */
        suspend fun delete(inviteIds: List<String>) {
            dataStore.edit { prefs ->
                val currentInvites = prefs[INVITE_IDS]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
                // Set difference drops every occurrence of each given ID and ignores IDs that are
                // not stored. Removing all IDs writes an empty string, which reads back as an
                // empty list because blank pieces are filtered out.
                val updatedInvites = currentInvites - inviteIds.toSet()
                prefs[INVITE_IDS] = updatedInvites.joinToString(",")
            }
        }

        /**
         * PREFERENCES FOR INSTALLS
         * --> SAVE / DELETE
         */

        /**
         * Save installs
         * --> Take new install, replacing any stored one with the same install ID
         *
         */
        suspend fun save(installSite: InstallSite) {
            dataStore.edit { prefs ->
                val json = prefs[INSTALL_SITES]
                // A missing key leaves json null, for which Gson returns null, so the list starts
                // empty.
                val currentList: MutableList<InstallSite> =
                    (gson.fromJson<List<InstallSite>>(json, installListTypeToken) ?: emptyList())
                        .toMutableList()
                // Removing any entry with the same installId before appending makes this an
                // upsert: one entry per ID remains, and the saved site moves to the end of the
                // list.
                val updatedList =
                    currentList.filterNot { it.installId == installSite.installId } + installSite
                prefs[INSTALL_SITES] = gson.toJson(updatedList, installListTypeToken)
            }
        }

        /**
         * Revive installs
         * --> Takes nothing
         *
         */
        suspend fun reviveInstalls(): List<InstallSite> {
            val prefs = dataStore.data.first()
            val json = prefs[INSTALL_SITES]
            Log.d(TAG, "Retrieved: $json")
            return gson.fromJson<List<InstallSite>>(
                json,
                installListTypeToken
            ) ?: emptyList()
        }


        /**
         * Delete install from DataStore
         * --> Takes install to delete
         *
         */
        suspend fun delete(installSite: InstallSite) {
            dataStore.edit { prefs ->
                val json = prefs[INSTALL_SITES]
                val currentList: MutableList<InstallSite> =
                    (gson.fromJson<List<InstallSite>>(json, installListTypeToken) ?: emptyList())
                        .toMutableList()
                // Matching is by installId only, so the passed site's other fields need not equal
                // the stored ones.
                val updatedList = currentList.filterNot { it.installId == installSite.installId }
                prefs[INSTALL_SITES] = gson.toJson(updatedList, installListTypeToken)
            }
        }
    }
}
