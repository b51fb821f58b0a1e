/*
 * Shows the new-features screen; its done button closes it and records seenFeatures in the
 * INTRODUCTION preferences.
 */
package com.dralalor.aderaser

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

class NewFeatures : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.item_new_features)
        val doneButton = findViewById<ImageButton>(R.id.doneButton)
        val introduced = getSharedPreferences("INTRODUCTION", MODE_PRIVATE)
        val introducedEditor = introduced.edit()
        doneButton.setOnClickListener{
            // finish only schedules the close, so the flag below is still written.
            finish()
            introducedEditor.putBoolean("seenFeatures",true).apply()

        }
    }
}
