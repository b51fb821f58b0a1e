/*
 * Runs the settings screen, which keeps two on/off flags, DARKMODE and SPONSORBLOCK, in the
 * private "SETTINGS" shared preferences and colors its own views from DARKMODE. onCreate looks up
 * the views, paints the saved theme, sets each switch from its stored flag, then runs both toggle
 * updaters once so the switch tints match the checked state. A switch click writes that switch's
 * checked state through the shared editor and then repaints the screen by reading DARKMODE back
 * from preferences. The back button returns to an existing MainActivity instead of stacking a new
 * one.
 */
package com.dralalor.aderaser

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * No view or preference is kept in a field: onCreate creates them once, the click lambdas capture
 * them, and each helper receives them as parameters.
 */
class Settings : AppCompatActivity() {
    // Applies the dark or light colors to the settings screen, based on the stored DARKMODE flag
    private fun applyTheme(
        sharedPreferences: SharedPreferences,
        linearLayoutTitle: ConstraintLayout,
        txtTitle: TextView,
        context: Context,
        txtDarkMode: TextView,
        txtDarkModeDesc: TextView,
        txtAutoSponsorBlock: TextView,
        txtAutoSponsorBlockDesc: TextView,
        txtVersion: TextView,
        txtFooter: TextView
    ) {
        // A missing key reads as false, so a screen with nothing stored yet is painted with the
        // light colors.
        if(sharedPreferences.getBoolean("DARKMODE",false)) {
            // Dark theme colors
            linearLayoutTitle.setBackgroundResource(R.color.blackRaisin)
            // Both branches color the same title background and seven labels, only with the colors
            // swapped, so any new label has to be added to both branches and to every call's
            // parameter list.
            txtTitle.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtDarkMode.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtDarkModeDesc.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtAutoSponsorBlock.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtAutoSponsorBlockDesc.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtVersion.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
            txtFooter.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.white))
        } else {
            // Light theme colors
            linearLayoutTitle.setBackgroundResource(R.color.white)
            // Light branch: the title background becomes white and the text blackRaisin, the
            // mirror of the dark branch.
            txtTitle.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtDarkMode.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtDarkModeDesc.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtAutoSponsorBlock.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtAutoSponsorBlockDesc.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtVersion.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))
            txtFooter.setTextColor(ContextCompat.getColor(context.applicationContext, R.color.blackRaisin))

        }
    }

    // Updates the sponsorblock toggle, sets SPONSORBLOCK stored locally to either
    // True or False.
    private fun updateSponsorBlockToggle(
        sponsorBlockToggleCompat: SwitchCompat,
        sharedPrefEditor: Editor,
        context: Context
    ) {
        // On a click the switch has already flipped before this runs, so the stored value is the
        // new state; on the onCreate call it is the state just restored from preferences.
        if(sponsorBlockToggleCompat.isChecked){
            sharedPrefEditor.putBoolean("SPONSORBLOCK", true)
            // apply() changes the in-memory preferences at once and writes to disk in the
            // background, so a getBoolean right after it already sees the new value.
            sharedPrefEditor.apply()
            // Checked means a turquoise track and unchecked a silver track; the thumb is white in
            // both cases.
            sponsorBlockToggleCompat.trackTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.turquoise)
            sponsorBlockToggleCompat.thumbTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.white)
        } else {
            // Writing false on every unchecked pass also turns a missing key into a stored false
            // after the first onCreate.
            sharedPrefEditor.putBoolean("SPONSORBLOCK", false)
            sharedPrefEditor.apply()
            sponsorBlockToggleCompat.trackTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.silver)
            sponsorBlockToggleCompat.thumbTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.white)

        }
    }

    // Updates the dark mode toggle, sets DARKMODE stored locally to either True or False
    private fun updateDarkModeToggle(
        darkModeToggleCompat: SwitchCompat,
        sharedPrefEditor: Editor,
        context: Context
    ) {
        // Same steps as the sponsorblock updater but on the DARKMODE key, which is the key
        // applyTheme reads, so this put must come before any repaint.
        if(darkModeToggleCompat.isChecked) {
            sharedPrefEditor.putBoolean("DARKMODE", true)
            sharedPrefEditor.apply()
            darkModeToggleCompat.trackTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.turquoise)
            darkModeToggleCompat.thumbTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.white)
        } else {
            sharedPrefEditor.putBoolean("DARKMODE", false)
            sharedPrefEditor.apply()
            darkModeToggleCompat.trackTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.silver)
            darkModeToggleCompat.thumbTintList = AppCompatResources.getColorStateList(context.applicationContext, R.color.white)
        }
    }

    // Open the MainActivity activity page on click
    private fun openMainActivity(
        context: Context,
        view: View
    ) {
        // The intent is built from the passed context; the flags below decide whether a new
        // MainActivity is created.
        val intent = Intent(context, MainActivity::class.java)
        // The MainActivity beneath is brought back as it was, and this activity is taken off the
        // back stack above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // With CLEAR_TOP and SINGLE_TOP together, a MainActivity already on the stack gets the
        // intent through onNewIntent rather than being created again.
        startActivity(intent)
    }

    // For the sponsorblock toggle button
    private fun onSponsorBlockToggleClick(
        sponsorBlockToggleCompat: SwitchCompat,
        sharedPrefEditor: Editor,
        context: Context,
        sharedPreferences: SharedPreferences,
        linearLayoutTitle: ConstraintLayout,
        txtTitle: TextView,
        txtDarkMode: TextView,
        txtDarkModeDesc: TextView,
        txtAutoSponsorBlock: TextView,
        txtAutoSponsorBlockDesc: TextView,
        txtVersion: TextView,
        txtFooter: TextView,
        view: View
    ) {
        // Only SPONSORBLOCK changes here, so the following repaint draws the screen in the theme
        // it already shows.
        updateSponsorBlockToggle(sponsorBlockToggleCompat, sharedPrefEditor, context)
        applyTheme(
            sharedPreferences,
            linearLayoutTitle,
            txtTitle,
            context,
            txtDarkMode,
            txtDarkModeDesc,
            txtAutoSponsorBlock,
            txtAutoSponsorBlockDesc,
            txtVersion,
            txtFooter)

    }

    // For the dark mode toggle button
    private fun onDarkModeToggleClick(
        darkModeToggleCompat: SwitchCompat,
        sharedPrefEditor: Editor,
        context: Context,
        sharedPreferences: SharedPreferences,
        linearLayoutTitle: ConstraintLayout,
        txtTitle: TextView,
        txtDarkMode: TextView,
        txtDarkModeDesc: TextView,
        txtAutoSponsorBlock: TextView,
        txtAutoSponsorBlockDesc: TextView,
        txtVersion: TextView,
        txtFooter: TextView,
        view: View
    ) {
        // The order matters: the updater stores the new DARKMODE through apply() first, and
        // applyTheme reads it back right away. Example: the switch goes from unchecked to checked,
        // DARKMODE becomes true, and the title background turns blackRaisin with white text on the
        // same click.
        updateDarkModeToggle(darkModeToggleCompat, sharedPrefEditor, context)
        applyTheme(
            sharedPreferences,
            linearLayoutTitle,
            txtTitle,
            context,
            txtDarkMode,
            txtDarkModeDesc,
            txtAutoSponsorBlock,
            txtAutoSponsorBlockDesc,
            txtVersion,
            txtFooter)
    }



    /**
     * Each time the activity is created, the views are found again and the listeners set again, so
     * every setting is read fresh from preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Shared preferences for sponsorblock and dark mode
        val sharedPreferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
        // One editor is shared by both updaters and both click handlers; every put is followed by
        // apply(), so no change is left waiting in it between calls.
        val sharedPreferencesEditor = sharedPreferences.edit()

        // Toggle buttons for sponsorblock and dark mode
        val darkModeToggle = findViewById<SwitchCompat>(R.id.darkModeToggle)
        // Both ids must exist in activity_settings, or findViewById returns null and the first
        // property access on the switch fails.
        val sponsorBlockToggle = findViewById<SwitchCompat>(R.id.sponsorBlockToggle)

        // Button to go back to the main page
        val imageButtonBack = findViewById<ImageButton>(R.id.backButton)

        // Gets current sponsorBlock status, True or False
        val isSponsorBlockChecked = sharedPreferences.getBoolean("SPONSORBLOCK", false)

        // Gets current dark mode status, True or False
        val isDarkModeChecked = sharedPreferences.getBoolean("DARKMODE",false)

        // Layout for dark mode changes
        val linearLayoutTitle = findViewById<ConstraintLayout>(R.id.bgConstraint)
        // These views are the only ones applyTheme recolors; anything else in the layout keeps its
        // layout colors in both themes.
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtDarkMode = findViewById<TextView>(R.id.txtDarkMode)
        val txtDarkModeDesc = findViewById<TextView>(R.id.txtDarkModeDesc)
        val txtAutoSponsorBlock = findViewById<TextView>(R.id.txtAutoSponsorBlock)
        val txtAutoSponsorBlockDesc = findViewById<TextView>(R.id.txtAutoSponsorBlockDesc)
        val txtVersion = findViewById<TextView>(R.id.txtVersion)
        val txtFooter = findViewById<TextView>(R.id.txtFooter)

        // The first paint uses the saved flag before either switch is touched, so the screen opens
        // already in the stored theme.
        applyTheme(
            sharedPreferences,
            linearLayoutTitle,
            txtTitle,
            this,
            txtDarkMode,
            txtDarkModeDesc,
            txtAutoSponsorBlock,
            txtAutoSponsorBlockDesc,
            txtVersion,
            txtFooter)

        // Back button listener for opening the main page
        imageButtonBack.setOnClickListener {
            // Inside this lambda, this is the activity and it is the tapped back button.
            openMainActivity(this, it)
        }


        // If True set to sponsorblock toggle to True
        if(isSponsorBlockChecked) {
            // Only true is pushed to the switch; when the flag is false the switch keeps the
            // checked state from the layout.
            sponsorBlockToggle.isChecked = true
        }

        // If True set to dark mode toggle to True
        if(isDarkModeChecked) {
            // The two updater calls that follow read these checked states, tint the switches to
            // match and write the same values back to preferences.
            darkModeToggle.isChecked = true
        }

        // Initial update on sponsorblock toggle
        updateSponsorBlockToggle(sponsorBlockToggle, sharedPreferencesEditor, this)

        // Initial update on dark mode toggle
        updateDarkModeToggle(darkModeToggle, sharedPreferencesEditor, this)

        // Listener for sponsorblock toggle button
        sponsorBlockToggle.setOnClickListener {
            // The click listener runs after the switch has toggled, so the handler sees and stores
            // the new checked state and not the old one.
            onSponsorBlockToggleClick(
                sponsorBlockToggle,
                sharedPreferencesEditor,
                this,
                sharedPreferences,
                linearLayoutTitle,
                txtTitle,
                txtDarkMode,
                txtDarkModeDesc,
                txtAutoSponsorBlock,
                txtAutoSponsorBlockDesc,
                txtVersion,
                txtFooter,
                it
            )

        }

        // Listener for the dark mode toggle button
        darkModeToggle.setOnClickListener {
            // Update dark mode toggle button
            onDarkModeToggleClick(
                darkModeToggle,
                sharedPreferencesEditor,
                this,
                sharedPreferences,
                linearLayoutTitle,
                txtTitle,
                txtDarkMode,
                txtDarkModeDesc,
                txtAutoSponsorBlock,
                txtAutoSponsorBlockDesc,
                txtVersion,
                txtFooter,
                it
            )

        }
    }
}
