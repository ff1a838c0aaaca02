/*
 * A search field with a suggestion list: each non-empty text change queries either a Google Places
 * autocomplete endpoint or the Baidu suggestion SDK, depending on a preference flag, and replaces
 * the rows of the list adapter. Baidu rows carry coordinates directly, while Google rows carry a
 * place id that a second details request turns into a LatLng before the caller's callback gets the
 * coordinates and row text. Only the four-argument constructor inflates the layout and sets
 * callback, latLng, city and listView. Tapping a row clears focus, reports the location when one
 * is known, then animates the view out and removes it from its parent.
 */
package com.lanterix.todo.create

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.lanterix.todo.R
import com.lanterix.todo.history.Either
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONObject

/**
 * 搜索建议视图, 百度地图, google 选其中一个
 */
class SuggestionSeachView(context: Context, attributeSet: AttributeSet?, defStyle: Int) :
    LinearLayout(context, attributeSet, defStyle) {

    /** 回调: 经纬度, 关键字 */
    private lateinit var callback: (LatLng, String) -> Unit

    /**
     * Centre point sent as the location for Google autocomplete, with a 1500 radius; being
     * lateinit, it throws if read before the four-argument constructor has set it.
     */
    private lateinit var latLng: LatLng

    /** 城市 (百度地图依靠城市搜索) */
    private var city: String? = null

    private lateinit var listView: ListView

    /**
     * This path inflates nothing and leaves the lateinit fields unset, so the searches and adapter
     * clicks would throw if this view were built this way.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(
        context: Context,
        latLng: LatLng,
        city: String?,
        callback: (LatLng, String) -> Unit
    ) : this(context, null) {
        // Inflating with this as the root attaches the layout's children to this LinearLayout,
        // which is what lets the findViewById calls below find listView and searchView.
        LayoutInflater.from(context).inflate(R.layout.suggestion_search, this)
        setBackgroundColor(
            MTheme.bgColor
        )
        this.callback = callback
        this.latLng = latLng
        this.city = city
        listView = findViewById<ListView>(R.id.listView)
        // Starts empty; both search paths cast listView.adapter to SuggestionAdapter, so the
        // adapter must stay of this type.
        listView.adapter = SuggestionAdapter(listOf())
        val searchView = findViewById<SearchView>(R.id.searchView)
        // Expands the search field at once instead of showing only the icon.
        searchView.isIconified = false
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                System.out.println("new text: $newText")
                // Null or empty text sends no request, so the list keeps its last results.
                if (newText != null && newText.isNotEmpty()) {
                    // 能连通 google 时使用 google 的 place 来搜索, 否则使用百度的地图 sdk 来搜索
                    if (Prefs.getInstance().canUnicomGoogle) {
                        searchByGoogle(newText)
                    } else {
                        searchByBd(newText)
                    }
                }
                return false
            }

        })
        searchView.setOnCloseListener(object: SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Returning false keeps the SearchView's default close handling alongside the exit
                // animation.
                close()
                return false
            }
        })
    }

    internal fun close() {
        // Removal waits for onAnimationEnd so the view stays on screen while it animates out.
        val animation = AnimationUtils.loadAnimation(context, R.anim.cview_anim2)
        animation.setAnimationListener(object: android.view.animation.Animation.AnimationListener {
            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {
            }

            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                this@SuggestionSeachView.removeFromParent()
            }

            override fun onAnimationStart(animation: android.view.animation.Animation?) {
            }

        })
        this@SuggestionSeachView.startAnimation(animation)
    }


    /**
     * Does nothing when the parent is not a ViewGroup, for example after the view has already been
     * removed.
     */
    fun removeFromParent() {
        val p = parent
        if (p is ViewGroup) {
            p.removeView(this)
        }
    }

    /**
     * 使用百度地图 sdk 来进行搜索
     */
    private fun searchByBd(keyword: String) {
        // Baidu suggestions are looked up within a city, so with no city no request is made and
        // the list is left as it was.
        val city = this.city ?: return
        val search = SuggestionSearch.newInstance()
        val adapter = listView.adapter as SuggestionAdapter
        search.setOnGetSuggestionResultListener(object: OnGetSuggestionResultListener{
            override fun onGetSuggestionResult(result: SuggestionResult?) {
                if (result != null) {
                    val data = result.allSuggestions
                    // A null or empty suggestion set leaves the previous rows in place.
                    if (data != null && data.isNotEmpty()) {
                        val list = mutableListOf<SearchResult>()
                        for (info in result.allSuggestions) {
                            println("result: ${info.key} ${info.address} ${info.tag} ${info.city} ${info.pt}")
                            // Entries without a point are dropped, since a Baidu row must supply
                            // coordinates to the callback; five suggestions with two lacking pt
                            // give three rows.
                            if (info.pt != null) {
                                list.add(SearchResult(info.key, Either.Left(info.pt)))
                            }
                        }
                        adapter.datas = list
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })
        search.requestSuggestion(SuggestionSearchOption().city(city).keyword(keyword))
    }

    private fun searchByGoogle(key: String) {

        println("latitude: ${latLng.latitude}, longitude: ${latLng.longitude}")
        // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query
        // string.
        val url = "https://maps.googleapis.com/maps/api/place/queryautocomplete/json" +
                "?key=YOUR_GOOGLE_API_KEY&input=${URLEncoder.encode(key, "UTF-8")}&location=${latLng.latitude},${latLng.longitude}&radius=1500"
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        // OkHttp runs these callbacks on a background thread, which is why the adapter update
        // below is posted to the main looper.
        call.enqueue(object: Callback {
            override fun onFailure(req: Request?, e:IOException?) {
                // Network failures are only printed, so the list keeps its old rows.
                e?.printStackTrace()
            }
            override fun onResponse(resp:Response?) {
                val json = resp?.body()?.string()
                if (json != null) {
                    try {
                        val root = JSONObject(json)
                        val arr = root.getJSONArray("predictions")
                        val list = mutableListOf<SearchResult>()
                        // With an empty predictions array the range is 0..-1, so an empty list is
                        // posted and the rows are cleared.
                        for (i in 0..(arr.length()-1)) {
                            val obj = arr.get(i) as JSONObject
                            val id = obj.getString("place_id")
                            val text = obj.getJSONObject("structured_formatting").getString("main_text")
                            list.add(SearchResult(text, Either.Right(id)))
                        }
                        Handler(Looper.getMainLooper()).post {
                            val adapter = listView.adapter as SuggestionAdapter
                            adapter.datas = list
                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Resolves a Google place id to a LatLng. The callback runs on the OkHttp thread and gets null
     * on a network or parse failure; it is not called at all when the response has no body.
     */
    fun searchDetail(id: String, callback: (LatLng?) -> Unit) {
        val url = "https://maps.googleapis.com/maps/api/place/details/json" +
                "?place_id=$id" +
                "&key=YOUR_GOOGLE_API_KEY" +
                "&fileds=geometry"
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        call.enqueue(object: Callback {
            override fun onFailure(req: Request?, e: IOException?) {
                callback(null)
            }
            override fun onResponse(resp: Response?) {
                val json = resp?.body()?.string()
                if (json != null) {
                    try {
                        val obj = JSONObject(json).getJSONObject("result")
                        val loc = obj.getJSONObject("geometry").getJSONObject("location")
                        val latLng = LatLng(loc.getDouble("lat"), loc.getDouble("lng"))
                        callback(latLng)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * One row: key is the text shown and also passed to the outer callback.
     */
    class SearchResult(
        var key: String,

        /**
         * 左边代表百度地图的 LatLng, 右边代表 google 地图 place 中的 place_id
         */
        val value: Either<LatLng, String>
    )

    /**
     * An inner class so rows can reach the outer callback, searchView, searchDetail and close.
     */
    inner class SuggestionAdapter(var datas: List<SearchResult>) : BaseAdapter() {

        override fun getCount(): Int = datas.size

        override fun getItem(index: Int): Any = datas[index]

        override fun getItemId(index: Int): Long = index.toLong()

        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
            (view as TextView).text = datas[index].key
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findViewById<SearchView>(R.id.searchView).clearFocus()
                    val value = datas[index].value
                    // A Baidu row already has its coordinates, so it reports them and closes right
                    // away.
                    if (value is Either.Left) {
                        callback(value.left, datas[index].key)
                        close()
                    } else if (value is Either.Right) {
                        // A Google row needs a details lookup first. The outer callback fires only
                        // for a non-null result and runs on the network thread, while close is
                        // posted to the main thread and runs even when the lookup fails.
                        searchDetail(value.right) { latLng: LatLng? ->
                            if (latLng != null) {
                                callback(latLng, datas[index].key)
                            }
                            Handler(Looper.getMainLooper()).post {
                                close()
                            }
                        }
                    }
                }
            })
            return view
        }
    }
}
