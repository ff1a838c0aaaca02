/*
 * Per-day summary rows keyed by a yyyy-MM-dd string, holding totals such as duration, tomatos and
 * nums plus optional slotdata. target() makes sure one saved row exists for a day and returns it,
 * and fields() and firebaseFields() turn a row into sync maps.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.request.CKValue
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Table(database = AppDatabase::class)
class History_Root: BaseModel() {


    /**
     * Written by target() with SimpleDateFormat in the default locale, so rows are matched only by
     * this exact text.
     */
    @PrimaryKey var key: String = ""
    @Column var modify: Long = System.currentTimeMillis()
    @Column var duration : Double = 0.0
    @Column var tomatos : Int = 0
    @Column var slotdata : String? = null
    @Column(name = "nums") var nums : Int = 0

    fun fields() = mutableMapOf<String, CKValue>(
        "duration" to CKValue(duration, "DOUBLE"),
        "modify" to CKValue(modify, "TIMESTAMP"),
        "tomatos" to CKValue(tomatos, "INT64"),
        "key" to CKValue(key, "STRING"),
        "nums" to  CKValue(nums, "INT64")
    ).apply {
        // slotdata is added only when non-null, so a missing value leaves the key out rather than
        // sending an empty BYTES entry.
        this@History_Root.slotdata?.let {
            this["slotdata"] = CKValue(it, "BYTES")
        }
    }
    /**
     * Same values as fields() without key, given as raw types rather than CKValue.
     */
    fun firebaseFields() = mutableMapOf<String, Any>(
        "duration" to duration,
        "modify" to modify,
        "tomatos" to tomatos,
        "nums" to nums
    ).apply {
        this@History_Root.slotdata?.let {
            this["slotdata"] = it
        }
    }

    companion object{

        // Returns the root entry for the given day, creating and saving it if missing
        fun target(date: Date):History_Root{
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            var root = SQLite.select().from(History_Root::class).where(
                History_Root_Table.key.eq(format.format(date)) )
                .queryList(
                    FlowManager.getDatabaseForTable(History_Root::class.java)
                )
                .firstOrNull()
            // A new row keeps its defaults: modify is set to now and all counters are zero.
            if (root == null) {
                root = History_Root()
                root.key = format.format(date)
                root.save()
            }
            return root
        }
    }
}
