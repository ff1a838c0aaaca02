/*
 * Shows the focus settings screen on the theme background and keeps the fsi4 and fsi5 items
 * visible only while Prefs.open_long_rest is on. The fsi3 item's changeStatus hook reapplies that
 * visibility after its switch writes the preference. The bar's exit button closes the activity.
 */
package com.lanterix.todo.focus

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme

class FocusSettingActivity: HAppCompatActivity() {
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_setting)
        findViewById<LinearLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        // The hook reads the preference again, so it must run after the switch listener has stored
        // the new value, which fsi3's listener does.
        findViewById<FocusSettingItem>(R.id.fsi3).changeStatus = {
            findViewById<FocusSettingItem>(R.id.fsi4).visibility = if (Prefs.instance.open_long_rest) View.VISIBLE else View.GONE
            findViewById<FocusSettingItem>(R.id.fsi5).visibility = if (Prefs.instance.open_long_rest) View.VISIBLE else View.GONE
        }
        // Sets the starting visibility, because changeStatus only runs when the switch is toggled.
        findViewById<FocusSettingItem>(R.id.fsi4).visibility = if (Prefs.instance.open_long_rest) View.VISIBLE else View.GONE
        findViewById<FocusSettingItem>(R.id.fsi5).visibility = if (Prefs.instance.open_long_rest) View.VISIBLE else View.GONE
        
        findViewById<BarView>(R.id.barview).listener = object: BarView.BarViewListener {
            // Left empty, so this screen's bar offers no further settings action.
            override fun setting() {
            }
    
            override fun exit() {
                finish()
            }
        }
    }
}
