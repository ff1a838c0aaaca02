package com.lanterix.todo.cloudShare.accept

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme

/**
 * Pending invitations to shared lists (MainActivity badge). Extras: "ids" (Array<String>) and
 * "type" (Cloud.AccountType). Firebase ids are "List" document ids, i.e. zone names
 * "name~!~seconds"; CloudKit ids are "recordName~!~identifier~!~shareURL~!~recordChangeTag" of
 * the share_url notice.
 */
class CloudAcceptActivity : HAppCompatActivity() {

    private val ids = mutableListOf<String>()
    private var type: Cloud.AccountType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_accept)
        intent.getStringArrayExtra("ids")?.let { ids.addAll(it) }
        type = intent.getSerializableExtra("type") as? Cloud.AccountType

        findViewById<LinearLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        val bar = findViewById<BarView>(R.id.barview)
        bar.setTitle(getString(R.string.Invitations))
        bar.settingB.visibility = View.GONE
        bar.listener = object : BarView.BarViewListener {
            override fun exit() = finish()
            override fun setting() {}
        }

        val list = findViewById<RecyclerView>(R.id.accept_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = InviteAdapter()
    }

    /** The four parts of a CloudKit notice, or null for a Firebase document id. */
    private fun notice(id: String): List<String>? {
        val parts = id.split("~!~")
        return if (type == Cloud.AccountType.CloudKit && parts.size >= 4) parts else null
    }

    private fun label(id: String): String = notice(id)?.get(2) ?: id.split("~!~")[0]

    private fun accept(id: String) {
        val parts = notice(id)
        if (parts != null) {
            // CloudKit accepts by the share's shortGUID, the last part of its URL; the notice
            // record is then deleted like a refusal.
            Cloud.accept(parts[2].substringAfterLast('/'))
            Cloud.refuse(parts[0], parts[3])
        } else {
            Cloud.accept(id)
        }
    }

    private fun refuse(id: String) {
        val parts = notice(id)
        if (parts != null) Cloud.refuse(parts[0], parts[3]) else Cloud.refuse(id, "")
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.accept_name)
        val yes: Button = view.findViewById(R.id.accept_yes)
        val no: Button = view.findViewById(R.id.accept_no)
    }

    private inner class InviteAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount(): Int = ids.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.accept_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val id = ids[position]
            holder.name.text = label(id)
            holder.name.setTextColor(MTheme.textColor)
            holder.yes.setTextColor(MTheme.textColor)
            holder.no.setTextColor(MTheme.textColor)
            holder.yes.setOnClickListener { done(id) { accept(id) } }
            holder.no.setOnClickListener { done(id) { refuse(id) } }
        }

        /** Answers one invitation and drops its row; the screen closes after the last one. */
        private fun done(id: String, answer: () -> Unit) {
            val index = ids.indexOf(id)
            if (index < 0) return
            answer()
            ids.removeAt(index)
            notifyItemRemoved(index)
            if (ids.isEmpty()) finish()
        }
    }
}
