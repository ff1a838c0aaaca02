/*
 * Success callback for writing a zone's document: it sets the zone's upStatus to -1, saves the
 * zone locally, then logs the success.
 */
package com.lanterix.todo.request

import android.util.Log
import com.lanterix.todo.database.Zone
import com.google.android.gms.tasks.OnSuccessListener

class CreateSuccessListener(private val zone: Zone):
    OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        // -1 is none of the 0, 1 or 2 cases DealMoreTask dispatches on, so DealMoreTask does not
        // send this zone again.
        zone.upStatus=-1
        zone.save()
        Log.d("success", "DocumentSnapshot successfully written!")
    }
}
