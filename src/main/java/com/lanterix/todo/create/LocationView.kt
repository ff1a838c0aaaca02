/*
 * Lets the user pick a reminder location on a map and turns that pick into a new `Remind`. Google
 * Maps is used when the `Prefs` flag allows it and Play Services is available; otherwise, or if
 * Google setup throws, a Baidu `MapView` is used. Every pick flows through `generate`: a long
 * press, the current location, a search result or a saved slot. `generate` converts the point to
 * WGS coordinates, gets a name by reverse geocoding when none is given, and replaces `remind`. The
 * toggles set `exit` and `loop`, which are written into the current `remind` and copied into every
 * new one. Whether `googleMap` or `bdMapView` is non-null decides which map branch each handler
 * takes. The host forwards lifecycle calls for the Baidu map and receives choices through
 * `listener`.
 */
package com.lanterix.todo.create

import android.content.Context
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.lanterix.todo.R
import com.lanterix.todo.database.LocationCollect
import com.lanterix.todo.notification.GPSTransform
import com.lanterix.todo.notification.Position
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.Locale

/**
 * Implements `OnMapReadyCallback` so `formatGoogle` can pass `this` to `getMapAsync`; `onMapReady`
 * then receives the ready map.
 */
class LocationView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : RelativeLayout(context, attrs, defStyleAttr), OnMapReadyCallback {

    /**
     * Both secondary constructors chain to the primary one, with `defStyleAttr` set to 0 and
     * `attrs` set to null where they are not given.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context,attrs,0)
    constructor(context: Context) : this(context,null)

    /**
     * Which of `mv_b1` (false) and `mv_b2` (true) is selected. It is copied into the `Region` of
     * every `Remind` built by `generate`.
     */
    private var exit = false
    /**
     * Repeat flag, copied into every `Position` built by `generate`; `mv_l_b1` flips it.
     */
    private var loop = false
    /**
     * Set only in `formatBD`, so in Google mode it stays null and the `mv_l_b5` branch and
     * `stop()` calls do nothing.
     */
    private var locationClinet: LocationClient? = null
    /**
     * Null until `onMapReady` runs. Handlers check it first, so a tap before the map is ready
     * finds neither map in Google mode and does nothing.
     */
    var googleMap: GoogleMap? = null
    /**
     * Set only in `formatBD`; its non-null value selects the Baidu branch in every handler and in
     * the lifecycle methods.
     */
    var bdMapView:MapView? = null
    /**
     * Google overlays; `setMarker` removes the old marker and circle before adding new ones, so at
     * most one of each is shown.
     */
    var circle: Circle? = null
    private var marker: Marker? = null
    /**
     * Replaced as a whole by `generate` after each pick, and null until the first one; the toggles
     * and long presses read it.
     */
    var remind: Remind? = null
    /**
     * Tells `generate` which conversion to WGS to apply to the coordinates it receives.
     */
    enum class LatLngType{
        WGS,
        GCJ,
        BD
    }

    init {
        // Inflating into `this` attaches the children, so the `findViewById` calls below work and
        // `mapRoot` exists before a map is added to it.
        LayoutInflater.from(context).inflate(R.layout.map_view, this)

        // Any exception during Google setup, such as the activity cast in `formatGoogle`, falls
        // back to the Baidu map.
        try {
            if (Prefs.getInstance().canUnicomGoogle&&GooglePlayAvailable()) {
                MapsInitializer.initialize(context)
                formatGoogle()
            }else {
                formatBD()
            }
        }catch (e: Exception) {
            e.printStackTrace()
            formatBD()
        }

        // Forwards the chosen index with the current `remind`, which may still be null.
        val mapTop:ChooseView = findViewById(R.id.map_view_top)
        mapTop.listener = object : ChooseView.ChooseListener {
            override fun choose(position: Int) {
                listener?.selected(position,remind)
            }
        }

        val topT = findViewById<LinearLayout>(R.id.map_view_t)
        topT.setBackgroundColor(MTheme.bgColor)
        topT.alpha = 0.8f

        val topR = findViewById<LinearLayout>(R.id.map_view_r)
        topR.setBackgroundColor(MTheme.bgColor)
        topR.alpha = 0.8f

        // The selected button gets `textColor` and the other gets `lineColor2`; `mv_b1` starts
        // selected to match `exit = false`.
        findViewById<Button>(R.id.mv_b1).setTextColor(MTheme.textColor)
        findViewById<Button>(R.id.mv_b2).setTextColor(MTheme.lineColor2)

        // If no `remind` exists yet, only `exit` changes, and the next `generate` picks it up.
        findViewById<Button>(R.id.mv_b1).setOnClickListener (object : OnClickListener {
            override fun onClick(view: View?) {
                exit = false
                remind?.position?.region?.exit = exit
                findViewById<Button>(R.id.mv_b1).setTextColor(MTheme.textColor)
                findViewById<Button>(R.id.mv_b2).setTextColor(MTheme.lineColor2)
            }
        })

        findViewById<Button>(R.id.mv_b2).setOnClickListener (object : OnClickListener {
            override fun onClick(view: View?) {
                exit = true
                remind?.position?.region?.exit = exit
                findViewById<Button>(R.id.mv_b1).setTextColor(MTheme.lineColor2)
                findViewById<Button>(R.id.mv_b2).setTextColor(MTheme.textColor)
            }
        })

        // Flips `loop`, writes it into the current `remind` if there is one, and swaps the icon to
        // match.
        findViewById<ImageButton>(R.id.mv_l_b1).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                loop = !loop
                remind?.position?.loop = loop
                findViewById<ImageButton>(R.id.mv_l_b1).setImageResource(if (loop) R.mipmap.repeat else R.mipmap.no_repeat)
            }
        })

        // Opens a search centred on the current region. It requires a `remind` with a position, a
        // host that is an `AppCompatActivity`, and an activity layout that contains `new_view`.
        findViewById<ImageButton>(R.id.mv_l_b2).setOnClickListener(object :OnClickListener {
            override fun onClick(view: View?) {
                if (remind == null || remind?.position == null) return
                val activity = context as AppCompatActivity
                val rootView = activity.window.decorView.findViewById<RelativeLayout>(R.id.new_view)
                val latLng = LatLng(remind!!.position!!.region.latitude,remind!!.position!!.region.longitude)
                // In Google mode the result is copied into a Google `LatLng` and handled by
                // `toCenter` as GCJ; in Baidu mode it goes to `zoomToCenter` unchanged.
                val searchView = SuggestionSeachView(context,latLng,city) { searchLatLng: LatLng, searchName: String ->
                    if (googleMap != null) {
                        post {
                            val position = com.google.android.gms.maps.model.LatLng(searchLatLng.latitude,searchLatLng.longitude)
                            toCenter(position,searchName)
                        }
                    }else if (bdMapView != null) {
                        zoomToCenter(searchLatLng,searchName)
                    }
                }
                val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                rootView.addView(searchView,layoutParams)
                val avAnimation = AnimationUtils.loadAnimation(context, R.anim.cview_anim)
                searchView.startAnimation(avAnimation)
            }
        })

        // `noData == 0` means the slot holds a place. Google mode passes `latLng()` to `toCenter`;
        // Baidu mode first converts the stored `lat`/`lng` with `wgs2bd`. An empty slot calls
        // `collectTaps` instead.
        findViewById<ImageButton>(R.id.mv_l_b3).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                println("on click")
                if (LocationCollect.first.noData == 0) {

                    if (googleMap != null){
                        toCenter(LocationCollect.first.latLng(),LocationCollect.first.name)
                    }else if (bdMapView != null) {
                        val latLng = GPSTransform.wgs2bd(LocationCollect.first.lat,LocationCollect.first.lng)
                        zoomToCenter(latLng,LocationCollect.first.name)
                    }

                }else {
                    if (listener != null) {
                        listener?.collectTaps()
                    }
                }
            }
        })

        // Saves the current region's coordinates and identifier into the first slot and marks it
        // filled. Returning true consumes the press, so the click handler does not also run.
        findViewById<ImageButton>(R.id.mv_l_b3).setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                println("on long click")
                if (remind == null || remind?.position == null) return true
                LocationCollect.first.lat = remind!!.position!!.region.latitude
                LocationCollect.first.lng = remind!!.position!!.region.longitude
                LocationCollect.first.name = remind!!.position!!.region.identifier
                LocationCollect.first.noData = 0
                LocationCollect.first.save()
                return true
            }
        })

        // Same logic as `mv_l_b3`, applied to the second saved slot.
        findViewById<ImageButton>(R.id.mv_l_b4).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                if (LocationCollect.second.noData == 0) {
                    if (googleMap != null){
                        toCenter(LocationCollect.second.latLng(),LocationCollect.second.name)
                    }else if (bdMapView != null) {
                        val latLng = GPSTransform.wgs2bd(LocationCollect.second.lat,LocationCollect.second.lng)
                        zoomToCenter(latLng,LocationCollect.second.name)
                    }
                }else {
                    if (listener!=null) {
                        listener?.collectTaps()
                    }
                }
            }
        })

        // Same as the `mv_l_b3` long press, applied to the second slot.
        findViewById<ImageButton>(R.id.mv_l_b4).setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                if (remind == null || remind?.position == null) return true
                LocationCollect.second.lat = remind!!.position!!.region.latitude
                LocationCollect.second.lng = remind!!.position!!.region.longitude
                LocationCollect.second.name = remind!!.position!!.region.identifier
                LocationCollect.second.noData = 0
                LocationCollect.second.save()
                return true
            }
        })

        // Google mode reads the last known location again. Baidu mode restarts the client, which
        // `MyLocationListener` stops after its first fix.
        findViewById<ImageButton>(R.id.mv_l_b5).setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                if (googleMap != null) {
                    locationCurrent()
                }else if (bdMapView != null) {
                    locationClinet?.start()
                }
            }
        })

        // Tints all five side buttons with the theme text colour.
        val imageButtons = arrayOf<ImageButton>(
            findViewById(R.id.mv_l_b1),
            findViewById(R.id.mv_l_b2),
            findViewById(R.id.mv_l_b3),
            findViewById(R.id.mv_l_b4),
            findViewById(R.id.mv_l_b5)
        )

        for (i in 0 .. 4) {
            imageButtons[i].setColorFilter(MTheme.textColor)
        }

    }

    /**
     * Builds the Baidu map in code inside `mapRoot`, so long presses go to `point`. It starts a
     * client that asks for GPS fixes in `bd09ll` coordinates every 1000 ms, and the first fix
     * centres the map through `MyLocationListener`.
     */
    private fun formatBD() {
        val mapView = MapView(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<RelativeLayout>(R.id.mapRoot).addView(mapView,params)
        bdMapView = mapView

        mapView.showZoomControls(false)
        mapView.map.setOnMapLongClickListener(object :BaiduMap.OnMapLongClickListener{
            override fun onMapLongClick(latLng: LatLng?) {
                Log.i("p0","latitude: ${latLng?.latitude}, ${latLng?.longitude}")
                point(mapView,latLng)
            }
        })
        val baiduMap = mapView.map
        baiduMap.mapType = BaiduMap.MAP_TYPE_NORMAL
        baiduMap.isMyLocationEnabled = true
        val locationClient = LocationClient(context)
        locationClinet = locationClient
        val option = LocationClientOption()
        option.openGps = true
        option.coorType = "bd09ll"
        option.setScanSpan(1000)
        locationClient.setLocOption(option)
        val myLocationListener = MyLocationListener()
        locationClient.registerLocationListener(myLocationListener)
        locationClient.start()
    }

    /**
     * Clears every overlay before the null check, so a null point leaves the map empty. Otherwise
     * it draws a marker and a 200 m circle, matching the 200.0 radius that `generate` gives the
     * `Region`.
     */
    private fun point(mapView: MapView,latLng: LatLng?, name: String? = null) {
        mapView.map.clear()
        latLng?:return
        val bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_alert)
        val options = MarkerOptions().position(latLng).icon(bitmap)
        mapView.map.addOverlay(options)
        // The Google `LatLng` only carries the Baidu numbers; `LatLngType.BD` makes `generate`
        // convert them with `bd2wgs`.
        generate(com.google.android.gms.maps.model.LatLng(latLng.latitude,latLng.longitude),LatLngType.BD, name)
        val optionsC = CircleOptions().center(latLng).fillColor(Color.parseColor("#201c3d6f")).stroke(Stroke(0, Color.parseColor("#ffffff"))).radius(200)
        mapView.map.addOverlay(optionsC)
    }

    /**
     * The fragment is added to `mapRoot`, and `getMapAsync` later calls `onMapReady`; this needs
     * the context to be an `AppCompatActivity`.
     */
    private fun formatGoogle() {
        val mapFragment = SupportMapFragment()
        val activity = context as AppCompatActivity
        activity.supportFragmentManager.beginTransaction().add(R.id.mapRoot, mapFragment).commit()
        mapFragment.getMapAsync(this)
    }

    /**
     * Draws the pin and a 200 m circle. If `googleMap` is null, `addMarker` and `addCircle` are
     * not called, so `marker` and `circle` become null.
     */
    fun setMarker(latLng: com.google.android.gms.maps.model.LatLng) {
        marker?.remove()
        circle?.remove()
//            定位点
        val options = com.google.android.gms.maps.model.MarkerOptions().position(latLng)
        marker = googleMap?.addMarker(options)
        val optionsC = com.google.android.gms.maps.model.CircleOptions().center(latLng).radius(200.0)
            .strokeColor(0x0fffffff).fillColor(0x201c3d6f).strokeWidth(5.0f)
        circle = googleMap?.addCircle(optionsC)
    }

    /**
     * Stores the map, centres it on the last known location, then lets a long press set the pick,
     * which is named through the Android `Geocoder`.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        locationCurrent()
        map.setOnMapLongClickListener(object :GoogleMap.OnMapLongClickListener {
            override fun onMapLongClick(latLng: com.google.android.gms.maps.model.LatLng) {
                println("on map long click: ${latLng.latitude}, ${latLng.longitude}")
                marker?.remove()
                setMarker(latLng)
                generate(latLng,LatLngType.GCJ)
            }

        })
    }

    /**
     * Gets the fused client and its `lastLocation` task on a new thread. A success is converted
     * with `wgs2gcj`, then marked, passed to `generate` as GCJ, and shown at zoom 16. A failed or
     * empty result is only logged, and the map and `remind` stay as they were.
     */
    private fun locationCurrent() {
        Thread(object : Runnable {
            override fun run() {
                val fusedLocationProviderClient = LocationServices
                    .getFusedLocationProviderClient(this@LocationView.context);
                try {
                    val locationResult = fusedLocationProviderClient.lastLocation;
                    locationResult.addOnCompleteListener(object : OnCompleteListener<Location> {
                        override fun onComplete(task: Task<Location>) {

                            if (task.isSuccessful && task.result != null) {
                                val taskResult = task.result
                                val latLng = GPSTransform.wgs2gcj(taskResult.latitude, taskResult.longitude)
                                generate(com.google.android.gms.maps.model.LatLng(latLng.latitude,latLng.longitude),LatLngType.GCJ)
                                setMarker(com.google.android.gms.maps.model.LatLng(latLng.latitude,latLng.longitude))
                                Log.d("last location","${taskResult.latitude}, ${taskResult.longitude}")
                                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(com.google.android.gms.maps.model.LatLng(latLng.latitude,latLng.longitude), 16f))
                            }else {
                                Log.d("last location", "Current location is null. Using defaults.")
                            }
                        }
                    })
                } catch (e: Exception) {
                    Log.e("Exception: %s", e.message)
                }
            }
        }).start()
    }

    /**
     * Treats `center` as GCJ coordinates, updates `remind` (geocoding only when `name` is null),
     * and moves the camera to zoom 16 without animating.
     */
    internal fun toCenter(center: com.google.android.gms.maps.model.LatLng,name: String? = null) {
        marker?.remove()
        generate(center,LatLngType.GCJ, name)
        setMarker(center)
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16f))
    }

    /**
     * Baidu only: `bdMapView` must be non-null, or the `!!` throws. It draws the pick through
     * `point` and sets zoom 18.
     */
    fun zoomToCenter(center: LatLng,name: String? = null) {
        val builder = MapStatus.Builder()
        builder.target(center).zoom(18.0f)
        point(bdMapView!!,center,name)
        bdMapView!!.map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    /**
     * Each non-null fix is already in `bd09ll`, so it goes straight to `zoomToCenter`. The client
     * is then stopped, giving one fix per `start()`. A null location returns before `stop()`, so
     * scanning continues.
     */
    inner class MyLocationListener: BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            Log.i("radius","......")
            location?:return
            Log.i("radius",location.radius.toString() + " " + location.latitude.toString() + " " + location.longitude.toString() + " " + location.direction.toString() + " " + location.city)
            zoomToCenter(LatLng(location.latitude,location.longitude))
            locationClinet?.stop()
        }
    }

    /**
     * True only when Play Services reports `SUCCESS`.
     */
    private fun GooglePlayAvailable():Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * Builds the update as a closure, so the same code runs for a given name or a geocoded one.
     * For example, a Baidu long press passes BD coordinates; `bd2wgs` converts them, and once a
     * name arrives the new `Region` holds the WGS values, the current `exit` flag and radius
     * 200.0. `remind` changes only when the closure runs, so a failed lookup keeps the previous
     * value. With neither map present and no name, nothing changes.
     */
    private fun generate(latLng: com.google.android.gms.maps.model.LatLng, type: LatLngType, name: String? = null) {
        val updatePosition = { name: String ->

            val position = when (type) {
                LatLngType.WGS -> LatLng(latLng.latitude,latLng.longitude)
                LatLngType.GCJ -> GPSTransform.gcj2wgs(latLng.latitude,latLng.longitude)
                LatLngType.BD  -> GPSTransform.bd2wgs(latLng.latitude, latLng.longitude)
            }
            println("position: ${position.latitude}, ${position.longitude}" + " name")
            val region = Position.Region(exit, position.latitude,position.longitude,name,200.0)
            val newPosition = Position(region,loop)
            remind = Remind(newPosition)
        }

        if (name != null) {
            updatePosition(name)
        }else if (googleMap!=null) {
            // Google mode reverse geocodes the coordinates as received, before they are converted
            // to WGS.
            locationAddress(latLng,updatePosition)
        }else if (bdMapView!=null){
            locationAddress(LatLng(latLng.latitude,latLng.longitude),updatePosition)
        }
    }

    /**
     * Uses the Android `Geocoder`. The callback gets the first address line of the result.
     */
    private fun locationAddress(latLng: com.google.android.gms.maps.model.LatLng,callback: (String)->Unit) {
        // The blocking lookup runs on its own thread, and the callback on the UI thread.
        Thread(object : Runnable {
            override fun run() {
                val geocoder = Geocoder(context, Locale.getDefault());
                var addr: List<Address> = emptyList<Address>()
                try {

                    // Lookup limited to one result, so the callback runs at most once.
                    // Failures are printed and swallowed.
                    addr = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    println("")
                    addr.forEach {
                        println("address: $it")
                        val displayName = it.getAddressLine(0)
                        post { callback(displayName) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    /**
     * Set from the first POI in a Baidu reverse geocode and passed to the search view; it stays
     * null in Google mode.
     */
    var city:String? = null
    /**
     * Reverse geocodes with Baidu's `GeoCoder`. On `NO_ERROR` it prefers the first POI's name,
     * also recording its `city`, and otherwise uses the formatted address. On an error it only
     * prints, so the callback never runs.
     */
    private fun locationAddress(point: LatLng,callback: (String)->Unit) {

        val mSearch = GeoCoder.newInstance()
        mSearch.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {

            }

            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {

                if (result?.error == SearchResult.ERRORNO.NO_ERROR) {
                    // no error
                    val poi = result.poiList?.firstOrNull()
                    if (poi != null) {
                        city = poi.city
                        callback(poi.name)
                    }else {
                        callback(result.address)
                    }
                }else {
                    println("p0 error: ${result?.error}")
                }
            }

        })

        mSearch.reverseGeoCode(ReverseGeoCodeOption().location(point))


    }

    /**
     * These five methods forward the host's lifecycle events to the Baidu `MapView` only. In
     * Google mode they do nothing, because the fragment follows the activity's lifecycle.
     */
    fun onCreate(context: Context, bundle: Bundle?) {
        bdMapView?.onCreate(context,bundle)
    }

    fun onResume() {
        bdMapView?.onResume()
    }

    fun onSaveInstanceState(bundle: Bundle?) {
        bdMapView?.onSaveInstanceState(bundle)
    }

    fun onDestory() {
        bdMapView?.onDestroy()
    }

    fun onPause() {
        bdMapView?.onPause()
    }

    /**
     * Receives `ChooseView` choices with the current `remind`, plus taps on empty saved slots;
     * `collectTaps` defaults to doing nothing.
     */
    var listener:LocationListener? = null

    interface LocationListener {
        fun selected(position: Int, remind: Remind?)
        fun collectTaps() {}
    }

}
