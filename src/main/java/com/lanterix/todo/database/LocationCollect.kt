/*
 * Stores two map locations as fixed rows with ids collect_1 and collect_2. Each companion property
 * loads its row on first access, creating and saving a default row if none exists, and then
 * returns that same object for the rest of the process.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.notification.GPSTransform
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel
import com.google.android.gms.maps.model.LatLng

@Table(database = AppDatabase::class)
class LocationCollect : BaseModel() {

    companion object {
        /**
         * The query runs once; later table changes made through other objects are not reloaded
         * into this cached instance.
         */
        val first by lazy {
            var collect  =  SQLite.select().from(LocationCollect::class).where(
                LocationCollect_Table.id.eq("collect_1") )
                .queryList(
                    FlowManager.getDatabaseForTable(LocationCollect::class.java)
                )
                .firstOrNull()
            if (collect == null) {
                collect = LocationCollect()
                collect.id = "collect_1"
                collect.save()
            }
            collect
        }

        val second by lazy {
            var collect =  SQLite.select().from(LocationCollect::class).where(
                LocationCollect_Table.id.eq("collect_2") )
                .queryList(
                    FlowManager.getDatabaseForTable(LocationCollect::class.java)
                )
                .firstOrNull()
            if (collect == null) {
                collect = LocationCollect()
                collect.id = "collect_2"
                collect.save()
            }
            collect
        }
    }

    @PrimaryKey var id: String = ""
    @Column var name : String = ""
    @Column var lat: Double = 0.0
    @Column var lng: Double = 0.0

    /**
     * Starts at 1 while lat and lng still hold their 0.0 defaults.
     */
    @Column var noData: Int = 1

    fun latLng(): LatLng {
        // Stored lat and lng pass through GPSTransform.wgs2gcj before the map point is built, so
        // callers get converted values, not the raw columns.
        val gcj = GPSTransform.wgs2gcj(lat,lng)
        return LatLng(gcj.latitude, gcj.longitude)
    }
}
