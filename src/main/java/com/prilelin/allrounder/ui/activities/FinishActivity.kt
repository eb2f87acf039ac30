/*
 * Shows a closing screen whose title text comes from the launching intent's "title" extra; it
 * reads no other extra.
 */
package com.prilelin.allrounder.ui.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.prilelin.allrounder.R

class FinishActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish)
        findViewById<TextView>(R.id.title)!!.text = intent.getStringExtra("title")
    }
}
