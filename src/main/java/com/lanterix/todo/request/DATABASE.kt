package com.lanterix.todo.request

/**
 * The CloudKit database scopes. CloudRequest puts name.lowercase() ("private", "shared",
 * "public") into the service URL.
 */
enum class DATABASE {
    PRIVATE,
    SHARED,
    PUBLIC
}
