/*
 * Shows a full-screen back-camera preview with a cancel button and scans each analysed frame for a
 * charger or modem code. Once the camera provider future completes, a preview and an
 * image-analysis use case are bound to the composition's lifecycle owner. The analyzer copies the
 * frame's luminance plane into a ZXing source and passes it to decodeCode. Every frame that yields
 * a non-null map calls onResult, so it can fire repeatedly while this view stays shown.
 */
package com.gardeto.installer.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.gardeto.installer.R
import com.gardeto.installer.gardeToButtonColors
import com.gardeto.installer.utils.QR_KEY
import com.gardeto.installer.utils.SN_KEY
import com.gardeto.installer.utils.parseEvseQRCode
import com.gardeto.installer.utils.parseModemQRCode
import com.gardeto.installer.utils.parseSnQRCode
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Scanner: shows the back camera's preview and hands the first readable code on to [onResult] as
 * a map keyed by QR_KEY and SN_KEY (charger link) or SIM_KEY and IMEI_KEY (modem label).
 */
@Composable
fun CameraView(
    future: ListenableFuture<ProcessCameraProvider>,
    onResult: (Map<String, String>?) -> Unit,
    onCancel: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { context ->
                PreviewView(context).also { previewView ->
                    val executor = ContextCompat.getMainExecutor(context)
                    // Runs on the main executor after the future completes, so future.get() below
                    // returns without blocking.
                    future.addListener({
                        val preview = Preview.Builder().build()
                        preview.surfaceProvider = previewView.surfaceProvider
                        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer, which also
                        // runs on the main thread, is still busy.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(executor) { image ->
                            // The Y plane of the camera's YUV frame is the luminance ZXing reads.
                            val plane = image.planes[0]
                            // Reading advances the buffer. rowStride serves as the source's data
                            // width because rows can be padded: with width 640 and rowStride 704,
                            // each row holds 704 bytes and the crop keeps the first 640.
                            val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                            val codes = decodeCode(
                                PlanarYUVLuminanceSource(
                                    bytes, plane.rowStride, image.height,
                                    0, 0, image.width, image.height, false
                                )
                            )
                            // Closed before onResult whatever the decode result, so the camera can
                            // deliver the next frame; an unclosed image stalls analysis.
                            image.close()
                            codes?.let(onResult)
                        }
                        future.get().bindToLifecycle(
                            lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                        )
                    }, executor)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        Button(
            onClick = onCancel,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            colors = gardeToButtonColors()
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}

/**
 * Reads a code from an image: a charger link gives its QR code and serial number, a modem label its
 * SIM and IMEI. Null when no code is found or the code is neither.
 */
fun decodeCode(image: LuminanceSource): Map<String, String>? {
    // A ReaderException, thrown when no code is found or it fails to decode, gives null.
    val text = try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(image))).text
    } catch (e: ReaderException) {
        return null
    }
    // Entries from every parser that matches are merged, with the modem pairs added last, so they
    // overwrite any equal key.
    val codes = mutableMapOf<String, String>()
    text.parseEvseQRCode()?.let { codes[QR_KEY] = it }
    text.parseSnQRCode()?.let { codes[SN_KEY] = it }
    text.parseModemQRCode()?.let { codes.putAll(it) }
    // ifEmpty turns a read code that no parser accepted into null.
    return codes.ifEmpty { null }
}
