/*
 * Checks network reachability in three independent ways. ping() and isCN() run asynchronously, on
 * a new Thread and through OkHttp's enqueue respectively. They return nothing and only write
 * Prefs.canUnicomGoogle, so callers must read that flag later. analysisNet() runs synchronously:
 * it first asks ConnectivityManager for the active network, then tries a TCP connect with a 5000
 * ms timeout, so it can block its caller for about five seconds. The shared socket field is the
 * only state that persists between calls.
 */
package com.lanterix.todo.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.lanterix.todo.APP
import com.lanterix.todo.preference.Prefs
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object MyNetworkUtil {
        var socket: Socket? = null

        /**
         * The result is written to Prefs in the finally block, so a value is stored on every path
         * the thread takes.
         */
        fun ping() {
            Thread {
                var status = true
                try {
                    val process = Runtime.getRuntime().exec("ping -c 3 -W 50 https://www.google.com")
                    // waitFor blocks the background thread until the ping process exits; exit code
                    // 0 becomes true and any other code becomes false.
                    status = (process.waitFor() == 0).also {
                        Log.i("the status", it.toString())

                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } finally {
                    Log.i("the status", "finally: $status")
                    Prefs.getInstance().canUnicomGoogle = status
                }
            }.start()
        }

        fun analysisNet(): Boolean {
            // APP.instance is asserted non-null, so calling this before it is set throws
            // NullPointerException.
            val context = APP.instance!!
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // With no active network, or one that is not connected, the method returns false
            // before any socket is opened.
            val isNetConnect = activeNetworkInfo != null && activeNetworkInfo.isConnected
            if (!isNetConnect) {
                return false
            }
            var isNetConnectGoogle: Boolean
            // Google公共DNS服务器的IP地址
            var googleIp: InetAddress
            try {
                // 创建一个Socket对象（已关闭的Socket无法再次连接）
                if (socket == null || socket?.isClosed == true) socket = Socket()
                // 判断Google服务是否连接
                // 针对8.8.8.8的53号端口建立连接
                googleIp = InetAddress.getByName("8.8.8.8")
                // connect throws when it is refused or when the 5000 ms timeout runs out, and the
                // catch then gives false. The close that follows leaves the socket closed, so the
                // next call creates a fresh Socket.
                socket?.connect(InetSocketAddress(googleIp, 53), 5000)
                socket?.close()
                isNetConnectGoogle = true
            } catch (e: Exception) {
                // 如果在此建立连接时发生错误，则连接失败
                isNetConnectGoogle = false
            }
            // isNetConnect is always true at this point, so the result equals isNetConnectGoogle.
            return isNetConnect && isNetConnectGoogle
        }


        /**
         * Returns nothing. The outcome goes to canUnicomGoogle: any HTTP response, even one with
         * an error status, sets it to true, and only a transport failure sets it to false.
         */
        fun isCN() {
            val client = OkHttpClient()

            val req = Request.Builder().url("https://google.com").build()

            client.newCall(req).enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    Prefs.getInstance().canUnicomGoogle = false
                }

                override fun onResponse(response: Response?) {
                    Prefs.getInstance().canUnicomGoogle = true
                    // Closing the body releases the connection, since the response content is not
                    // used.
                    response?.body()?.close()

                }
            })
        }

}
