package com.lanterix.todo.main

import android.graphics.Color
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MyRecyclerView

class SimpleItemTouchHelper(private val rview: MyRecyclerView, private val adapter: TodoAdapter) : ItemTouchHelper.Callback() {

  /**
   * Set on the first onMove of a drag and reset to -1 in clearView.
   */
  private var from = -1
  private var to = -1
  /**
   * Recomputed on the first onMove of each drag.
   */
  private var range = -1..0

  override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
    if (recyclerView is MyRecyclerView) {
      // Only allow dragging after a long enough single-pointer press
      val diff = System.currentTimeMillis() - (recyclerView.downTime)
      // Returning 0 disables movement. A drag needs a recorded press, at least 350 ms since it and
      // pointerDown false, e.g. a press at 1000 checked at 1200 gives 200 and is refused.
      if (recyclerView.downTime == 0L || diff < 350 || recyclerView.pointerDown) return 0
      println("pointer down: ${recyclerView.pointerDown}")
    }
    // Only up and down drags are allowed, and no swipe directions are given.
    return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
  }

  override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
    println("can move?")
    return super.canDropOver(recyclerView, current, target)
  }

  override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
    val from = viewHolder.adapterPosition
    val to = target.adapterPosition
    if (this.from == -1) {
      this.from = from
      // Moves are limited to the block of records sharing the same state and priority
      val item = adapter.records[from]
      // The range assumes matching records sit next to each other: a first match at index 4 with 3
      // matches gives 4 until 7, i.e. positions 4 to 6.
      val list = adapter.records.filter { it.finshed == item.finshed && it.priority == item.priority }
      val begin = adapter.records.indexOf(list[0])
      range = begin until (begin + list.size)
    }
    // A target outside the block is neither recorded nor animated, so the row cannot leave its
    // group.
    if (!range.contains(to)) return true

    this.to = to
    println("from: $from, to: $to")

    // Only the views move here; the records keep their order until swip runs at the drop.
    adapter.notifyItemMoved(from, to)
    return true
  }

  override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    println("p1: ${direction}")
  }

  override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
    super.onSelectedChanged(viewHolder, actionState)
    when (actionState) {
      ItemTouchHelper.ACTION_STATE_IDLE -> {
        println("ACTION_STATE_IDLE")
      }
      ItemTouchHelper.ACTION_STATE_DRAG -> {
        println("ACTION_STATE_DRAG")
        // Tints and enlarges the lifted row while it is dragged.
        viewHolder?.itemView?.also {
          it.setBackgroundColor(MTheme.textColor)
          it.scaleX = 1.05f
          it.scaleY = 1.05f
        }
      }
    }
  }

  override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
    println("clear view: $from $to")
    // The drop hands the move to the adapter, which saves the new order.
    if (from != -1 && to != -1 && from != to) adapter.swip(from, to)
    from = -1
    to = -1
    viewHolder.itemView.also {
      // A fully transparent colour clears the drag tint before the view is reused.
      it.setBackgroundColor(Color.parseColor("#00000000"))
      it.scaleX = 1f
      it.scaleY = 1f
    }
    super.clearView(recyclerView, viewHolder)
  }

  /**
   * onSwiped only logs.
   */
  override fun isItemViewSwipeEnabled() = true
}
