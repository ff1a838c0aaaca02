package com.lanterix.todo.request

/**
 * One record field in the CloudKit web service form. Gson writes it as {"value": …, "type": …};
 * value is a Double, Long, Int or String (base64 text for "BYTES"), type one of "DOUBLE",
 * "TIMESTAMP", "INT64", "STRING", "BYTES".
 */
class CKValue(
    val value: Any,
    val type: String
)
