/*
 * Wraps one private SharedPreferences file as an app-wide settings object. Each property reads its
 * key on every get and writes it with apply() on every set, so nothing is cached in memory and the
 * stored file holds all state. Defaults live in the getters and are returned until a value is
 * first written. Three lazily built inner helpers keep lists and a map as Gson JSON strings, and
 * change them by reading the whole value, editing it and writing it back. The shared instance is
 * built from the application object, which must already be set when it is first used.
 */
package com.lanterix.todo.preference

import android.content.Context
import android.content.SharedPreferences
import android.os.LocaleList
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.history.Either
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.LazyThreadSafetyMode

class Prefs(context: Context) {

    companion object {
        /**
         * Built once on first access under a lock. APP.instance!! throws if the application object
         * is still null at that moment. The JvmName rename frees the JVM name getInstance for the
         * function below, which would otherwise clash with this property's getter.
         */
        @get:JvmName("instanceOf") val instance: Prefs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Prefs(APP.instance!!)
        }

        fun getInstance() = instance
    }

    private val PREFS_FILENAME = "com.teamtreehouse.colorsarefun.prefs"

    /**
     * The file is opened in private mode. Every property and inner helper below reads and writes
     * through this same object.
     */
    val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private val CK_SESSION = "ckSession"

    private val DISPLAY_ZONE = "display_zone"

    private val FOCUSMUSIC = "focus_music"

    /**
     * These helpers hold only their key names, never the data. Creating them lazily just reuses
     * one helper object per Prefs.
     */
    val ALARM by lazy {
        ALARMIDS()
    }

    val POSITION by lazy {
        POSITIONIDS()
    }

    val oValues by lazy { oldLocations() }

    var ckSession: String?
        get() = prefs.getString(CK_SESSION, null)
        set(value) = prefs.edit().putString(CK_SESSION, value).apply()

    var displayZone: String?
        get() = prefs.getString(DISPLAY_ZONE, null)
        set(value) = prefs.edit().putString(DISPLAY_ZONE, value).apply()

    /**
     * Stored under two keys: a resource id under focus_music+"mid" and a file path under
     * focus_music+"path". The value -1 in the id key means no id is stored.
     */
    var music: Either<Int, String>
        get() {
            val mId = prefs.getInt(FOCUSMUSIC + "mid", -1)
            val musicPath = prefs.getString(FOCUSMUSIC + "path", null)
            // A stored id wins over a path. For example, with mid = 7 and a path present, the
            // result is Left(7).
            return when {
                mId != -1 -> {
                    Either.Left(mId)
                }
                musicPath != null -> {
                    Either.Right(musicPath)
                }
                else -> {
                    // With neither key set, the result is the id of the raw resource music_blank,
                    // looked up by name. getIdentifier returns 0 when no such resource exists.
                    val blankId = APP.instance!!.resources.getIdentifier(
                        "music_blank", "raw",
                        APP.instance!!.applicationInfo.packageName
                    )
                    Either.Left(blankId)
                }
            }
        }
        set(value) {
            // Each branch clears the other key, so the getter sees only one source. Writing
            // Left(-1) leaves both keys empty, and the next read then falls back to the blank
            // resource.
            when (value) {
                is Either.Left -> {
                    prefs.edit().putInt(FOCUSMUSIC + "mid", value.left).apply()
                    // Passing null to putString removes the key.
                    prefs.edit().putString(FOCUSMUSIC + "path", null).apply()
                }
                is Either.Right -> {
                    prefs.edit().putInt(FOCUSMUSIC + "mid", -1).apply()
                    prefs.edit().putString(FOCUSMUSIC + "path", value.right).apply()
                }
            }
        }

    private val URNAME = "USER_RECORD_NAME"

    var urname: String?
        get() = prefs.getString(URNAME, null)
        set(value) = prefs.edit().putString(URNAME, value).apply()

    private val LORDER = "LIST_ORDER"

    var lorder: String?
        get() = prefs.getString(LORDER, null)
        set(value) = prefs.edit().putString(LORDER, value).apply()

    /**
     * Properties without a declared type take it from the getter, here Long. The setter then
     * accepts the same type.
     */
    var work
        get() = prefs.getLong("work", 1500000L)
        set(value) = prefs.edit().putLong("work", value).apply()

    var rest
        get() = prefs.getLong("rest", 300000L)
        set(value) = prefs.edit().putLong("rest", value).apply()

    var long_rest
        get() = prefs.getLong("long_rest", 600000L)
        set(value) = prefs.edit().putLong("long_rest", value).apply()

    var long_fre
        get() = prefs.getInt("long_fre", 5)
        set(value) = prefs.edit().putInt("long_fre", value).apply()

    var open_long_rest
        get() = prefs.getBoolean("open_long_rest", true)
        set(value) = prefs.edit().putBoolean("open_long_rest", value).apply()

    var auto_mode
        get() = prefs.getBoolean("auto_mode", false)
        set(value) = prefs.edit().putBoolean("auto_mode", value).apply()

    var strict_mode
        get() = prefs.getBoolean("strict_mode", false)
        set(value) = prefs.edit().putBoolean("strict_mode", value).apply()

    var uid
        get() = prefs.getString("firebase_uid", null)
        set(value) = prefs.edit().putString("firebase_uid", value).apply()

    var order
        get() = prefs.getInt("cutom_order", 0)
        set(value) = prefs.edit().putInt("cutom_order", value).apply()

    /**
     * If nothing is stored, the result is the language of the first system locale. The "en"
     * fallback applies only if getString itself returns null.
     */
    var locale
        get() = prefs.getString(
            "custom_locale",
            LocaleList.getDefault()[0].language
        ) ?: "en"
        set(value) = prefs.edit().putString("custom_locale", value).apply()

    var isNotchScreen
        get() = prefs.getBoolean("isNotchScreen", false)
        set(value) = prefs.edit().putBoolean("isNotchScreen", value).apply()

    var canUnicomGoogle
        get() = prefs.getBoolean("canUnicomGoogle", false)
        set(value) = prefs.edit().putBoolean("canUnicomGoogle", value).apply()

    var daily
        get() = prefs.getLong("dailyReminder", 0L)
        set(value) = prefs.edit().putLong("dailyReminder", value).apply()

    /**
     * The !! cannot fail on a missing key, because the default is non-null. The inferred type is
     * therefore String, so the setter never writes null.
     */
    var themeColor
        get() = prefs.getString("themeColor", "000000")!!
        set(value) = prefs.edit().putString("themeColor", value).apply()

    var bgColor
        get() = prefs.getString("bgColor", "ffffff")!!
        set(value) = prefs.edit().putString("bgColor", value).apply()

    var fontStyle
        get() = prefs.getInt("font_style", 0)
        set(value) = prefs.edit().putInt("font_style", value).apply()

    var fontSize
        get() = prefs.getFloat("font_size", 20f)
        set(value) = prefs.edit().putFloat("font_size", value).apply()

    var code
        get() = prefs.getInt("theme_code", 0)
        set(value) = prefs.edit().putInt("theme_code", value).apply()

    /**
     * Unlike the other flags, this one is true until something writes false.
     */
    var hasPay
        get() = prefs.getBoolean("hasPay", true)
        set(value) = prefs.edit().putBoolean("hasPay", value).apply()

    var syncToken1
        get() = prefs.getString("syncToken1", null)
        set(value) = prefs.edit().putString("syncToken1", value).apply()
    var syncToken2
        get() = prefs.getString("syncToken2", null)
        set(value) = prefs.edit().putString("syncToken2", value).apply()

    var biometric
        get() = prefs.getBoolean("Biometric", false)
        set(value) = prefs.edit().putBoolean("Biometric", value).apply()

    var autoSync
        get() = prefs.getBoolean("autoSync", false)
        set(value) = prefs.edit().putBoolean("autoSync", value).apply()

    /**
     * The default is a compiled resource id, so it can change between builds. Any stored value is
     * kept as written.
     */
    var soundID
        get() = prefs.getInt("soundID", R.raw.ting_01)
        set(value) = prefs.edit().putInt("soundID", value).apply()

    /**
     * Declared as String. The elvis fallback guarantees a non-null result even if getString
     * returns null.
     */
    var channelID: String
        get() = prefs.getString("channelID", "10080") ?: "10080"
        set(value) = prefs.edit().putString("channelID", value).apply()

    var tipsHasShow: Boolean
        get() = prefs.getBoolean("tipsHasShow", false)
        set(value) = prefs.edit().putBoolean("tipsHasShow", value).apply()


    var privacyHasShow: Boolean
        get() = prefs.getBoolean("privacyHasShow", false)
        set(value) = prefs.edit().putBoolean("privacyHasShow", value).apply()

    var lPrivacyHasShow: Boolean
        get() = prefs.getBoolean("lPrivacyHasShow", false)
        set(value) = prefs.edit().putBoolean("lPrivacyHasShow", value).apply()

    /**
     * Keeps a list of strings as one JSON array under the key alarmids.
     */
    inner class ALARMIDS {

        val ALARM_IDS: String = "alarmids"
        var alarmIds: MutableList<String>
            get() {
                val gson = Gson()
                // An empty string stands for "never written". Any other stored text is parsed as a
                // JSON list.
                val json = prefs.getString(ALARM_IDS, "")
                return if (json != "") {
                    val type: Type = object : TypeToken<List<String>>() {}.type
                    // Gson builds a new mutable list on every read. Changing the returned list has
                    // no effect on storage until it is assigned back to alarmIds.
                    val list: MutableList<String> = gson.fromJson(json, type)
                    list
                } else {
                    mutableListOf()
                }
            }
            set(value) {
                // 替换掉上次的列表数据
                val gson = Gson()
                val json = gson.toJson(value)
                prefs.edit().putString(ALARM_IDS, json).apply()
            }

        // Reads, appends and writes the whole list back. Duplicates are allowed, so adding "a"
        // twice stores ["a","a"].
        fun add(str: String) {
            val list = alarmIds
            list.add(str)
            alarmIds = list
        }

        // Removes only the first matching entry. If str is absent, the list is rewritten
        // unchanged.
        fun remove(str: String) {
            val list = alarmIds
            list.remove(str)
            alarmIds = list
        }
    }

    /**
     * Works like ALARMIDS, but with the key position_ids.
     */
    inner class POSITIONIDS {

        val POSITION_IDS: String = "position_ids"
        var positionIds: MutableList<String>
            get() {
                val json = prefs.getString(POSITION_IDS, "")
                return if (json != "") {
                    val type: Type = object : TypeToken<List<String>>() {}.type
                    val list: MutableList<String> = Gson().fromJson(json, type)
                    list
                } else {
                    mutableListOf()
                }
            }
            set(value) {
                // 替换掉上次的列表数据
                val json = Gson().toJson(value)
                prefs.edit().putString(POSITION_IDS, json).apply()
            }

        /**
         * Adding an existing id appends a second copy.
         */
        fun add(str: String) {
            val list = positionIds
            list.add(str)
            positionIds = list
        }

        /**
         * Removes at most one occurrence per call.
         */
        fun remove(str: String) {
            val list = positionIds
            list.remove(str)
            positionIds = list
        }
    }

    /**
     * Keeps a String-to-Double map as a JSON object under the key oldLocations.
     */
    inner class oldLocations {

        val pids: String = "oldLocations"
        var locations: MutableMap<String, Double>
            get() {
                val json = prefs.getString(pids, "")
                return if (json != "") {
                    val type: Type = object : TypeToken<Map<String, Double>>() {}.type
                    // Every read parses a new map. Edits persist only when the map is assigned
                    // back to locations.
                    val list: MutableMap<String, Double> = Gson().fromJson(json, type)
                    list
                } else {
                    mutableMapOf()
                }
            }
            set(value) {
                // 替换掉上次的列表数据
                val json = Gson().toJson(value)
                prefs.edit().putString(pids, json).apply()
            }

        /**
         * Replaces the value if the key already exists and adds it otherwise. The whole map is
         * then rewritten, for example {"a":1.0} becomes {"a":2.5} after update("a", 2.5).
         */
        fun update(key: String, value: Double) {
            val list = locations
            list[key] = value
            locations = list
        }
    }
}
