/*
 * Holds a zone's root record, with its list display name and sort order, and packs both into one
 * base64-encoded JSON field for upload.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.request.CKValue
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.ForeignKey
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.structure.BaseModel
import com.github.kittinunf.fuel.util.encodeBase64ToString
import org.json.JSONObject

/**
 * name 列表显示名字
 */
@Table(database = AppDatabase::class)
class ZRoot: BaseModel() {
    
    @ForeignKey(stubbedRelationship = true)
    var zone: Zone? = null
    
    
    @PrimaryKey
    var rname: String = ""
    
    @Column
    var name: String = ""
    
    @Column
    var order: Double = (System.currentTimeMillis() / 1000).toDouble()

    fun fields(): Map<String, CKValue> {
        // quote() escapes the name so quotes or newlines in it keep the JSON valid, while order is
        // written as a bare number.
        val content = """
            {
                "name": ${JSONObject.quote(name)},
                "order": $order
            }
        """
        return mapOf("content" to CKValue(content.encodeBase64ToString(), "BYTES"))
    }
    
}
