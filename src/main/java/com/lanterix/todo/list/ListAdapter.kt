package com.lanterix.todo.list

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.R
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

/**
 * The list grid of MainActivity.toList: one tile per zone (its saved snapshot and its name), then
 * a last tile that makes a new list. Tapping a snapshot selects that zone (onSelect gets its
 * index), a long press opens the list panel (onPanel gets the zone name). The name under a tile is
 * an EditText: Done renames the list, or on the last tile creates one; the corner button deletes.
 *
 * Tiles are sized and placed so that their snapshots sit exactly where MainActivity.countSize puts
 * the zoom animation: the grid has 2 columns and a 25 dp top padding, each row is a third of
 * (screen height - 25 dp) high.
 */
class ListAdapter(
    private val zones: MutableList<Zone>,
    private val onSelect: (Int) -> Unit,
    private val onPanel: (String) -> Unit
) : RecyclerView.Adapter<ListAdapter.TileHolder>() {

    class TileHolder(view: View) : RecyclerView.ViewHolder(view) {
        val frame: FrameLayout = view.findViewById(R.id.tile_frame)
        val image: BorderImageView = view.findViewById(R.id.tile_image)
        val add: TextView = view.findViewById(R.id.tile_add)
        val delete: ImageButton = view.findViewById(R.id.tile_delete)
        val name: EditText = view.findViewById(R.id.tile_name)
    }

    /** Sizes in px, from the same formulas as MainActivity.countSize. */
    private class Geometry(context: Context) {
        val row: Int
        val width: Int
        val height: Int
        val top: Int
        val left: Int
        val right: Int

        init {
            val size = Util.size(context)
            val w = size.width.toDouble()
            val h = size.height.toDouble()
            val sw = h - Util.dpTopx(25f, context)
            val sh = sw / 3 - Util.dpTopx(25f, context) - 70
            val tileWidth = w / h * sh
            val gap = ((w - tileWidth * 2) / 3 / 2.toFloat()).toInt() - Util.dpTopx(5f, context).toInt()
            row = (sw / 3).toInt()
            width = tileWidth.toInt()
            height = sh.toInt()
            // countSize places row 0 at 40 dp; the grid's top padding already gives 25 dp.
            top = (Util.dpTopx(40f, context) - Util.dpTopx(25f, context)).toInt()
            left = (w / 2.0f - tileWidth - gap).toInt()
            // The right column starts at half the width.
            right = (w / 2.0f + gap).toInt() - size.width / 2
        }
    }

    private var geometry: Geometry? = null

    override fun getItemCount(): Int = zones.size + 1

    override fun getItemId(position: Int): Long =
        if (position < zones.size) zones[position].zoneName.hashCode().toLong() else Long.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
        val g = geometry ?: Geometry(parent.context).also { geometry = it }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        view.layoutParams.height = g.row
        return TileHolder(view)
    }

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        val g = geometry ?: Geometry(holder.itemView.context).also { geometry = it }
        val margin = if (position % 2 == 0) g.left else g.right
        (holder.frame.layoutParams as LinearLayout.LayoutParams).let {
            it.width = g.width
            it.height = g.height
            it.topMargin = g.top
            it.leftMargin = margin
            holder.frame.layoutParams = it
        }
        (holder.name.layoutParams as LinearLayout.LayoutParams).let {
            it.width = g.width
            it.leftMargin = margin
            holder.name.layoutParams = it
        }
        holder.image.setBackgroundColor(MTheme.bgColor)
        holder.name.setTextColor(MTheme.textColor)
        holder.name.setHintTextColor(MTheme.lineColor2)
        holder.add.setTextColor(MTheme.textColor)
        holder.delete.setColorFilter(MTheme.textColor)

        if (position < zones.size) bindZone(holder, zones[position]) else bindNew(holder)
    }

    private fun bindZone(holder: TileHolder, zone: Zone) {
        holder.image.setImageBitmap(Util.img(Util.imgDir + "/" + zone.zoneName))
        holder.add.visibility = View.GONE
        // The last list cannot be deleted: MainActivity always needs a current one.
        holder.delete.visibility = if (zones.size > 1) View.VISIBLE else View.GONE
        holder.name.hint = null
        holder.name.setText(zone.displayName())

        holder.image.setOnClickListener {
            val index = zones.indexOf(zone)
            if (index >= 0) onSelect(index)
        }
        holder.image.biListener = object : BorderImageView.BorderImgListener {
            override fun longPress() {
                onPanel(zone.zoneName)
            }
        }
        holder.delete.setOnClickListener { confirmRemove(holder.itemView.context, zone) }
        holder.name.setOnEditorActionListener { v, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            val text = v.text.toString().trim()
            if (text.isNotEmpty() && text != zone.displayName()) rename(zone, text)
            else v.text = zone.displayName()
            closeKeyboard(v)
            true
        }
    }

    private fun bindNew(holder: TileHolder) {
        holder.image.setImageBitmap(null)
        holder.image.biListener = null
        holder.add.visibility = View.VISIBLE
        holder.delete.visibility = View.GONE
        holder.name.setText("")
        holder.name.setHint(R.string.NewList)

        holder.image.setOnClickListener {
            holder.name.requestFocus()
            val imm = holder.name.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(holder.name, 0)
        }
        holder.name.setOnEditorActionListener { v, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            val text = v.text.toString().trim()
            v.text = ""
            closeKeyboard(v)
            if (text.isNotEmpty()) create(text)
            true
        }
    }

    private fun closeKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
        v.clearFocus()
    }

    /**
     * Made like MainActivity's first "Todo" list: zone "name~!~seconds" with its ZRoot. The root
     * key is the zone name, so two lists of the same name keep separate roots.
     */
    private fun create(name: String) {
        val zone = Zone()
        zone.zoneName = name + "~!~" + System.currentTimeMillis() / 1000
        val r = ZRoot()
        r.rname = zone.zoneName
        r.name = name
        r.zone = zone
        r.save()
        zone.root = r
        zone.save()
        zones.add(zone)
        notifyDataSetChanged()
        Cloud.create(zone)
    }

    private fun rename(zone: Zone, name: String) {
        val r = zone.root ?: ZRoot().also {
            it.rname = zone.zoneName
            it.zone = zone
        }
        r.name = name
        r.save()
        zone.root = r
        zone.save()
        Cloud.rename(zone)
    }

    private fun confirmRemove(context: Context, zone: Zone) {
        AlertDialog.Builder(context)
            .setTitle(zone.displayName())
            .setMessage(R.string.DeleteList)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val index = zones.indexOf(zone)
                if (index >= 0 && zones.size > 1) {
                    zones.removeAt(index)
                    notifyDataSetChanged()
                    zone.contents?.forEach { MyAlarm.instance.cancelAlarm(it.id) }
                    // A list shared with me is left, not deleted for its owner.
                    if (zone.others != 0) Cloud.removeOthers(zone) else Cloud.remove(zone)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
