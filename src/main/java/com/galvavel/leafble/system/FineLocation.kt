/*
 * Makes sure fine location permission is granted. On API 23 and later, if the permission is
 * missing, it shows the runtime request, and the result arrives at the activity's
 * onRequestPermissionsResult with code 69. If the permission is already held, or the API is older,
 * it sets hasPermission and posts CoarseLocationGrantedEvent on the default EventBus.
 */
package com.galvavel.leafble.system

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import com.galvavel.leafble.CoarseLocationGrantedEvent

import org.greenrobot.eventbus.EventBus

object FineLocation {
    val PERMISSION_REQUEST_FINE_LOCATION = 69
    /**
     * Set to true only on the paths where the permission is already granted. It stays false while
     * a request is pending.
     */
    var hasPermission = false
    fun ask(fromActivity: Activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (fromActivity.baseContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                fromActivity.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION)
            }
            else{
                hasPermission = true
                EventBus.getDefault().post(CoarseLocationGrantedEvent())
            }
        }
        else{
            hasPermission = true
            EventBus.getDefault().post(CoarseLocationGrantedEvent())
        }
    }
}
