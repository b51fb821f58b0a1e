package com.dralalor.aderaser

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class Introduction : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.item_introduction)
        val startButton = findViewById<Button>(R.id.introduction_start_button)
        val introduced = getSharedPreferences("INTRODUCTION", MODE_PRIVATE)
        val introducedEditor = introduced.edit()
        startButton.setOnClickListener{
            // The flag is written only on this tap. This activity is finished, so the completed
            // introduction doesn't stay beneath MainActivity.
            introducedEditor.putBoolean("introduced",true).apply()
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
    }
}
