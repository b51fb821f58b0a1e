/*
 * Shows a bottom sheet for picking a playback speed, either by tapping one of eight preset buttons
 * from 0.25 to 2.0 in steps of 0.25 or by moving a slider, and reports each chosen value to a
 * SpeedListener that the hosting context must implement. onViewCreated looks up every view once
 * and wires each button to a companion handler. That handler notifies the listener, marks the
 * button as selected and moves the slider to the same value. Slider changes go to a
 * SliderChangeListener built with the same views and colors. updateSpeedSheet hands a slider value
 * to applySpeed, which for user changes notifies the listener and highlights the button whose
 * two-decimal text matches. The listener is set in onAttach and cleared in onDetach, so
 * notifications reach the host only while the fragment is attached.
 */
package app.cast

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import java.util.Locale

/**
 * The companion helpers take every view as an argument instead of reading fields. The fragment
 * itself therefore keeps only the last preset speed and the listener, and the views live only as
 * locals and lambda captures of onViewCreated.
 */
class SpeedSheet : BottomSheetDialogFragment() {
    /**
     * Starts at 0.0 and is written only by the eight preset handlers, as a Double copy of the
     * value sent to the listener. Slider changes handled in applySpeed leave it unchanged.
     */
    private var speed = 0.0
    /**
     * Null before onAttach and after onDetach. Every notification uses a safe call, so a tap
     * arriving while detached still changes the views but reaches no one.
     */
    private var listener: SpeedListener? = null

    /**
     * The helpers here hold no state of their own. They act on the SpeedSheet and views passed in,
     * reaching its private listener and speed fields through that instance.
     */
    companion object {
        /**
         * Entry point for slider values. It forwards its arguments unchanged to applySpeed, so its
         * parameters must stay in the same order as applySpeed's.
         */
        fun updateSpeedSheet(
            speedSheet: SpeedSheet,
            speedSheetValueText: TextView,
            speed025Button: MaterialButton,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            selectedSpeedColor: ColorStateList,
            speedSheetSlider: Slider,
            value: Float,
            fromUser: Boolean,
        ) {
            applySpeed(
                speedSheet, speedSheetValueText, speed025Button, speed050Button, speed075Button,
                speed100Button, speed125Button, speed150Button, speed175Button, speed200Button,
                notSelectedSpeedColor, selectedSpeedColor, speedSheetSlider, value, fromUser,
            )
        }

        /**
         * Resets all eight buttons to the not-selected tint and then paints only buttonToTint, so
         * at most one button looks selected afterwards; null leaves every button in the
         * not-selected color. The two colors share one type and so do the buttons, so callers
         * passing arguments by position must keep this exact order, because the compiler would not
         * catch a swap.
         */
        private fun tintButtons(
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            buttonToTint: MaterialButton?,
        ) {
            speed025Button.backgroundTintList = notSelectedSpeedColor
            speed050Button.backgroundTintList = notSelectedSpeedColor
            speed075Button.backgroundTintList = notSelectedSpeedColor
            speed100Button.backgroundTintList = notSelectedSpeedColor
            speed125Button.backgroundTintList = notSelectedSpeedColor
            speed150Button.backgroundTintList = notSelectedSpeedColor
            speed175Button.backgroundTintList = notSelectedSpeedColor
            speed200Button.backgroundTintList = notSelectedSpeedColor
            // Runs after the reset, so the chosen button ends with the selected tint even though
            // the lines above also reset it.
            buttonToTint?.backgroundTintList = selectedSpeedColor
        }

        /**
         * Reads the night bits of the sheet's current resource configuration. UI_MODE_NIGHT_NO and
         * UI_MODE_NIGHT_UNDEFINED both give false, so an undefined mode gets the light-theme text
         * colors.
         */
        private fun isDarkMode(speedSheet: SpeedSheet): Boolean {
            // The mask drops the UI mode type bits that share the uiMode field with the night
            // bits, leaving only the night setting to compare.
            val nightModeFlags: Int =
                speedSheet.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Handles the 0.25x preset in four steps: notify, retint, store, move the slider. Each
         * sibling handler takes its buttons in a different positional order, with the clicked
         * button second. The lambdas in onViewCreated match these orders, so reordering parameters
         * here means reordering the matching call too. view is the clicked view handed over by the
         * click lambda.
         */
        private fun onSpeed025Click(
            speedSheet: SpeedSheet,
            speed025Button: MaterialButton,
            speedSheetSlider: Slider,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            // The listener gets the exact preset value directly, not a value read back from the
            // slider.
            speedSheet.listener?.onSpeedChanged(0.25f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed025Button,
            )
            // Stored as a Double equal to the Float sent to the listener, so both hold the same
            // preset.
            speedSheet.speed = 0.25
            // Material Slider reports a value set from code to its change listeners with fromUser
            // false. When such a call reaches applySpeed it only rewrites the label, so the
            // listener is not told twice and the tint set above stays.
            speedSheetSlider.value = 0.25f
        }

        /**
         * Same four steps for 0.5x. Here speed050Button comes second and speed025Button third.
         */
        private fun onSpeed050Click(
            speedSheet: SpeedSheet,
            speed050Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            // 0.5f is what the slider path would show as the text 0.50, the key applySpeed uses
            // for this same button.
            speedSheet.listener?.onSpeedChanged(0.5f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed050Button,
            )
            speedSheet.speed = 0.5
            speedSheetSlider.value = 0.5f
        }

        /**
         * 0.75x preset. speed075Button is second, and speed050Button now follows
         * notSelectedSpeedColor in the list.
         */
        private fun onSpeed075Click(
            speedSheet: SpeedSheet,
            speed075Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            // Notifies before any view changes, as the other preset handlers do.
            speedSheet.listener?.onSpeedChanged(0.75f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed075Button,
            )
            speedSheet.speed = 0.75
            speedSheetSlider.value = 0.75f
        }

        /**
         * 1.0x preset, the normal rate. The listener gets 1.0f and the slider moves to 1.0f, which
         * applySpeed would format as 1.00.
         */
        private fun onSpeed100Click(
            speedSheet: SpeedSheet,
            speed100Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            speedSheet.listener?.onSpeedChanged(1.0f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed100Button,
            )
            speedSheet.speed = 1.0
            speedSheetSlider.value = 1.0f
        }

        /**
         * 1.25x preset. speed125Button is second; speed100Button joins the list of buttons to
         * reset.
         */
        private fun onSpeed125Click(
            speedSheet: SpeedSheet,
            speed125Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            speedSheet.listener?.onSpeedChanged(1.25f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed125Button,
            )
            speedSheet.speed = 1.25
            speedSheetSlider.value = 1.25f
        }

        /**
         * 1.5x preset, with speed150Button second and speed125Button back among the reset buttons.
         */
        private fun onSpeed150Click(
            speedSheet: SpeedSheet,
            speed150Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            speedSheet.listener?.onSpeedChanged(1.5f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed150Button,
            )
            speedSheet.speed = 1.5
            speedSheetSlider.value = 1.5f
        }

        /**
         * 1.75x preset. speed175Button is second, and speed150Button and speed200Button close the
         * list.
         */
        private fun onSpeed175Click(
            speedSheet: SpeedSheet,
            speed175Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed200Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            speedSheet.listener?.onSpeedChanged(1.75f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed175Button,
            )
            speedSheet.speed = 1.75
            speedSheetSlider.value = 1.75f
        }

        /**
         * 2.0x preset, the highest button. Its lambda passes speed175Button last before the
         * colors.
         */
        private fun onSpeed200Click(
            speedSheet: SpeedSheet,
            speed200Button: MaterialButton,
            speedSheetSlider: Slider,
            speed025Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            selectedSpeedColor: ColorStateList,
            view: View,
        ) {
            speedSheet.listener?.onSpeedChanged(2.0f)
            tintButtons(
                speed025Button,
                notSelectedSpeedColor,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                selectedSpeedColor,
                buttonToTint = speed200Button,
            )
            speedSheet.speed = 2.0
            // The slider must accept 2.0f for this handler to move it. The same holds for each
            // preset value set in the handlers above.
            speedSheetSlider.value = 2.0f
        }

        /**
         * Formats the value with two decimals. For user changes, that text is both the label and
         * the key for choosing which preset button to highlight. Matching on text instead of
         * comparing floats lets a value that rounds to a preset count as that preset: 1.499f
         * formats to 1.50 and selects the 1.5x button, while 1.3f formats to 1.30, falls to else
         * and leaves every button unselected.
         */
        private fun applySpeed(
            speedSheet: SpeedSheet,
            speedSheetValueText: TextView,
            speed025Button: MaterialButton,
            speed050Button: MaterialButton,
            speed075Button: MaterialButton,
            speed100Button: MaterialButton,
            speed125Button: MaterialButton,
            speed150Button: MaterialButton,
            speed175Button: MaterialButton,
            speed200Button: MaterialButton,
            notSelectedSpeedColor: ColorStateList,
            selectedSpeedColor: ColorStateList,
            speedSheetSlider: Slider,
            value: Float,
            fromUser: Boolean,
        ) {
            // Only the else branch yields a value for formattedText. The user branch sets its own
            // label and returns before the shared assignment below.
            val formattedText: String = if (fromUser) {
                // The raw slider float is reported, not the rounded text, so a value between
                // presets reaches the listener unchanged.
                speedSheet.listener?.onSpeedChanged(value)
                // Locale.US fixes the decimal separator as a dot. Under a locale that uses a comma
                // the text would read 1,50, and no branch below could match.
                val text: String = String.format(Locale.US, "%.2f", value)
                // The label shows the rounded text, so label and listener can differ past two
                // decimals: 1.234f is sent as is but shown as 1.23.
                speedSheetValueText.text = text
                // Eight branches plus else, all calling tintButtons with the same arguments except
                // buttonToTint. The else branch clears the selection, so a value off every preset
                // never leaves an old button highlighted.
                when (text) {
                    "0.25" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed025Button,
                    )
                    "0.50" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed050Button,
                    )
                    "0.75" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed075Button,
                    )
                    "1.00" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed100Button,
                    )
                    "1.25" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed125Button,
                    )
                    "1.50" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed150Button,
                    )
                    "1.75" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed175Button,
                    )
                    "2.00" -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = speed200Button,
                    )
                    else -> tintButtons(
                        speed025Button,
                        notSelectedSpeedColor,
                        speed050Button,
                        speed075Button,
                        speed100Button,
                        speed125Button,
                        speed150Button,
                        speed175Button,
                        speed200Button,
                        selectedSpeedColor,
                        buttonToTint = null,
                    )
                }
                // Leaves the function here, so the assignment after the if never runs for user
                // changes. The label was already set above.
                return
            } else {
                // A change reported with fromUser false yields only the label text: no listener
                // call and no retint, so any tint a button click set is kept.
                String.format(Locale.US, "%.2f", value)
            }
            // Reached only when fromUser is false, writing the same two-decimal text the user
            // branch would show.
            speedSheetValueText.text = formattedText
        }
    }

    /**
     * Implemented by the context the sheet attaches to. It receives speeds as Float both from
     * preset taps and from user slider changes.
     */
    interface SpeedListener {
        /**
         * From applySpeed it gets the raw slider value, which need not be one of the eight
         * presets.
         */
        fun onSpeedChanged(speed: Float)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Log.d("CleanTube", "Speed Sheet OnCreateView")
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.sheet_speed, container, false)
    }

    /**
     * Runs after onCreateView has returned the inflated sheet. Every lookup assumes the
     * sheet_speed layout has these ids with these view types; a missing id gives null, which fails
     * at the non-null local.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val speedSheetTitle: TextView = view.findViewById(R.id.speedSheetTitle)
        val speedSheetSlider: Slider = view.findViewById(R.id.speedSheetSlider)
        val speedSheetValueText: TextView = view.findViewById(R.id.speedSheetValueText)
        val speed025Button: MaterialButton = view.findViewById(R.id.speed025Button)
        val speed050Button: MaterialButton = view.findViewById(R.id.speed050Button)
        val speed075Button: MaterialButton = view.findViewById(R.id.speed075Button)
        val speed100Button: MaterialButton = view.findViewById(R.id.speed100Button)
        val speed125Button: MaterialButton = view.findViewById(R.id.speed125Button)
        val speed150Button: MaterialButton = view.findViewById(R.id.speed150Button)
        val speed175Button: MaterialButton = view.findViewById(R.id.speed175Button)
        val speed200Button: MaterialButton = view.findViewById(R.id.speed200Button)
        // Both tints are built once per view creation and captured by every click lambda and the
        // slider listener, so all of them use the same two colors. Nothing here tints a button at
        // creation, so the buttons keep their layout styling until the first click or slider
        // change.
        val selectedSpeedColor: ColorStateList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.cleanBlack))
        val notSelectedSpeedColor: ColorStateList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.main_gray))
        // Each lambda passes this fragment and its captured views in the order its handler
        // declares, and it is the clicked button.
        speed025Button.setOnClickListener {
            onSpeed025Click(
                this, speed025Button, speedSheetSlider, notSelectedSpeedColor, speed050Button,
                speed075Button, speed100Button, speed125Button, speed150Button, speed175Button,
                speed200Button, selectedSpeedColor, it,
            )
        }
        speed050Button.setOnClickListener {
            onSpeed050Click(
                this, speed050Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed075Button, speed100Button, speed125Button, speed150Button, speed175Button,
                speed200Button, selectedSpeedColor, it,
            )
        }
        speed075Button.setOnClickListener {
            onSpeed075Click(
                this, speed075Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed100Button, speed125Button, speed150Button, speed175Button, speed200Button,
                selectedSpeedColor, it,
            )
        }
        speed100Button.setOnClickListener {
            onSpeed100Click(
                this, speed100Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed075Button, speed125Button, speed150Button, speed175Button, speed200Button,
                selectedSpeedColor, it,
            )
        }
        speed125Button.setOnClickListener {
            onSpeed125Click(
                this, speed125Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed075Button, speed100Button, speed150Button, speed175Button, speed200Button,
                selectedSpeedColor, it,
            )
        }
        speed150Button.setOnClickListener {
            onSpeed150Click(
                this, speed150Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed075Button, speed100Button, speed125Button, speed175Button, speed200Button,
                selectedSpeedColor, it,
            )
        }
        speed175Button.setOnClickListener {
            onSpeed175Click(
                this, speed175Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed075Button, speed100Button, speed125Button, speed150Button, speed200Button,
                selectedSpeedColor, it,
            )
        }
        // Last of the eight wirings. Together they give each button its own handler rather than
        // one shared one.
        speed200Button.setOnClickListener {
            onSpeed200Click(
                this, speed200Button, speedSheetSlider, speed025Button, notSelectedSpeedColor,
                speed050Button,
                speed075Button, speed100Button, speed125Button, speed150Button, speed175Button,
                selectedSpeedColor, it,
            )
        }

        // set colors
        if (isDarkMode(this)) {
            // In night mode the title and value text are white. Otherwise both use the same dark
            // color as the selected button tint.
            speedSheetTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            speedSheetValueText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            speedSheetTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.cleanBlack))
            speedSheetValueText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cleanBlack))
        }

        // plug sliderChangeListener
        speedSheetSlider.addOnChangeListener(
            SliderChangeListener(
                this,
                speedSheetValueText,
                speed025Button,
                speed050Button,
                speed075Button,
                speed100Button,
                speed125Button,
                speed150Button,
                speed175Button,
                speed200Button,
                notSelectedSpeedColor,
                selectedSpeedColor,
            ),
        )
    }

    /**
     * Takes the listener from the context the fragment attaches to. A sheet shown by a host that
     * does not implement SpeedListener fails here, before onCreateView runs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A plain cast rather than a safe cast, so a wrong host throws instead of leaving
            // listener null.
            listener = context as SpeedListener
        } catch (e: ClassCastException) {
            // Rethrown with a message naming the context. The original exception is not attached
            // as the cause.
            throw ClassCastException("$context must implement SpeedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared after super.onDetach so the sheet drops its reference to the host. Later safe
        // calls on listener do nothing.
        listener = null
    }
}
