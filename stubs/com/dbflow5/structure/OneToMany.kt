// Stand-in for DBFlow 5's oneToMany delegate, written for this project: a model's
// list of child rows, loaded by the given query when first read and again while it is null or empty.
package com.dbflow5.structure

import com.dbflow5.config.FlowManager
import com.dbflow5.query.ModelQueriable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T : Any> oneToMany(query: () -> ModelQueriable<T>): OneToManyDelegate<T> = OneToManyDelegate(query)

class OneToManyDelegate<T : Any>(private val query: () -> ModelQueriable<T>) : ReadWriteProperty<Any, List<T>?> {
    private var list: List<T>? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): List<T>? {
        if (list.isNullOrEmpty()) {
            val q = query()
            list = q.queryList(FlowManager.getDatabaseForTable(q.table))
        }
        return list
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: List<T>?) {
        list = value
    }
}
