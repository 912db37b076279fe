/*
 * Lets its screens run code once writing to external storage is allowed. checkAndAskPermition runs
 * the delegate at once when the permission is already held. Otherwise it queues the delegate, and
 * only the first delegate in the queue sends the system request. onRequestPermissionsResult
 * empties the queue and, on a grant, calls every queued delegate in the order they asked.
 */
package com.dormelio.sym

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import java.util.ArrayList

open class BaseActitivy : AppCompatActivity() {

    interface CheckPermissionDelegat {
        fun onAllow()
    }

    // Every caller that asked while the request was open is told when the user allows.
    private val arrPermissionDelegates = ArrayList<CheckPermissionDelegat>()

    fun checkAndAskPermition(delegate: CheckPermissionDelegat) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            delegate.onAllow()
        } else {
            arrPermissionDelegates.add(delegate)
            // One request at a time: Android answers a second one at once, with no result.
            if (arrPermissionDelegates.size == 1) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            val delegates = ArrayList(arrPermissionDelegates)
            // Emptied whatever the answer, so after a denial the next call finds the list empty
            // and sends a fresh request.
            arrPermissionDelegates.clear()
            // An empty result, as when the request is interrupted, counts as a denial: the
            // delegates are dropped uncalled.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                delegates.forEach { it.onAllow() }
            }
        }
    }

    companion object {
        const val PERMISSION_REQUEST_CODE = 101
    }
}
