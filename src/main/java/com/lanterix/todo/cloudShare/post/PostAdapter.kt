/*
 * Shows participants as swipeable rows, each with remove and resend buttons, and, when the list is
 * the user's own, a trailing text field for adding someone. Every action leaves through the single
 * create callback as a string plus a ModifyStatus. The adapter never changes participants itself,
 * so a change shows only after the caller replaces the list and notifies the adapter.
 */
package com.lanterix.todo.cloudShare.post

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.database.Participants
import com.lanterix.todo.main.SwipeRelativeLayout
import com.lanterix.todo.util.MTheme

/**
 * participants is a var and is read on every count, type and bind call; others set to true drops
 * the input row so the list is read-only apart from the row buttons.
 */
class PostAdapter(var participants:List<Participants>,val create:(String,ModifyStatus)->Unit,val others:Boolean):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Tells the create callback what to do with the string it receives: add it, resend to it, or
     * remove it.
     */
    enum class ModifyStatus{
        create,resend,remove
    }

    class PostViewHolder(val view: View):RecyclerView.ViewHolder(view)
    class InputViewHolder(val view: View):RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        var size = participants.count()
        // an extra last row holds the input field unless the list belongs to others
        if (!others){
            size++
        }
        return size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so 0 is a participant row and anything else is the
        // input row.
        if (viewType == 0){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.post_share_item,parent,false)
            return PostViewHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.post_share_input_item,parent,false)
            return InputViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With three participants and others false there are four rows, and only position 3 gets
        // type 1; with others true position 3 never exists, so no input row appears.
        return if (position == participants.count()) {1} else {0}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the same test as getItemViewType, so the holder here is always the InputViewHolder.
        if (position == participants.count()){
            holder.itemView.findViewById<EditText>(R.id.input_text).setOnEditorActionListener(object :TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Other editor actions return false so default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE){
                        // Only the length is tested; the text goes to create exactly as typed.
                        if (v.text.toString().length > 0){
                            create(v.text.toString(),ModifyStatus.create);
                            // Clearing the field and restoring the normal hint readies it for the
                            // next entry.
                            v.text = null
                            v.hint = "Please input email or phone number"
                        }else{
                            v.hint = "Please input correct email or phone number"
                        }
                        // The keyboard is hidden and focus dropped whether or not the text was
                        // accepted.
                        val imm = holder.itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken,0)
                        v.clearFocus()
                         return true
                    }
                    return false
                }
            })
            holder.itemView.findViewById<EditText>(R.id.input_text).setTextColor(MTheme.textColor)
            holder.itemView.findViewById<EditText>(R.id.input_text).setHintTextColor(MTheme.lineColor2)
        }else{
            val user = participants[position]
            // Swipe setup runs only when the inflated row root is a SwipeRelativeLayout; other
            // rows still get their text and buttons.
            if (holder.itemView is SwipeRelativeLayout){
                val swipeRelativeLayout = holder.itemView as SwipeRelativeLayout
                swipeRelativeLayout.direction = SwipeRelativeLayout.Direction.RightLeft
                swipeRelativeLayout.getChildAt(0).setBackgroundColor(MTheme.bgColor)
                swipeRelativeLayout.getChildAt(1).setBackgroundColor(MTheme.bgColor)
            }
            holder.itemView.findViewById<TextView>(R.id.name_lab).setTextColor(MTheme.textColor)
            holder.itemView.findViewById<TextView>(R.id.email_lab).setTextColor(MTheme.textColor)
            holder.itemView.findViewById<TextView>(R.id.name_lab).text = user.names
            holder.itemView.findViewById<TextView>(R.id.email_lab).text = "${user.info}" + "(${user.status})"
            holder.itemView.findViewById<Button>(R.id.trash_button).setTextColor(MTheme.textColor)
            holder.itemView.findViewById<Button>(R.id.edit_button).setTextColor(MTheme.textColor)
            holder.itemView.findViewById<Button>(R.id.trash_button).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Both buttons pass user.info rather than the row position, so the caller
                    // identifies the participant by that string.
                    create(user.info,ModifyStatus.remove)
                }
            })
            holder.itemView.findViewById<Button>(R.id.edit_button).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    create(user.info,ModifyStatus.resend)
                }
            })
        }
    }
}
