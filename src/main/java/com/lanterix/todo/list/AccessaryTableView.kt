/*
 * Builds a slide-in panel of actions for one zone, picked by its name: open the cloud post screen,
 * copy the zone's open records to the clipboard as a checklist, or print them through
 * PrintActivity. Only the constructor taking a zone name inflates the layout, wires the buttons
 * and sets tView, so startAnimation and close() need a panel built that way. Opening and closing
 * both pass through startAnimation, which tells them apart by comparing against closeAnimation. It
 * fades a dim overlay in after an opening run and detaches the panel once the closing run ends.
 */
package com.lanterix.todo.list

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.lanterix.todo.R
import com.lanterix.todo.cloudShare.post.CloudPostActivity
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.setting.SettingItem
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.removeFromParent
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson

class AccessaryTableView : RelativeLayout {
    /**
     * Holds the animation most recently loaded by close(); startAnimation compares by reference,
     * so any other animation passed in is treated as the opening one.
     */
    private var closeAnimation: Animation? = null

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    )

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context:Context, zname: String) : this(context, null) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.accessary_list_view,this)

        findViewById<View>(R.id.lineView).setBackgroundColor(MTheme.lineColor)
        findViewById<LinearLayout>(R.id.bView).setBackgroundColor(MTheme.bgColor)

        // Opens the cloud post screen and passes the zone name under the "rid" key.
        findViewById<SettingItem>(R.id.v1).setOnClickListener {
            val intent = Intent(context, CloudPostActivity::class.java)
            intent.putExtra("rid", zname)
            context.startActivity(intent)
        }

        // Copies the open records as a markdown-style checklist
        findViewById<SettingItem>(R.id.v2).setOnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Loads every Zone with this name and keeps the first; first() throws
            // NoSuchElementException when no zone matches.
            val zone = SQLite.select()
                .from(Zone::class)
                .where(Zone_Table.zoneName.eq(zname))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                .first()
            // Only unfinished records whose upStatus is not 2 are copied. If contents is null,
            // checklist stays null.
            val checklist = zone.contents?.filter { c -> c.upStatus != 2 && c.finshed == 0 }
                ?.sortedWith(Zone.RecordSort())
                ?.map { r ->
                    val remind = Gson().fromJson<Remind>(r.x_remind, Remind::class.java)

                    // Records whose reminder has a date or a place get a ticked box and the
                    // reminder text, others an empty box; e.g. content "Milk" with no reminder
                    // becomes "- [ ] Milk", and items are joined with a blank line between them.
                    if (remind.date != null) {
                        "- [x] ${r.content} @${remind.display()}"
                    } else if (remind.position != null) {
                        "- [x] ${r.content} @${remind.display()}"
                    } else
                        "- [ ] ${r.content}"
                }
                ?.joinToString("\n\n")
            clipboard.setPrimaryClip(ClipData.newPlainText("content", checklist))
            Toast.makeText(
                context,
                locale(R.string.CopiedToClipboar),
                Toast.LENGTH_SHORT
            ).show()
        }

        // PrintActivity reads this same "zname" key, so the two must stay in step.
        findViewById<SettingItem>(R.id.v3).setOnClickListener {
            val intent = Intent(context, PrintActivity::class.java)
            intent.putExtra("zname", zname)
            context.startActivity(intent)
        }


        // The overlay starts fully transparent and is faded in only after the opening animation
        // ends; tapping it closes the panel.
        tView = findViewById(R.id.tView)
        tView.setBackgroundColor(Color.parseColor("#1A000000"))
        tView.alpha = 0f
        tView.setOnClickListener {
            close()
        }
    }


    /**
     * Set only by the zone-name constructor, and read by the animation listener, so a panel built
     * another way throws when animated.
     */
    private lateinit var tView: View

    override fun startAnimation(animation: Animation?) {
        // Fades the dim overlay in after opening; detaches the view after closing
        animation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                println("on animation start")
                // Hides the overlay at once so the dim layer does not linger while the panel
                // slides out.
                if (animation == closeAnimation) {
                    tView.alpha = 0f
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                println("on animation end")

                // Any run other than the closing one fades the overlay from 0 to 1 over 100 ms,
                // and fillAfter keeps it fully visible afterwards.
                if (animation != closeAnimation) {
                    val anim = AlphaAnimation(0f, 1f)
                    anim.duration = 100
                    anim.fillAfter = true
                    tView.alpha = 1f
                    tView.startAnimation(anim)
                } else {
                    removeFromParent(this@AccessaryTableView)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
                println("on animation repeat")
            }

        })


        // The listener is attached before the animation is handed on, so it replaces any listener
        // already set and is in place before the first callback.
        super.startAnimation(animation)
    }

    fun close() {
        // A fresh animation is loaded on every call, so closeAnimation always refers to the run
        // about to start and the identity check in startAnimation matches it.
        closeAnimation = AnimationUtils.loadAnimation(context, R.anim.cview_anim2)
        startAnimation(closeAnimation)
    }
}
