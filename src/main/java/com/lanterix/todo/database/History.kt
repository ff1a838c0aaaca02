/*
 * DBFlow table of history entries, each tied to a key and an optional group, with two sync maps:
 * fields() wraps every column as a CKValue with a type tag, while firebaseFields() gives raw
 * values and leaves out key.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.request.CKValue
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.structure.BaseModel
import com.lanterix.todo.snowflake.Snowflake

@Table(database = AppDatabase::class)
class History: BaseModel() {

    @Column var key: String = ""
    /**
     * The entry's own id (History_Table's primary key and its remote record name), a Snowflake id
     * kept as text, so entries saved within the same second stay apart.
     */
    @PrimaryKey var timestamp: String = Snowflake.nextID().toString()
    @Column var content: String = ""
    /**
     * Epoch milliseconds when the object is created; fields() tags it TIMESTAMP.
     */
    @Column var modify: Long = System.currentTimeMillis()
    @Column var true_order : Double = 0.0
    /**
     * Null means no group; both sync maps send it as an empty string, so the remote side never
     * gets null.
     */
    @Column var groupID : String? = null
    @Column var duration : Double = 0.0

    fun fields() = mapOf(
        "duration" to CKValue(duration, "DOUBLE"),
        "true_order" to CKValue(true_order, "DOUBLE"),
        "modify" to CKValue(modify, "TIMESTAMP"),
        "groupID" to CKValue(groupID ?: "", "STRING"),
        "content" to CKValue(content, "STRING"),
        "key" to CKValue(key, "STRING"),
        "timestamp" to CKValue(timestamp, "STRING")
    )

    fun firebaseFields() = mapOf<String, Any>(
        "duration" to duration,
        "true_order" to true_order,
        "modify" to modify,
        "groupID" to (groupID ?: ""),
        "content" to content,
        "timestamp" to timestamp
    )

}
