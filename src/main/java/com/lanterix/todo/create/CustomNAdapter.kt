/*
 * A multi-select list of strings. Tapping a row toggles its 1-based position in selected, passes
 * the list to callback and redraws all rows, so selected rows show in the text color and others in
 * the dimmer line color.
 */
package com.lanterix.todo.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

/**
 * callback receives the adapter's own selected list, not a copy, in the order rows were tapped.
 */
class CustomNAdapter(private val datas:List<String>,val callback:(List<Int>)->Unit):RecyclerView.Adapter<CustomNAdapter.CustomViewHolder>(){

    // 1-based positions of the selected rows
    private var selected:MutableList<Int> = mutableListOf()

    class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view);

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cd_item,parent,false)
        return CustomViewHolder(view);
    }

    override fun getItemCount(): Int {
        return datas.count()
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val params = holder.itemView.layoutParams
        // Each bind forces the row height to 40 dp, whatever height the layout gives.
        params.height = Util.dpTopx(40f,holder.view.context).toInt()
        holder.itemView.setBackgroundColor(MTheme.bgColor)
        holder.itemView.findViewById<TextView>(R.id.text_lab).setTextColor(if (selected.contains(position+1)) {MTheme.textColor} else {MTheme.lineColor2})
        holder.itemView.findViewById<TextView>(R.id.text_lab).text = datas[position]

        holder.itemView.setOnClickListener {
            // Tapping rows 0 and 2 gives [1, 3]; tapping row 0 again removes the value 1, leaving
            // [3].
            if (selected.contains(position+1)){
                selected.remove(position+1)
            }else{
                selected.add(position+1)
            }
            callback(selected)
            // Rebinding every row is what refreshes the text colors after a toggle.
            notifyDataSetChanged()
        }
    }

}
