package app.cast

import M2.a_2
import M2.b_2
import M2.c_2
import M2.d_2
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dralalor.aderaser.CastControlPage
import com.dralalor.aderaser.CastLinkPage
import com.dralalor.aderaser.R

// The names and description URLs of the devices found, index-aligned, shared through ItemQueues
@Suppress("UNCHECKED_CAST")
private val deviceNames = ItemQueues.getDeviceNames() as MutableList<String>
@Suppress("UNCHECKED_CAST")
private val deviceUrls = ItemQueues.getDeviceUrls() as MutableList<String>

class CastDevicesSheet: BottomSheetDialogFragment(), DeviceListAdapter.DeviceItemClickListener {

    // newInstance is used to open the sheet
    companion object {
        fun newInstance(): CastDevicesSheet {
            return CastDevicesSheet()
        }

        // Adds a discovered device once and refreshes the list, both on the UI thread
        private fun addDeviceAndRefresh(sheet: CastDevicesSheet, adapter: DeviceListAdapter, deviceName: String, deviceUrl: String) {
            // The RecyclerView reads the lists, so they change only on the UI thread, and only
            // while the sheet is attached to an activity.
            sheet.activity?.runOnUiThread{
                // Only the name is checked, so a second device that reports an already-listed name
                // is ignored along with its address.
                if (!deviceNames.contains(deviceName)){
                    deviceNames.add(deviceName)
                    // deviceUrls must stay index-aligned with deviceNames, because a tapped row's
                    // position is used to look up its address here.
                    deviceUrls.add(deviceUrl)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Appends a placeholder row and a matching address entry so both lists keep the same length;
     * it does not refresh the adapter itself.
     */
    object NoDevicesHandler : (d_2) -> Unit {
        override fun invoke(p1: d_2) {
            deviceNames.add("No Devices have been found")
            deviceUrls.add("Null")
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The deviceNames is the variable that contains names discovered as devices and is passed to the adapter
        val devicesRV = view.findViewById<RecyclerView>(R.id.devices)
        devicesRV.layoutManager = LinearLayoutManager(view.context)
        val devicesAdapter = DeviceListAdapter(view.context, deviceNames)
        val castAlertItem = view.findViewById<ConstraintLayout>(R.id.cast_alert_item)

        // Launcher for the cast link page
        val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

        // This listener opens the cast code page
        castAlertItem.setOnClickListener { clicked -> openCastCodePage(view, startForResult, clicked) }
        devicesAdapter.setOnItemClickListener(this)
        devicesRV.adapter = devicesAdapter

        // Every reported device goes through addDeviceAndRefresh, so duplicate names are dropped
        // before reaching the list.
        val listener = a_2.a({ device: d_2 ->
            addDeviceAndRefresh(this, devicesAdapter, device.i(), device.a())
        }, { device: d_2 ->
            activity?.runOnUiThread {
                NoDevicesHandler(device)
                devicesAdapter.notifyDataSetChanged()
            }
        })

        val discoveryManager: b_2 = c_2.b()
        discoveryManager.b(listener)
        discoveryManager.a()
        discoveryManager.start()
        // The DIAL service type URN defined by the DIAL protocol.
        discoveryManager.c("urn:dial-multiscreen-org:service:dial:1")

        super.onViewCreated(view, savedInstanceState)
    }

    // This onItemClick method calls the intent that opens  the castcontrolpage
    override fun onItemClick(view: View?, position: Int) {
        // A row that is being removed or laid out has no position to look up.
        if (view != null && position != RecyclerView.NO_POSITION) {
            // The position is used as an index into deviceUrls, which relies on that list staying
            // aligned with the adapter's deviceNames.
            val loungeClient = LoungeClient()

            // Sets the application URL of the selected device
            loungeClient.connectFromSsdp(deviceUrls[position]) {
                Log.d("CastDIAL", "Reached Application URL")

                // Gets the device info, once the application URL is stored
                loungeClient.getDeviceInfo {  applicationXML ->
                    Log.d("CastDIAL", "Reached Get Device Info")
                    // Extract the screen ID from device info and put it into the fetch lounge token
                    loungeClient.parseDeviceXml(applicationXML) { screenID ->
                        Log.d("CastDIAL", "Reached Parse XML")
                        // Screen id is parsed and finally the token is gotten
                        loungeClient.fetchLoungeToken(screenID) {
                            // Once the token is gotten the control page is opened
                            Log.d("CastDIAL", "Reached Get Lounge Token")
                            // Reached only from the innermost callback, so the control page opens
                            // after the token step reports back; each step needs the result of the
                            // one before it.
                            startActivity(Intent(view.context, CastControlPage::class.java))
                        }
                    }
                }
            }
        }
    }

    // This is just the opening of the cast code page
    // This shows up when the user clicks the alert box in the bottom sheet
    // This just launches the intent of the CastLinkPage class
    private fun openCastCodePage(view: View, launchResult: ActivityResultLauncher<Intent>, clicked: View) {
        launchResult.launch(Intent(view.context, CastLinkPage::class.java))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cast_device_dialog, container, false)
    }
}
