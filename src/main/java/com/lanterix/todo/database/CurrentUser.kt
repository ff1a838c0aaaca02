package com.lanterix.todo.database

import com.cybenia.annotation.Column
import com.cybenia.annotation.PrimaryKey
import com.cybenia.annotation.Table
import com.cybenia.structure.BaseModel

@Table(database = FireDataBase::class)
class CurrentUser: BaseModel() {

    @PrimaryKey var id: String = ""
    @Column var email: String = ""
    @Column var nickname: String = ""

    @Column var current: Int = 0
    @Column var type: Int = 0
    @Column var verified: Int = 0

    /**
     * Only email and type are exported; nickname, current and verified stay local.
     */
    fun fields() = mapOf(
        "email" to this.email,
        "type" to this.type
    )
}
