/*
 * When a rename write fails, logs the exception and saves the zone locally with upStatus 1.
 */
package com.lanterix.todo.request

import android.util.Log

import com.lanterix.todo.database.Zone
import com.google.android.gms.tasks.OnFailureListener

class RenameFailure(private val zone: Zone) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.w("failure", "Error writing document", exception)
        // A failed remote delete in RemoveZoneListener uses 2 instead.
        zone.upStatus = 1
        zone.save()
    }

}
