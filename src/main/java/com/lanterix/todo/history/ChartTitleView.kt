/*
 * Chart header with a title, a date range text, and previous and next buttons. The buttons report
 * only a direction through switch, and the owner sets the texts through setTitle and setDate.
 */
package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme

/**
 * 图表的标题,带有向前和向后切换按钮的视图
 *
 */
class ChartTitleView: ConstraintLayout {
    /**
     * 切换按钮的回调，true 为上一个，false 为下一个
     */
    var switch: ((Boolean) -> Unit)? = null
    /**
     * switch is read at click time, so it can be assigned after construction. While it is unset,
     * the buttons do nothing.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int): super(context, attributeSet, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.chart_title_view, this)
        findViewById<TextView>(R.id.date).setTextColor(MTheme.textColor)
        findViewById<TextView>(R.id.title).setTextColor(MTheme.textColor)

        val pre = findViewById<ImageButton>(R.id.previous)
        pre.setOnClickListener {
            switch?.invoke(true)
        }
        val next = findViewById<ImageButton>(R.id.next)
        next.setOnClickListener {
            switch?.invoke(false)
        }

        // mutate() gives this button its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource.
        val wrappedDrawable = DrawableCompat.wrap(pre.background).mutate()
        wrappedDrawable.setTint(MTheme.textColor)
        pre.background = wrappedDrawable

        val wrappedDrawable1 = DrawableCompat.wrap(next.background).mutate()
        wrappedDrawable1.setTint(MTheme.textColor)
        next.background = wrappedDrawable1
    }

    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)

    /**
     * The view is looked up again on each call, and its text is replaced rather than appended to.
     */
    public fun setDate(str: String) {
        val title = findViewById<TextView>(R.id.date)
        title.text = str
    }

    public fun setTitle(str: String) {
        val view = findViewById<TextView>(R.id.title)
        view.text = str
    }
}
