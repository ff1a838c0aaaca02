package com.lanterix.todo.main

import android.Manifest.permission
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.CancellationSignal
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanterix.todo.R
import com.lanterix.todo.cloudShare.accept.CloudAcceptActivity
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Record_Table
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.focus.FocusActivity
import com.lanterix.todo.history.HistoryActivity
import com.lanterix.todo.list.AccessaryTableView
import com.lanterix.todo.list.BorderImageView
import com.lanterix.todo.list.ListAdapter
import com.lanterix.todo.login.LPrivacyDialog
import com.lanterix.todo.login.PrivacyDialog
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.request.FirebaseLogin
import com.lanterix.todo.setting.TurotialActivity
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MyNetworkUtil
import com.lanterix.todo.util.MyRecyclerView
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.ttime
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

/**
 * Implements PurchasesUpdatedListener so the lazy billingClient can register this activity as its
 * purchase listener.
 */
class MainActivity : HAppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Chosen by query(). Used to fill the "zoneid" extra, to find the neighbouring zone in zones
     * and, in onScaleEnd, the grid tile to shrink into.
     */
    var currentZone: Zone? = null
    /**
     * Every reload replaces this adapter's records list and then notifies it; the records field
     * below is only the first list it was built with.
     */
    var todoAdapter: TodoAdapter? = null
    /**
     * Rebuilt by each query() call. A zone's index here is also its tile index in the grid and in
     * countSize().
     */
    var zones: MutableList<Zone> = mutableListOf()
    var recyclerView: MyRecyclerView? = null
    var records: MutableList<Record> = mutableListOf()
    /**
     * The zone grid made by toList(); onScaleEnd scrolls it to the current zone.
     */
    var listView: RecyclerView? = null
    /**
     * Non-null while the clear dialog is open, so repeated shakes don't stack more dialogs; every
     * button and cancel path sets it back to null.
     */
    private var alertBuilder: AlertDialog.Builder? = null

    /**
     * Returns the visible records of the zone chosen from id, then displayZone, then the first
     * zone; on an empty database it first creates a default zone. As a side effect it replaces
     * zones, sets currentZone and saves displayZone, so calling it is also how the screen switches
     * zones.
     */
    internal fun query(id: String?): MutableList<Record> {

        // Sorted by the root's order; if either zone has no root the comparator returns 0 and
        // leaves that pair in query order.
        val list = SQLite
            .select()
            .from(Zone::class)
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
            .sortedWith(kotlin.Comparator { zone, zone1 ->
                zone.root?.let { zone1.root?.let { it1 -> it.order.compareTo(it1.order) } }
                    ?: 0
            })

        // lorder holds a JSON list of zone names. For example, a saved list ["B","A"] and zones A,
        // B, C give B, A, C: saved names with no zone are dropped, and unsaved zones follow in
        // root order.
        Prefs.getInstance().lorder?.let {
            val ordered: MutableList<Zone> = mutableListOf()
            val type = object : TypeToken<List<String>>() {}.type
            val savedOrder = Gson().fromJson<List<String>>(it, type)
            savedOrder.forEach { name ->
                val found = list.find { zone -> zone.zoneName == name }

                found?.let { z ->
                    ordered.add(z)
                }
            }
            val missing = list.filter { zone -> !savedOrder.contains(zone.zoneName) }
            ordered.addAll(missing)
            this.zones = ordered
        } ?: run {
            this.zones = list.toMutableList()
        }

        val displayZone = Prefs.getInstance().displayZone

        // An id counts only if a zone of that name exists; an unknown id falls through to
        // displayZone.
        var hasRid: Boolean = false
        if (id != null && list.any { it.zoneName == id }) {
            currentZone = list.find { zone -> zone.zoneName == id }
            hasRid = true
        }
        if (!hasRid) {
            // With no list at all the first-run list is made, whatever displayZone names.
            displayZone?.takeIf { list.size != 0 }?.let {

                // A displayZone naming a zone that no longer exists falls back to the first zone.
                currentZone = list.find { it1 -> it1.zoneName == displayZone }
                if (currentZone == null && list.size != 0) {
                    currentZone = list.first()
                }
            } ?: run {
                if (list.size != 0) {
                    currentZone = list.first()
                } else {
                    val zone1 = Zone()
                    zone1.zoneName = "Todo~!~" + System.currentTimeMillis() / 1000
                    zone1.initiaZone = 1

                    // The root is saved and linked to the zone before the zone itself is saved.
                    val r = zone1.root ?: ZRoot()
                    r.rname = "Todo"
                    r.name = "Todo"
                    r.zone = zone1
                    r.save()
                    zone1.root = r
                    zone1.save()
                    zones.add(zone1)
                    currentZone = zone1
                }
            }
        }
        // Saved so the next launch, and onCreate's query(null), reopen this zone.
        Prefs.getInstance().displayZone = currentZone?.zoneName
        println("current zone: " + currentZone?.zoneName)
        return currentZone?.run {


            // Keeps records with upStatus other than 2 and showStatus 0; alert() sets showStatus
            // to 1 to hide a row. The result is ordered by Zone.RecordSort.
            val contents: MutableList<Record> =
                this.contents!!.filter { it.upStatus != 2 && it.showStatus == 0 }
                    .sortedWith(Zone.RecordSort()).toMutableList()
            runOnUiThread {
                // The pull-down hint is shown only when the current zone has no visible records.
                findViewById<TextView>(R.id.pullDown).visibility =
                    if (contents.size != 0) View.INVISIBLE else View.VISIBLE
            }
            contents.toMutableList()
        } ?: run {
            runOnUiThread {

                // With no current zone the hint stays hidden and an empty list is returned.
                findViewById<TextView>(R.id.pullDown).visibility = View.INVISIBLE
            }
            mutableListOf<Record>()
        }
    }


    /**
     * Builds the screen in a fixed order. The zone preselect must come before query(null), and the
     * adapter must exist before the recycler, the swipe helper and the gestures that use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A record id in the launch intent preselects that record's zone, because query(null)
        // below reads displayZone.
        intent.extras?.getString("id")?.let {
            SQLite.select().from(Record::class).where(Record_Table.id.eq(it))
                .queryList(FlowManager.getDatabaseForTable(Record::class.java))
                .firstOrNull()?.let {
                    Prefs.getInstance().displayZone = it.pid
                }

        }

        MyNetworkUtil.isCN()
        hasPay()

        val syncProgressBar: SyncProgressBar2 = findViewById(R.id.progressBar)
        // The progress bar is shown only when Cloud.download returns true. Its callback reloads
        // the current zone on the UI thread; if that callback arrives before the adapter is built
        // below, the ?.let skips the reload.
        if (Cloud.download {
                runOnUiThread {
                    todoAdapter?.let {
                        it.records = query(currentZone?.zoneName)
                    }

                    todoAdapter?.notifyDataSetChanged()
                    syncProgressBar.stop()
                }
            }) {
            syncProgressBar.visibility = View.VISIBLE
            syncProgressBar.start()
        }
        MyAlarm.instance.recreate()

        val bounceLayout: BounceLayout = findViewById(R.id.bounceLayout)

        // Each pull lays a snapshot of mv_root into mv_iv_2, so the old screen stays visible
        // behind the next activity's transition. onActivityResult clears it under request code 1
        // for the header and 2 for the footer.
        bounceLayout.dragListener = object : DragListener {
            override fun headerListener() {
                val rootView = findViewById<FrameLayout>(R.id.mv_root)
                val bitmap = Util.loadBitMapFromView(rootView)
                findViewById<ImageView>(R.id.mv_iv_2).setImageBitmap(bitmap)
                val newIntent = Intent(this@MainActivity, NewActivity::class.java)

                this@MainActivity.currentZone?.let {
                    newIntent.putExtra("zoneid", it.zoneName)
                }
                startActivityForResult(newIntent, 1)
                this@MainActivity.overridePendingTransition(0, 0)
            }

            override fun footerListener() {
                val rootView = findViewById<FrameLayout>(R.id.mv_root)
                val bitmap = Util.loadBitMapFromView(rootView)
                findViewById<ImageView>(R.id.mv_iv_2).setImageBitmap(bitmap)
                val newIntent = Intent(this@MainActivity, HistoryActivity::class.java)
                startActivityForResult(newIntent, 2)

                this@MainActivity.overridePendingTransition(R.anim.cview_anim, R.anim.exit_anim)

            }
        }

        // Passing null lets displayZone, possibly just set from the launch intent, pick the zone.
        records = query(null)
        // The first callback's flag picks the target: true opens the editor for the record with a
        // result expected, and false opens FocusActivity with no result. The second callback also
        // opens the editor.
        todoAdapter = TodoAdapter(this.records, { record, boolean ->

            if (boolean) {
                val newIntent = Intent(this, NewActivity::class.java)
                this.currentZone?.let {
                    newIntent.putExtra("zoneid", it.zoneName)
                    newIntent.putExtra("rid", record.id)
                }
                startActivityForResult(newIntent, 1)
                this.overridePendingTransition(0, 0)
            } else {
                val newIntent = Intent(this, FocusActivity::class.java)

                newIntent.putExtra("rid", record.id)
                this.startActivity(newIntent)
            }

            recyclerView?.clear()

        }, { record ->

            val newIntent = Intent(this, NewActivity::class.java)
            this.currentZone?.let {

                newIntent.putExtra("zoneid", it.zoneName)
                newIntent.putExtra("rid", record.id)
            }
            startActivityForResult(newIntent, 1)
            this.overridePendingTransition(0, 0)
        })

        val recyclerView = findViewById<MyRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = false
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.adapter = todoAdapter
        recyclerView.setHasFixedSize(true)
        this.recyclerView = recyclerView

        recyclerView?.let {
            // onScale returns false, so the detector keeps measuring from the gesture's start. The
            // snapshot's scale then follows the whole pinch, not the change since the last event.
            val gestureDetector = ScaleGestureDetector(
                this,
                object : ScaleGestureDetector.OnScaleGestureListener {
                    private var animaView: BorderImageView? = null
                    override fun onScale(detector: ScaleGestureDetector?): Boolean {

                        animaView?.let {
                            it.scaleX = detector!!.scaleFactor
                            it.scaleY = detector.scaleFactor

                        }
                        return false
                    }

                    // Pinch start: the screen is snapshotted and saved under the zone name, which
                    // fromList reads back. The zone grid is built underneath, and the
                    // snapshot is laid on top so it can be shrunk into its tile.
                    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                        // Reset to ADJUST_NOTHING once a tile is picked in the grid.
                        this@MainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                        this@MainActivity.currentZone?.zoneName?.also { zName ->
                            val rootView = findViewById<FrameLayout>(R.id.mv_root)
                            val bitmap: Bitmap = Util.loadBitMapFromView(rootView)
                            Util.saveImg(bitmap, Util.imgDir, zName)
                            val borderImageView: BorderImageView = BorderImageView(this@MainActivity)
                            borderImageView.setImageBitmap(bitmap)
                            animaView = borderImageView
                            this@MainActivity.toList()
                            val layoutParams: FrameLayout.LayoutParams =
                                FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                            rootView.addView(animaView!!, layoutParams)
                        }
                        return true
                    }

                    // countSize() places indexes 0 to 5 in three rows of two and gives every later
                    // index the third-row y, so for 6 and up the grid is scrolled to that item
                    // before the snapshot shrinks into it. The snapshot is removed when the
                    // animation ends.
                    override fun onScaleEnd(detector: ScaleGestureDetector?) {
                        val indexOf = this@MainActivity.zones.indexOf(currentZone!!)
                        if (indexOf >= 6) {
                            listView?.scrollToPosition(indexOf)
                        }
                        this@MainActivity.listAnimator(animaView!!, true, indexOf)
                    }

                })
            recyclerView.detector = gestureDetector
        }

        /**
         * panel gesture
         */

        recyclerView?.edgePanListener = object : MyRecyclerView.EdgePanListener {
            private var screenWidth = 0
            private var mv: View? = null
            override fun onEdgePanBegin(motionEvent: MotionEvent?, isLeft: Boolean) {
                screenWidth = Util.size(this@MainActivity).width
                val rootView = findViewById<FrameLayout>(R.id.mv_root)
                val bitmap = Util.loadBitMapFromView(rootView)
                var index = zones.indexOf(currentZone)

                // Left: the new zone loads under an mv_iv_2 snapshot of the old screen, and the
                // finger drags that snapshot off to the right.
                if (isLeft) {
                    if (--index < 0) {
                        index = zones.size - 1
                    }
                    todoAdapter?.let {
                        it.records = query(zones[index].zoneName)
                    }
                    todoAdapter?.notifyDataSetChanged()
                    val imageView = findViewById<ImageView>(R.id.mv_iv_2)
                    imageView.setImageBitmap(bitmap)
                    this.mv = imageView
                } else {
                    // Right: the old screen is frozen in mv_iv_1 behind, and the bounce layout,
                    // already showing the next zone, starts one screen width to the right and is
                    // dragged in.
                    findViewById<ImageView>(R.id.mv_iv_1).setImageBitmap(bitmap)

                    if (++index >= zones.size) {
                        index = 0
                    }

                    todoAdapter?.let {
                        it.records = query(zones[index].zoneName)
                    }
                    todoAdapter?.notifyDataSetChanged()

                    val bounceLayout = findViewById<View>(R.id.bounceLayout)
                    this.mv = bounceLayout
                    bounceLayout?.let {

                        it.x = screenWidth.toFloat()
                    }
                }
                // While dragging, the moving view gets a left border drawable and half a dp of
                // left padding; continueMove clears both.
                mv?.let {

                    it.background = ContextCompat.getDrawable(this@MainActivity, R.drawable.frame_left)
                    it.setPadding(Util.dpTopx(0.5f, this@MainActivity).toInt(), 0, 0, 0)
                }
            }

            override fun onEdgePanMove(motionEvent: MotionEvent?) {
                mv?.x = motionEvent!!.rawX
            }

            override fun onEdgePanEnd(motionEvent: MotionEvent?) {
                continueMove(motionEvent!!.rawX)
            }

            // Finishes the drag in 250 ms from the release point. The snapshot image slides out to
            // screenWidth and the bounce layout slides in to 0. At the end x is reset, the
            // snapshot is emptied, and the layout gets the theme background back.
            private fun continueMove(distance: Float) {
                val valueAnimator =
                    ValueAnimator.ofFloat(distance, if (mv is ImageView) screenWidth.toFloat() else 0f)
                valueAnimator.duration = 250
                valueAnimator.start()
                valueAnimator.addUpdateListener {
                    mv?.x = it.animatedValue as? Float ?: 0f
                }
                valueAnimator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        mv?.x = 0f
                        mv?.also {
                            it.setPadding(0, 0, 0, 0)

                            (it as? ImageView)?.also { 
                                it.setImageBitmap(null)
                                it.background = null
                            } ?: run {
                                it.setBackgroundColor(MTheme.bgColor)
                            }
                        }
                    }
                })
            }
        }


        /**
         * swipe gesture
         */
        val callback = SimpleItemTouchHelper(this.recyclerView!!, todoAdapter!!)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)
        sensor()

        // The shared-items card stays hidden unless Cloud.fetchShare reports a nonzero count. The
        // count becomes the button text, and a tap passes the ids and Cloud.type to
        // CloudAcceptActivity.
        val accept_b = findViewById<Button>(R.id.accept_b)


        accept_b.also {
            (it.parent as CardView).visibility = View.GONE;
        }
        Cloud.fetchShare { count: Int, ids: List<String> ->
            if (count != 0) {
                Handler(Looper.getMainLooper()).post {
                    accept_b.text = count.toString()
                    (accept_b.parent as CardView).visibility = View.VISIBLE;
                }

                accept_b.setOnClickListener {
                    val newIntent = Intent(this, CloudAcceptActivity::class.java)
                    newIntent.putExtra("ids", ids.toTypedArray())
                    newIntent.putExtra("type", Cloud.type)
                    startActivity(newIntent)
                }
            }
        }

        bounceLayout.setBackgroundColor(MTheme.bgColor)
        recyclerView?.setBackgroundColor(MTheme.bgColor)

        // The tips card shows until its first tap, which records tipsHasShow and opens the
        // tutorial.
        val tips = findViewById<Button>(R.id.tips)
        (tips.parent as CardView).visibility = if (Prefs.getInstance().tipsHasShow) View.GONE else View.VISIBLE

        tips.setOnClickListener {

            (tips.parent as CardView).visibility = View.GONE
            Prefs.getInstance().tipsHasShow = true

            val intent = Intent(this, TurotialActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * With fine location already granted, pAlarm() runs at once. Otherwise a background thread
     * parses every record's x_remind, and the first one with a position reminder ends the scan and
     * asks for permission. If no record has one, nothing is asked.
     */
    private fun locationPermission() {
        if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            MyAlarm.instance.pAlarm()
        } else {
            thread(start = true) {
                SQLite.select().from(Record::class)
                    .queryList(FlowManager.getDatabaseForTable(Record::class.java)).forEach { r ->
                        val fromJson = Gson().fromJson(r.x_remind, Remind::class.java)
                        fromJson.position?.let {
                            // The dialog has to be built on the UI thread, not on this scan's.
                            runOnUiThread { requestLocationPermission() }
                            return@thread
                        }
                    }
            }

        }
    }

    /**
     * Request code 1001 is the one onRequestPermissionsResult checks; background location is asked
     * for along with fine location.
     */
    private fun requestLocationPermission() {
        LPrivacyDialog.show(this) {
            //request permission
            requestPermissions(arrayOf(permission.ACCESS_FINE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION"), 1001)
        }
    }

    /**
     * Runs only above API P and when the biometric preference is on. mv_iv_2 becomes an opaque,
     * touch-catching cover in the theme colour. Only a successful authentication clears it;
     * errors, failed attempts and the no-op negative button leave it in place.
     */
    fun biometric() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Prefs.getInstance().biometric) {

            val view = findViewById<ImageView>(R.id.mv_iv_2)
            view.setBackgroundColor(MTheme.bgColor)
            // The cover takes the touches while it hides the list.
            view.isClickable = true
            val biometric = BiometricPrompt.Builder(this)
                .setTitle("指纹验证")
                .setDescription("描述")
                .setNegativeButton("取消", this.mainExecutor) { dialog, which ->

                }
                .build()
            val cancelSignal = CancellationSignal()

            cancelSignal.setOnCancelListener { println("cancel") }
            val biometricCallback = object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {

                    super.onAuthenticationError(errorCode, errString)
                    println("on authentication error")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    super.onAuthenticationSucceeded(result)
                    println("on authentication succeeded")
                    view.setBackground(null)
                    view.isClickable = false
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    println("on authentication failed")
                }
            }
            biometric.authenticate(
                cancelSignal,
                this.mainExecutor,
                biometricCallback
            )
        }
    }


    /**
     * True only when Play services report SUCCESS. onResume uses it to choose which privacy dialog
     * path runs.
     */
    private fun GooglePlayAvailable(): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * refresh() runs on every resume, so reminders roll over even when the activity is only
     * brought back. The privacy dialog comes first when it has not been shown and Play services
     * are missing; otherwise location is asked while lPrivacyHasShow is still false.
     */
    override fun onResume() {
        super.onResume()
        this.refresh()


        if (!Prefs.getInstance().privacyHasShow && !GooglePlayAvailable()) {
            PrivacyDialog.show(this) {
                locationPermission()

            }
        } else {

            if (!Prefs.getInstance().lPrivacyHasShow) {
                locationPermission()

            }
        }
    }


    /**
     * Resets repeating records last modified on an earlier day. The date is moved to next(), and
     * the record is set to shown and unfinished, with modify set to now so it won't roll again the
     * same day. Records whose reminder has no custom mode and a system mode above 3 are skipped.
     */
    private fun refresh() {
        val f = SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault())
        val currentTime = f.format(Date())
        // The range 0..7 takes the first eight characters, the yyyyMMdd part, so only the calendar
        // day is compared and the time is ignored.
        val today = currentTime.substring(0..7)
        var rolled = false
        SQLite.select()
            .from(Record::class)
            .queryList(FlowManager.getDatabaseForTable(Record::class.java))
            .forEach { record ->
                val modifyTime = f.format(record.modify)
                if (today != modifyTime.substring(0..7)) {

                    val remind = Gson().fromJson(record.x_remind, Remind::class.java)
                    remind.date?.let {
                        if (it.mode.custom == null && it.mode.system != null && (it.mode.system == null || it.mode.system!! > 3)) {
                            return@forEach
                        }
                        // Stores the gap between next() and ttime(), divided by 1000, only when
                        // the date differs from next().
                        if (it.date != it.next()) {
                            it.date = (it.next() - ttime()) / 1000

                            record.x_remind = remind.toByte()
                            record.modify = System.currentTimeMillis()
                            record.showStatus = 0
                            record.finshed = 0
                            record.save()
                            rolled = true
                        }
                    }
                }
            }
        // Shows what was rolled over; the list was read before this ran.
        if (rolled) {
            MyAlarm.instance.recreate()
            todoAdapter?.let { it.records = query(currentZone?.zoneName) }
            todoAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Opens the clear-finished dialog once; a finishing activity or an already open dialog returns
     * at once. OK sorts the finished rows of the current list using the rule below.
     */
    fun alert() {

        if (isFinishing || alertBuilder != null) {
            return
        }
        alertBuilder = AlertDialog.Builder(this)

        alertBuilder?.apply {
            setTitle(locale(R.string.clearCTask))

            setOnCancelListener {
                alertBuilder = null

            }
            setPositiveButton("OK") { dialog: DialogInterface?, which: Int ->
                alertBuilder = null
                val todoAdapter = this@MainActivity.todoAdapter!!
                // For finished records: no reminder date, or a system mode above 3, means hide and
                // delete. No system mode means hide only, and the row leaves the list below. A
                // system mode of 3 or below means leave as is, so refresh() can reset it.
                todoAdapter.records.filter { it.finshed == 1 }.filter { record ->
                    val fromJson = Gson().fromJson(record.x_remind, Remind::class.java)
                    fromJson.date?.let { date ->
                        date.mode.system?.let {
                            if (it > 3) {
                                record.showStatus = 1
                                record.save()
                                true
                            } else {
                                false
                            }
                        } ?: run {
                            record.showStatus = 1
                            record.save()
                            false
                        }
                    } ?: true
                }.onEach {
                    var record: Record? = it

                    val index = this@MainActivity.todoAdapter?.let { it1 ->
                        it1.records.indexOfFirst { record?.id == it.id }
                    }

                    println("index: $index")

                    index?.let {
                        Cloud.delete(record!!)
                        this@MainActivity.todoAdapter?.let {
                            it.records.removeAt(index)
                        }

                        this@MainActivity.todoAdapter?.notifyItemRemoved(index)

                        this@MainActivity.todoAdapter?.notifyItemRangeChanged(index, this@MainActivity.todoAdapter!!.records.size)

                    }
                }
                todoAdapter.records = todoAdapter.records.filter { it.showStatus == 0 }.toMutableList()
                todoAdapter.notifyDataSetChanged()
            }
            setNegativeButton(
                "Cancel"
            ) { dialog: DialogInterface?, which: Int -> alertBuilder = null }
            show()
        }
    }

    // Kept so onDestroy can unregister it; a recreated activity would otherwise still answer shakes.
    private var sensorListener: SensorEventListener? = null

    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(sensorListener)
    }

    /**
     * Registers an accelerometer listener and keeps it in sensorListener for onDestroy. A jump of
     * more than 15 in the x value between two readings, for example from -8 to 9, calls alert(),
     * whose guard keeps a single dialog.
     */
    private fun sensor() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorListener = object : SensorEventListener {
            private var ox: Float = 0f
            private var oy: Float = 0f
            private var oz: Float = 0f

            override fun onSensorChanged(event: SensorEvent?) {
                val values = event!!.values
                val x: Float = values[0]
                val y: Float = values[1]
                val z: Float = values[2]
                if (Math.abs(x - ox) > 15) {
                    this@MainActivity.alert()
                }
                ox = x
                oy = y
                oz = z
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

            }

        }
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)

    }


    /**
     * Code 0 is ignored. Code 1 (editor) sends the returned record to Cloud.update when "update"
     * is true and to Cloud.create otherwise, then reloads; with no data the reload still runs.
     * Code 80 hands the result to FirebaseLogin. Code 2 (history) resets Prefs.code and recreates
     * the activity on result 5, otherwise it reloads. Every other code clears the snapshot and
     * reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            return
        }
        when (requestCode) {

            1 -> {
                findViewById<ImageView>(R.id.mv_iv_2).setImageBitmap(null)
                val rid = data?.getStringExtra("id")
                val update = data?.getBooleanExtra("update", false)

                rid?.let {
                    SQLite.select().from(Record::class).where(Record_Table.id.eq(rid))
                        .queryList(FlowManager.getDatabaseForTable(Record::class.java))
                        .firstOrNull()?.let {
                            if (update == true) {
                                Cloud.update(it)
                            } else {
                                Cloud.create(it)
                            }
                        }
                }
                todoAdapter?.let {
                    it.records = query(currentZone?.zoneName)
                }
                todoAdapter?.notifyDataSetChanged()
            }
            80 -> {
                FirebaseLogin.instance.account(data)
            }
            2 -> {
                findViewById<ImageView>(R.id.mv_iv_2).setImageBitmap(null)
                println("result code: $resultCode")
                Prefs.getInstance().code = 0

                if (resultCode == 5) {
                    recreate()
                } else {
                    todoAdapter?.let {
                        it.records = query(currentZone?.zoneName)
                    }
                    todoAdapter?.notifyDataSetChanged()
                }

            }
            else -> {
                findViewById<ImageView>(R.id.mv_iv_2).setImageBitmap(null)
                todoAdapter?.let {
                    it.records = query(currentZone?.zoneName)
                }
                todoAdapter?.notifyDataSetChanged()

            }
        }
    }

    // The location permission asked in requestLocationPermission is answered here.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, the fine-location grant, decides whether pAlarm() runs.
        if (requestCode == 1001 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            println("permission request: ${grantResults.joinToString()}")

            MyAlarm.instance.pAlarm()
        }
    }

    /**
     * Lays a two-column grid of zones over mv_root, with the same 25 dp top offset countSize()
     * uses. Tapping tile index runs fromList(), and the zone is loaded only in its completion,
     * just before the grid is removed. The second callback opens AccessaryTableView over the
     * screen only when PaymentActivity.checkHasPay passes.
     */
    private fun toList() {
        val rootView = findViewById<FrameLayout>(R.id.mv_root)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = GridLayoutManager(this, 2).also {
            it.orientation = LinearLayoutManager.VERTICAL
        }

        val adapter = ListAdapter(zones, { index ->
            fromList(index) {
                println("begin time: " + System.currentTimeMillis())
                todoAdapter?.let {
                    it.records = query(zones[index].zoneName)
                }
                println("end time: " + System.currentTimeMillis())
                todoAdapter?.notifyDataSetChanged()
                println("end time 2: " + System.currentTimeMillis())
                this@MainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                rootView.removeView(recyclerView)

            }

        }) {
            //buy function
            if (PaymentActivity.checkHasPay(this)) {

                val accessaryTableView = AccessaryTableView(this, it)
                val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                rootView.addView(accessaryTableView, layoutParams)
                accessaryTableView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cview_anim))
            }

        }
        adapter.setHasStableIds(true)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.setBackgroundColor(MTheme.bgColor)
        this.listView = recyclerView
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        listView?.setPadding(0, Util.dpTopx(25f, this).toInt(), 0, 0)
        listView?.clipToPadding = false
        rootView.addView(this.listView, layoutParams)


    }

    /**
     * Starts the zone's saved snapshot at its tile and grows it to full screen. res[0] is the
     * screen, res[2] the tile size and res[3] the tile origin. For example, a 1080 by 2000 screen
     * and a 270 by 500 tile at (100, 200) give scale 0.25, dx 100 + 135 - 540 = -305 and dy 200 +
     * 250 - 1000 = -550.
     */
    internal fun fromList(index: Int, complete: (() -> Unit)? = null) {


        val res = countSize(index)
        val (width, height) = res[0]
        val (normalWidth, normalHeight) = res[2]

        val (x, y) = res[3]
        val scale = normalHeight.toFloat() / height

        val rootView = findViewById<FrameLayout>(R.id.mv_root)

        val view = BorderImageView(this)
        view.setImageBitmap(Util.img(Util.imgDir + "/" + zones[index].zoneName))
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        rootView.addView(view, layoutParams)
        view.pivotX = width / 2f
        view.pivotY = height / 2f
        view.scaleX = scale
        view.scaleY = scale

        val dx = (x + normalWidth / 2f - width / 2f)
        val dy = (y + normalHeight / 2f - height / 2f)
        view.x = dx
        view.y = dy
        listAnimator(view, false, index, complete)
    }

    /**
     * With to true it moves the view's centre onto tile index and scales it by tile height over
     * screen height; with false it returns to no offset and scale 1. The pivot is the screen
     * centre. After 250 ms, plus a 50 ms post, complete runs before the overlay is removed, so the
     * reloaded list is in place when the snapshot disappears.
     */
    private fun listAnimator(view: View, to: Boolean, index: Int, complete: (() -> Unit)? = null) {
        val res = countSize(index)

        val (screenSize, _, normalSize, itemPosition) = res

        val (itemX, itemY) = itemPosition
        val (normalWidth, normalHeight) = normalSize
        val (width,height ) = screenSize

        val pivotx = width / 2f
        val pivoty = height / 2f
        view.pivotX = pivotx
        view.pivotY = pivoty

        val animX = if (to) {
            (itemX + normalWidth / 2f - pivotx)
        } else {
            0f
        }

        val animY = if (to) {
            (itemY + normalHeight / 2f - pivoty)
        } else {
            0f
        }

        val scale = if (!to) {
            1f
        } else {
            normalHeight.toFloat() / height
        }
        val topA = ObjectAnimator.ofFloat(view, "translationX", animX)
        val topB = ObjectAnimator.ofFloat(view, "translationY", animY)
        val topC = ObjectAnimator.ofFloat(view, "scaleX", scale)
        val topD = ObjectAnimator.ofFloat(view, "scaleY", scale)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 250

        animatorSet.playTogether(topA, topB, topC, topD)
        animatorSet.start()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                Handler(Looper.getMainLooper()).postDelayed({
                    complete?.invoke()

                    findViewById<FrameLayout>(R.id.mv_root).removeView(view)
                }, 50)


            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
    }

    /**
     * Returns the screen size, Size(0, sw), the tile size and the tile's top-left. For example, at
     * 2 px per dp on a 1080 by 2050 screen: sw 2000, tile height 546, width 288, and side gap 84 -
     * 10 = 74. Even indexes then get x 178 and odd ones 614, and the rows get y 80, 746 and 1413.
     */
    private fun countSize(index: Int): Array<Size> {

        val size = Util.size(this)
        val width = size.width.toDouble()
        val height = size.height.toDouble()
        val sw = height - Util.dpTopx(25f, this)
        // Tile height is a third of sw, less 25 dp and 70 px of spacing. The width keeps
        // the screen's aspect ratio, so one uniform scale maps the full screen onto a tile.
        val sh = (sw / 3 - Util.dpTopx(25f, this) - 70)
        val normalWidth: Double = (width / height * sh)
        val normalHeight: Double = sh
        var x =
            ((width - normalWidth * 2) / 3 / 2.toFloat()).toInt() - Util.dpTopx(5f, this).toInt()

        when (index % 2) {
            0 -> {

                x =
                    ((width / 2.0f - normalWidth - x)).toInt()
            }
            else -> {
                x = (width / 2.0f + x).toInt()

            }
        }
        val offsetY = Util.dpTopx(40f, this)

        println("index/2=" + index / 2)
        val y: Int = when (index / 2) {
            0 -> {
                offsetY.toInt()
            }
            1 -> {
                (sw / 3 + offsetY).toInt()
            }
            else -> {
                (sw / 3 * 2 + offsetY).toInt()
            }
        }

        return arrayOf(
            size,
            Size(0, sw.toInt()),
            Size(normalWidth.toInt(), normalHeight.toInt()),
            Size(x, y)
        )
    }

    /**
     * Purchase updates are only logged; Prefs.hasPay is set in hasPay() alone.
     */
    override fun onPurchasesUpdated(p0: BillingResult?, p1: MutableList<Purchase>?) {
        println("result code: ${p0?.responseCode}")

    }

    /**
     * Built on first use, which is the hasPay() call in onCreate.
     */
    val billingClient by lazy {
        BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
    }

    /**
     * On an OK setup, hasPay becomes true if any in-app or subscription purchase is PURCHASED and
     * false otherwise. Other setup results and disconnects only leave the stored value as it was.
     */
    private fun hasPay() {

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                println("on billing service disconnected")
            }

            override fun onBillingSetupFinished(result: BillingResult?) {
                result?.let {
                    if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                        var b = false
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP).also {
                            it.purchasesList.forEach { purchase ->
                                println("purchase id: ${purchase.sku} ${purchase.originalJson}")
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    b = true
                                }
                            }
                        }
                        billingClient.queryPurchases(BillingClient.SkuType.SUBS).also {
                            it.purchasesList.forEach { purchase ->
                                println("purchase id: ${purchase.sku} ${purchase.originalJson}")
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    b = true
                                }
                            }
                        }
                        Prefs.getInstance().hasPay = b
                    }
                }
            }

        })
    }

}
