package com.lanterix.todo.history

import com.lanterix.todo.APP
import com.lanterix.todo.R

/**
 * 一周七天的名称，从周日开始
 */
val weekStr =
        listOf(R.string.Sun, R.string.Mon, R.string.Tue,
                R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat).map {
            // Resolved once, on first access. This throws if no application instance exists yet,
            // and later locale changes are not picked up.
            APP?.getInstance()!!.getString(it)
        }
