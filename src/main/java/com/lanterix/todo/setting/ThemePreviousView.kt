/*
 * A panel offering preset hex colours in a two-column RecyclerView grid, with one extra full-width
 * cell at the end that asks for more colours. For type 0 the swatches are grouped under Light,
 * Dark and Colour headers; any other type gets a flat list of 20 swatches. Taps are reported
 * through SelectListener with the hex string and type. Tapping the tView overlay starts an exit
 * animation, and the overridden startAnimation removes the panel when that animation ends. Any
 * other animation makes the overlay visible when it ends. Only the three-argument constructor
 * inflates the layout.
 */
package com.lanterix.todo.setting

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.R
import com.lanterix.todo.history.Either
import com.lanterix.todo.main.SwipeRelativeLayout
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.removeFromParent

class ThemePreviousView:LinearLayout {
    private var type = 0
    private var listener: SelectListener? = null
    /**
     * This delegates to the attrs constructor first, then inflates and sets type before the
     * adapter is attached, so type is already set when the lazy colour list is first read.
     */
    constructor(context: Context, type: Int, listener: SelectListener) : this(context, null) {
        LayoutInflater.from(context).inflate(R.layout.theme_previous, this)
        this.type = type
        this.listener = listener
        findViewById<View>(R.id.lineView).setBackgroundColor(MTheme.lineColor)
        findViewById<View>(R.id.tView).also {
            it.alpha = 0f
            // The dim overlay starts fully transparent and only becomes visible when a non-exit
            // animation ends.
            it.setBackgroundColor(Color.parseColor("#1A000000"))
            it.setOnClickListener {
                // The animation is kept in a field so that the listener in startAnimation can
                // recognise it by reference.
                exitAnimation = AnimationUtils.loadAnimation(context, R.anim.cview_anim2)
                startAnimation(exitAnimation)
            }
        }
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The size check comes first so the picker cell never indexes past the list. For
                // type 0 there are 29 entries, so position 29 is the picker and spans both
                // columns, as the headers do.
                return if(position == colors.size || colors[position] is Either.Left) {
                    2
                } else {
                    1
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = TPreviousAdapter()
        recyclerView.setHasFixedSize(true)
        recyclerView.setBackgroundColor(MTheme.bgColor)
    }
    /**
     * The list is lazy because the property is initialised before the constructor body assigns
     * type.
     */
    private val colors: List<Either<String, String>> by lazy {
        ArrayList<Either<String, String>>().apply {
            // The resulting type 0 positions are: 0 is the Light header, 1–4 are light swatches, 5
            // is the Dark header, 6–9 are dark swatches, 10 is the Colour header and 11–28 are
            // colours; the click handler relies on these positions.
            if(type == 0) {
                add(Either.Left(locale(R.string.Light)))
                listOf("FFFFFF", "EBFAF3", "FCFBF0", "F9E8EE").forEach {
                    add(Either.Right(it))
                }
                add(Either.Left(locale(R.string.Dark)))
                listOf("000000", "1C1B1B", "1F2029", "40404D").forEach {
                    add(Either.Right(it))
                }
                add(Either.Left(locale(R.string.Colour)))
                listOf( "FF9B6C","8387FE","5ADA5B","98DCFE","FFB0B0","B9CCFB","F0E8CE","F8DAFE","49B0FA","8BDEE1","A3D780","FF9FA6","FD7B7A","FFAB6E","FFD75C","B16DFF","6EB6A8","E2D9FF").forEach {
                    add(Either.Right(it))
                }
            } else {
                listOf("000000", "ffffff", "555555", "FF9B6C","8387FE","5ADA5B","98DCFE","FFB0B0","B9CCFB","F0E8CE","F8DAFE","49B0FA","8BDEE1","A3D780","FF9FA6","FD7B7A","FFAB6E","FFD75C","B16DFF","6EB6A8").forEach {
                    add(Either.Right(it))
                }
            }
        }
    }

    /**
     * This constructor and the next one do not inflate anything; type stays 0 and listener stays
     * null.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var exitAnimation: Animation? = null

    /**
     * The view type numbers must match between getItemViewType and onCreateViewHolder: 0 is the
     * picker, 1 a header and 2 a swatch.
     */
    inner class TPreviousAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class PickerHolder(view: View) : RecyclerView.ViewHolder(view)
        inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view)
        inner class ColorHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                0 -> {
                    PickerHolder(LayoutInflater.from(parent.context).inflate(R.layout.theme_previous_item2, parent, false))
                }
                1 -> {
                    // The header reuses no_date_item and sets its swipe direction to None so it
                    // cannot be swiped.
                    HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.no_date_item, parent, false).apply {
                        val swipe = this as SwipeRelativeLayout
                        swipe.direction = SwipeRelativeLayout.Direction.None
                    })
                }
                else -> {
                    ColorHolder(LayoutInflater.from(parent.context).inflate(R.layout.theme_previou_item, parent, false))
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == colors.size -> {
                    0
                }
                colors[position] is Either.Left -> {
                    1
                }
                else -> {
                    2
                }
            }
        }

        override fun getItemCount(): Int {
            // The extra item is the trailing picker cell.
            return colors.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val size = Util.size(holder.itemView.context)
            if(position == colors.size) {
                holder.itemView.findViewById<ImageView>(R.id.colorPicker).setColorFilter(Color.WHITE)
                // The cell is half the Util.size width and 45dp tall.
                holder.itemView.layoutParams = RelativeLayout.LayoutParams(size.width /2 , Util.dpTopx(45f, holder.itemView.context).toInt())
                holder.itemView.setOnClickListener {
                    listener?.moreColors(type)
                }
                return
            }
            val bean = colors[position]
            if(bean is Either.Right) {
                // The stored value has no leading #, so one is added before Color.parseColor.
                holder.itemView.findViewById<View>(R.id.colorView).setBackgroundColor(Color.parseColor("#${bean.right}"))
                holder.itemView.layoutParams = RelativeLayout.LayoutParams(size.width /2 , Util.dpTopx(45f, holder.itemView.context).toInt())
                holder.itemView.setOnClickListener {
                    if(type == 0) {
                        // Light swatches at positions 1–4 pass "000000" as relation and dark
                        // swatches at 6–9 pass "ffffff". For example, tapping position 7 sends its
                        // hex with "ffffff". All other positions fall back to the null default.
                        if(arrayOf(1, 2, 3, 4).contains(position)) {
                            listener?.selected(bean.right, type, "000000")
                        } else if(arrayOf(6, 7, 8, 9).contains(position)) {
                            listener?.selected(bean.right, type, "ffffff")
                        } else {
                            listener?.selected(bean.right, type)
                        }
                    } else {
                        listener?.selected(bean.right, type)
                    }
                }
            } else if(bean is Either.Left){
                // Headers take the full Util.size width, matching their two-column span.
                holder.itemView.layoutParams = RelativeLayout.LayoutParams(size.width, Util.dpTopx(45f, holder.itemView.context).toInt())
                holder.itemView.findViewById<RelativeLayout>(R.id.td_bottom).setBackgroundColor(MTheme.bgColor)
                holder.itemView.findViewById<TextView>(R.id.text_lab).let {
                    it.text = bean.left
                    it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    it.setTextColor(MTheme.textColor)
                    (it.layoutParams as RelativeLayout.LayoutParams).let {
                        it.leftMargin = Util.dpTopx(10f, holder.itemView.context).toInt()
                    }
                }
                holder.itemView.findViewById<ImageView>(R.id.the_star).run {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Every animation started on this view gets a new listener, which replaces any listener
     * already set on that Animation.
     */
    override fun startAnimation(animation: Animation?) {
        animation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // The comparison is by reference, so only the stored exit animation hides the
                // overlay when it starts.
                if(animation == exitAnimation) {
                    findViewById<View>(R.id.tView).alpha = 0f
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                if(animation == exitAnimation) {
                    // The panel detaches itself only after the exit animation has finished.
                    removeFromParent(this@ThemePreviousView)
                } else {
                    findViewById<View>(R.id.tView).alpha = 1f
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        super.startAnimation(animation)
    }

    public interface SelectListener {
        /**
         * When relation is omitted, the listener receives null.
         */
        fun selected(color: String, type: Int, relation: String? = null)
        fun moreColors(type: Int)
    }
}
