/*
 * Builds a code-only screen that explains which Health Connect data the companion reads and how it
 * is used. A vertical LinearLayout holds a bold title, the explanation and a Close button, and a
 * ScrollView wrapping it becomes the content view.
 */
package com.sollavan.loopcoach.companion

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setPadding takes raw pixels, so these spacings are not scaled by screen density.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 32, 36, 32)
        }
        content.addView(TextView(this).apply {
            text = "LoopCoach Health Connect privacy"
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 20)
        })
        content.addView(TextView(this).apply {
            text = "LoopCoach Companion requests read-only access to steps, exercise, sleep, heart rate, resting heart rate and supported wrist skin-temperature records.\n\nThis preview checks which data is available on this phone. It does not upload Health Connect data to LoopCoach and it never writes records to Health Connect.\n\nFuture health-data uploads will require an explicit opt-in. Wearable measurements will be supporting context only, not a diagnosis, glucose alarm or direct reason to change insulin settings."
            textSize = 16f
            setPadding(0, 0, 0, 24)
        })
        content.addView(Button(this).apply {
            text = "Close"
            // Close only finishes the activity; nothing is stored or granted on this screen.
            setOnClickListener { finish() }
        })
        // The ScrollView lets the long text scroll on small screens.
        setContentView(ScrollView(this).apply { addView(content) }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
