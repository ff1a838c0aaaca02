package com.lanterix.todo.cloudShare.post

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.R
import com.lanterix.todo.database.Participants
import com.lanterix.todo.database.Share
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.request.CKShareOp
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.request.CloudFirebase
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

/**
 * The share screen of one list; the extra "rid" is the zone name. The owner invites, re-sends and
 * removes participants (PostAdapter rows) through Cloud.post; a list shared with me can be left
 * (bar button) through Cloud.removeOthers.
 */
class CloudPostActivity : HAppCompatActivity() {

    private var zname = ""
    private var zone: Zone? = null
    private var adapter: PostAdapter? = null
    private var removing = false

    /** Firebase: a post finished; its participant rows are saved. */
    private val reload: () -> Unit = { runOnUiThread { refresh() } }

    /** CloudKit: the share is saved (message 101/102) with its link, which is offered to send. */
    private val shared: (String) -> Unit = { url ->
        runOnUiThread {
            refresh()
            if (!removing) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                startActivity(Intent.createChooser(send, null))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_post)
        zname = intent.getStringExtra("rid") ?: ""
        val zone = load()
        if (zone == null) {
            finish()
            return
        }
        this.zone = zone
        val others = zone.others != 0

        findViewById<LinearLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        val bar = findViewById<BarView>(R.id.barview)
        bar.setTitle(zone.displayName())
        bar.settingB.visibility = View.GONE
        if (others) {
            bar.textBut.visibility = View.VISIBLE
            bar.textBut.setText(R.string.Leave)
        }
        bar.listener = object : BarView.BarViewListener {
            override fun exit() = finish()
            override fun setting() {
                if (others) leave()
            }
        }

        // Firebase keeps participants under the list's Share, named as a download names it;
        // a list made on this device has none yet.
        if (!others && zone.share == null && Cloud.type == Cloud.AccountType.Firebase) {
            val share = Share()
            share.rname = "share-" + zone.zoneName
            share.zone = zone
            share.save()
            zone.share = share
            zone.save()
        }

        val list = findViewById<RecyclerView>(R.id.post_list)
        list.layoutManager = LinearLayoutManager(this)
        val adapter = PostAdapter(participants(zone), { email, status -> post(email, status) }, others)
        list.adapter = adapter
        this.adapter = adapter

        CloudFirebase.onPosted = reload
        CKShareOp.onShared = shared
    }

    override fun onDestroy() {
        // Cloud.removeOthers may have put its own onPosted in place; that one is left.
        if (CloudFirebase.onPosted === reload) CloudFirebase.onPosted = null
        if (CKShareOp.onShared === shared) CKShareOp.onShared = null
        super.onDestroy()
    }

    private fun load(): Zone? = SQLite.select().from(Zone::class)
        .where(Zone_Table.zoneName.eq(zname))
        .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
        .firstOrNull()

    private fun participants(zone: Zone): List<Participants> = zone.share?.participants() ?: emptyList()

    private fun refresh() {
        val z = load() ?: return
        zone = z
        adapter?.let {
            it.participants = participants(z)
            it.notifyDataSetChanged()
        }
    }

    private fun post(email: String, status: PostAdapter.ModifyStatus) {
        val zone = zone ?: return
        if (Cloud.type == Cloud.AccountType.NotLanded) {
            Toast.makeText(this, R.string.NeedSignIn, Toast.LENGTH_SHORT).show()
            return
        }
        removing = status == PostAdapter.ModifyStatus.remove
        // A resend posts the address again, which sets a pending invitation back to pending.
        Cloud.post(email, zone, removing)
    }

    private fun leave() {
        val zone = zone ?: return
        AlertDialog.Builder(this)
            .setTitle(zone.displayName())
            .setMessage(R.string.LeaveList)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                zone.contents?.forEach { MyAlarm.instance.cancelAlarm(it.id) }
                Cloud.removeOthers(zone)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
