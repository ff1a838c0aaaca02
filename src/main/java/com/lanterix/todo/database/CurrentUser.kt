/*
 * DBFlow table row for a user account with email, nickname and integer flags; fields() exposes
 * only email and type as a map.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.structure.BaseModel

@Table(database = AppDatabase::class)
class CurrentUser: BaseModel() {

    @PrimaryKey var id: String = ""
    @Column var email: String = ""
    @Column var nickname: String = ""

    @Column var current: Int = 0
    @Column var type: Int = 0
    @Column var verified: Int = 0

    fun fields() = mapOf(
        "email" to this.email,
        "type" to this.type
    )
}
