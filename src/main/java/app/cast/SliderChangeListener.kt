/*
 * Adapts Material's Slider.OnChangeListener to a static update on SpeedSheet. The sheet, its value
 * label, the eight preset buttons and the two tint lists are captured once at construction and
 * passed again on every callback. The listener itself keeps no state that changes between calls.
 */
package app.cast

import android.content.res.ColorStateList
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider

/**
 * Hands every change of the speed sheet's slider to SpeedSheet.updateSpeedSheet.
 */
class SliderChangeListener(
    private val speedSheet: SpeedSheet,
    private val speedSheetValueText: TextView,
    private val speed025Button: MaterialButton,
    private val speed050Button: MaterialButton,
    private val speed075Button: MaterialButton,
    private val speed100Button: MaterialButton,
    private val speed125Button: MaterialButton,
    private val speed150Button: MaterialButton,
    private val speed175Button: MaterialButton,
    private val speed200Button: MaterialButton,
    private val notSelectedSpeedColor: ColorStateList,
    private val selectedSpeedColor: ColorStateList,
) : Slider.OnChangeListener {
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        // The slider, the value and fromUser of each callback are passed on unchanged, after the
        // captured views and colors.
        SpeedSheet.updateSpeedSheet(
            speedSheet, speedSheetValueText, speed025Button, speed050Button, speed075Button,
            speed100Button, speed125Button, speed150Button, speed175Button, speed200Button,
            notSelectedSpeedColor, selectedSpeedColor, slider, value, fromUser,
        )
    }
}
