/*
 * Stand-in for Google Play services' code scanner (com.google.mlkit.vision.codescanner), a camera device that
 * cannot run here. Only the members the app calls. A caller queues codes with [GmsBarcodeScanning.queue]; each
 * startScan() hands out the next one, and fails like a cancelled scan when none is queued.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context

class Barcode(val rawValue: String?)

class ScanTask(private val code: String?) {
    fun addOnSuccessListener(f: (Barcode) -> Unit): ScanTask { if (code != null) f(Barcode(code)); return this }
    fun addOnFailureListener(f: (Exception) -> Unit): ScanTask { if (code == null) f(Exception("Tarama iptal edildi")); return this }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): ScanTask = ScanTask(GmsBarcodeScanning.queue.removeFirstOrNull())
}

object GmsBarcodeScanning {
    /** Codes the next scans return, in order. */
    val queue = ArrayDeque<String>()
    fun getClient(c: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}
