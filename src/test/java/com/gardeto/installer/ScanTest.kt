/*
 * scan encodes text as a 200 by 200 QR code with ZXing, turns its modules into ARGB pixels and
 * hands them to decodeCode. The checks are that a charger link gives both QR and SN, a modem label
 * gives IMEI and SIM, and another host or plain text gives null.
 */
package com.gardeto.installer

import com.gardeto.installer.ui.decodeCode
import com.google.zxing.BarcodeFormat
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The scanner's decoding, on QR codes that ZXing encodes as the camera would see them. */
class ScanTest {
    private fun scan(text: String): Map<String, String>? {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Index it maps to column it % 200 and row it / 200. Set modules become opaque black, and
        // the rest become -1, which is opaque white.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        return decodeCode(RGBLuminanceSource(200, 200, pixels))
    }

    @Test fun decodesChargerLinksAndModemLabels() {
        assertEquals(mapOf("QR" to "ABC123", "SN" to "ABC123"), scan("https://charge.gardeto.example/charge/ABC123"))
        assertEquals(mapOf("IMEI" to "356938035643809", "SIM" to "8901260123456789012"),
            scan("IMEI: 356938035643809\nSIM: 8901260123456789012"))
        assertNull(scan("https://elsewhere.example/charge/ABC123"))
        assertNull(scan("hello"))
    }
}
