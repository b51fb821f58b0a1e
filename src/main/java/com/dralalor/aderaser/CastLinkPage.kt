/*
 * Pairs the app with a TV using a code typed by the user. The field gets a PhoneNumberFormatter as
 * its text watcher, and the text colours and field background follow the system night mode. On a
 * button tap every space is stripped from the code, and the code is handed to
 * LoungeClient.pairWithCode along with a callback. When that callback runs, it enables
 * GlobalSettings, opens CastControlPage and closes this page.
 */
package com.dralalor.aderaser

import app.cast.GlobalSettings
import app.cast.LoungeClient
import app.cast.PhoneNumberFormatter

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class CastLinkPage : AppCompatActivity() {
    private lateinit var getTVCodeHead: TextView
    private lateinit var getTVCodeSteps: TextView
    private lateinit var linkHead: TextView
    private lateinit var linkButton: Button
    private lateinit var tvCodeField: EditText


    /**
     * One LoungeClient exists per page instance. It is built with the activity and used only by
     * the link button.
     */
    private val taskRunner = LoungeClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cast_link_page)
        getTVCodeHead = findViewById(R.id.getTVCodeHead)
        getTVCodeSteps = findViewById(R.id.getTVCodeSteps)
        linkHead = findViewById(R.id.linkToTVHead)
        linkButton = findViewById(R.id.linkButton)
        tvCodeField = findViewById(R.id.tvCodeField)
        tvCodeField.addTextChangedListener(PhoneNumberFormatter(tvCodeField))
        if(isNightMode()){
            getTVCodeHead.setTextColor(ContextCompat.getColor(this,R.color.textwhite))
            getTVCodeSteps.setTextColor(ContextCompat.getColor(this,R.color.textwhite))
            linkHead.setTextColor(ContextCompat.getColor(this,R.color.textwhite))
            tvCodeField.setBackgroundResource(R.drawable.darkthemeedittext)
        }
        else{
            getTVCodeHead.setTextColor(ContextCompat.getColor(this,R.color.textcolor))
            getTVCodeSteps.setTextColor(ContextCompat.getColor(this,R.color.textcolor))
            linkHead.setTextColor(ContextCompat.getColor(this,R.color.textcolor))
            tvCodeField.setBackgroundResource(R.drawable.lightthemeedittext)

        }
        linkButton.setOnClickListener{
            // Only the space character is removed, so "12 34 56" is sent as "123456"; other
            // whitespace is kept.
            taskRunner.pairWithCode(tvCodeField.text.toString().replace(" ","")) {
                // Update global setting and open the control page
                GlobalSettings.setEnabled(true)
                val intent = Intent(this, CastControlPage::class.java)
                startActivity(intent)
                // Finishing removes the pairing page from the back stack, so Back from the control
                // page doesn't return here.
                finish()
            }

        }
    }
    private fun isNightMode():Boolean{
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

}
