/*
 * Works on plain latitude and longitude doubles, returns Baidu LatLng values and keeps no state
 * beyond its constants. wgs2gcj adds an offset from two polynomial and sine series scaled by
 * ellipsoid radii. gcj2bd rotates and scales the point in polar form, then shifts it. The reverse
 * directions only approximate the inverse, and the two-step conversions chain through GCJ-02.
 */
package com.lanterix.todo.notification

import com.baidu.mapapi.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Conversions between WGS-84, GCJ-02 and BD-09 coordinates
object GPSTransform {
    private const val ECCENTRICITY_SQUARED = 0.006693421622965943
    private const val SEMI_MAJOR_AXIS = 6378245.0
    private var x_pi = 52.35987755982988

    private fun transformLat(x: Double, y: Double): Double {
        var lat = -100.0 + 2.0 * x + 3.0 * y +
                0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        lat += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        lat += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        lat += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return lat
    }

    private fun transformLon(x: Double, y: Double): Double {
        var lon = 300.0 + x + 2.0 * y + 0.1 * x * x +
                0.1 * x * y + 0.1 * sqrt(abs(x))
        lon += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        lon += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        lon += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return lon
    }

    fun wgs2gcj(lat: Double, lon: Double) = run {
        val d1 = lon - 105.0
        val d2 = lat - 35.0
        val dLat = transformLat(d1, d2)
        val dLon = transformLon(d1, d2)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic
        val sqrtMagic = sqrt(magic)
        // b / 180 and a / 180 are the lengths of one degree of latitude and of longitude at this
        // latitude on the ellipsoid, so dividing the series values by them gives degree offsets.
        val a = SEMI_MAJOR_AXIS / sqrtMagic * cos(radLat) * PI
        val b = SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED) / (magic * sqrtMagic) * PI
        LatLng(lat + dLat * 180.0 / b, lon + dLon * 180.0 / a)
    }

    fun gcj2bd(lat: Double, lon: Double) = run {
        // Treats (lon, lat) as a plane point; radius and angle each get a small term before the
        // fixed shifts are added.
        val z = sqrt(lon * lon + lat * lat) + sin(x_pi * lat) * .2e-4
        val theta = atan2(lat, lon) + cos(lon * x_pi) * .3e-5
        LatLng(z * sin(theta) + .6e-2, cos(theta) * z + .65e-2)
    }

    fun wgs2bd(lat: Double, lon: Double) = wgs2gcj(lat, lon).let { gcj2bd(it.latitude, it.longitude) }
    fun bd2gcj(lat: Double, lon: Double) = run {
        val x = lon - .65e-2
        val y = lat - .6e-2
        // Removes the shifts first, then subtracts the same terms evaluated on the BD values, so
        // the result only approximates gcj2bd's input.
        val z = sqrt(x * x + y * y) - .2e-4 * sin(y * x_pi)
        val theta = atan2(y, x) - .3e-5 * cos(x * x_pi)
        LatLng(z * sin(theta), z * cos(theta))
    }
    fun gcj2wgs(lat: Double, lon: Double) = run {
        // Applies the forward offset at the GCJ point and takes it off twice. If wgs2gcj moves the
        // point by +0.002°, the result is 0.002° below the input, close to the WGS value where the
        // offset changes slowly.
        val g = wgs2gcj(lat, lon)
        LatLng(lat * 2 - g.latitude, lon * 2 - g.longitude)
    }
    fun bd2wgs(lat: Double, lon: Double) = bd2gcj(lat, lon).let { gcj2wgs(it.latitude, it.longitude) }
}
