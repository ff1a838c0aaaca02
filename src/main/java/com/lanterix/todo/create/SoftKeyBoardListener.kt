/*
 * Reports soft keyboard show and hide by watching the decor view's visible height on each global
 * layout pass. A shrink of more than 200 px calls keyBoardShow and a growth of more than 200 px
 * calls keyBoardHide, each with the difference. After either call, the baseline moves to the new
 * height.
 */
package com.lanterix.todo.create

import android.graphics.Rect
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class SoftKeyBoardListener(activity: AppCompatActivity, var listener: OnSoftKeyBoardChangeListener) {
    var rootView: View
    var rootViewVisibleHeight = 0

    init {
        //获取activity的根视图
        val w = activity.window
        rootView = w.decorView

        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            //获取当前根视图在屏幕上显示的大小
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val visibleHeight = r.height()
            // Zero doubles as the unmeasured marker, so the first pass only records the baseline.
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight
                return@addOnGlobalLayoutListener
            }

            //根视图显示高度没有变化，可以看作软键盘显示、隐藏状态没有改变
            if (rootViewVisibleHeight == visibleHeight) {
                return@addOnGlobalLayoutListener
            }
            //根视图显示高度变化,可以看作软键盘显示/隐藏状态改变
            when (visibleHeight - rootViewVisibleHeight) {
                in 1..99 -> {
                    //特殊状态：键盘不展开，但是通知等导致rootViewVisibleHeight与visibleHeight不同
                    rootViewVisibleHeight = visibleHeight
                    return@addOnGlobalLayoutListener
                }
            }
            // Example: with a baseline of 1800 and a visible height of 1000, this calls
            // keyBoardShow(800); returning to 1800 then calls keyBoardHide(800). Shrinks of 1 to
            // 200 px and growths of 100 to 200 px keep the old baseline.
            if (rootViewVisibleHeight - visibleHeight > 200) {
                listener.keyBoardShow(rootViewVisibleHeight - visibleHeight)
                rootViewVisibleHeight = visibleHeight
                return@addOnGlobalLayoutListener
            }
            if (visibleHeight - rootViewVisibleHeight > 200) {
                listener.keyBoardHide(visibleHeight - rootViewVisibleHeight)
                rootViewVisibleHeight = visibleHeight
                return@addOnGlobalLayoutListener
            }
        }
    }

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }
}
