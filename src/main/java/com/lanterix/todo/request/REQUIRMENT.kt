/*
 * Maps each request kind to a relative path of the form area/action. Because path is a var,
 * assigning to it changes that constant's value for every caller in the process.
 */
package com.lanterix.todo.request

enum class REQUIRMENT(var path: String) {
    USERS("users/current"),
    USERSCALLER("users/caller"),
    ZONES("zones/list"),
    ZONESBYID("zones/lookup"),
    DBCHANGES("changes/database"),
    RECORDCHANGES("changes/zone"),
    RECORDSQUERY("records/query"),
    RECORDSMODIFY("records/modify"),
    ZONEMODIFY("zones/modify"),
    RECORDSLOOKUP("records/lookup"),
    TOKENSCREATE("tokens/create"),
    USERSDISCOVER("users/discover"),
    RECORDSACCEPT("records/accept")
}
