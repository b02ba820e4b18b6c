package com.gardeto.installer.utils

import java.net.URL

const val REQUEST_IMAGE_CAPTURE = 12345

const val SIM_KEY = "SIM"

const val IMEI_KEY = "IMEI"

const val SN_KEY = "SN"

const val QR_KEY = "QR"

const val CHARGE_PATH = "/charge"

// returns logcat tag for the class
// usage: create val Any.TAG at the top of a file for top-level play
//        then call: Log.i(TAG, ...)
val Any.TAG: String
    get() {
        return this.javaClass.simpleName
    }

// returns charger sn from the last path segment of a charger QR URL
fun String.parseSnQRCode(): String? {
    return runCatching {
        // A malformed URL throws here, and the result ends as null.
        val url = URL(this)
        if (url.host.contains("gardeto"))
            // runCatching is inline, so this return exits the function directly. A trailing slash
            // makes the last segment empty.
            return url.path.split("/").last()
        null
    }.getOrNull()
}

// returns charger sn from the last path segment of a charger QR URL
fun String.parseEvseQRCode(): String? {
    return runCatching {
        val url = URL(this)
        if (url.host.contains("gardeto"))
            return url.path.split("/").last()
        null
    }.getOrNull()
}

// returns charger SIM and IMEI from a modem QR
fun String.parseModemQRCode(): Map<String, String>? {
    return runCatching {
        // Spaces are removed first, so "IMEI: 123" becomes "IMEI:123" and the prefix strip below
        // matches.
        val splitList = this.replace(" ", "").split("\n")
        val imei = splitList.firstOrNull {
            it.contains(IMEI_KEY)
        }?.removePrefix("$IMEI_KEY:") ?: return@runCatching null
        val sim = splitList.firstOrNull {
            it.contains(SIM_KEY)
        }?.removePrefix("$SIM_KEY:") ?: return@runCatching null

        mapOf(IMEI_KEY to imei, SIM_KEY to sim)
    }.getOrNull()
}
