/*
 * Runs a three-page tutorial in a pager, fades in a Go button once the last page is reached, and
 * then opens the scanner to pick a device. The scanner's result either names a saved device by
 * database id, which is rebuilt from the DEVICE table, or carries a serialized Device directly.
 * The device is then reported to Firebase Analytics, passed to the update check and handed to
 * MainActivity in a fresh task. Pages are cached in the fragments list, whose size also sets the
 * adapter's page count.
 */
package com.renbeno.lazymouse2.Main

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button

import com.renbeno.lazymouse2.Connection.Scanning.Device
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity
import com.renbeno.lazymouse2.Helper
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper
import com.renbeno.lazymouse2.R
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.Serializable

class TutorialActivity : AppCompatActivity() {

    private val TAG = "TutScreen"
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Guards showGoButton so the fade-in runs once, even if the last page is selected again later.
     */
    private var hasFinished: Boolean = false

    /**
     * Pages by position, filled lazily by createFragment. The fixed size of 3 is also the pager's
     * page count.
     */
    private lateinit var fragments: MutableList<Fragment?>
    private lateinit var pager: ViewPager
    private lateinit var goBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_TipsTheme)
        setContentView(R.layout.activity_tutorial)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Must be set before the adapter is attached, because getCount reads fragments.size.
        fragments = MutableList(3) { _ -> null }

        pager = findViewById(R.id.pager)
        pager.adapter = Adapter(supportFragmentManager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Index 2 is the last of the three pages.
            override fun onPageSelected(pos: Int) {
                if (pos == 2) showGoButton()
            }

        })

        goBtn = findViewById(R.id.go)
        goBtn.setOnClickListener(this::onClick)
    }

    fun onClick(view: View) {
        when (view.id) {
            // Request code 0 is the one onActivityResult checks for.
            R.id.go -> startActivityForResult(Intent(this, ScannerActivity::class.java), ScannerActivity.REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other outcome, including a cancelled scan, only logs a failure.
        if (requestCode == ScannerActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The !! throws if the result has no intent or no action, so a successful result must
            // always carry an action.
            Helper.log(Log.DEBUG, TAG, "Connection Action: " + data?.action!!)
            val analyticsParams = Bundle()

            var device: Device? = null
            // Any action other than device_id_action is treated as carrying a serialized Device
            // under device_key.
            when (data?.action) {
                "device_id_action" -> {
                    // A missing extra yields -1, which the query below then looks up as an id.
                    val deviceId: Long = data?.getLongExtra("device_id_key", -1) as Long
                    val databaseHelper = LazyMouseDatabaseHelper(this)

                    val deviceQueryCursor: Cursor = databaseHelper.readableDatabase.query("DEVICE", LazyMouseDatabaseHelper.ALL_COLUMNS,
                            "_id = ?", arrayOf("$deviceId"), null, null, null, null)

                    // When no row matches, device stays null and nothing else happens beyond
                    // closing the cursor and the database helper.
                    if (deviceQueryCursor.moveToFirst()) {
                        val deviceName = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("HOST_NAME"))
                        val ip = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("IP"))
                        val srceenSize = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("SCREEN_SIZE"))
                        val desktopWallpaper = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("WALLPAPER_PATH"))
                        val screenDpi = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("SCREEN_DPI"))
                        val serverVersion = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("SERVER_VERSION"))
                        val androidMinVersion = deviceQueryCursor.getString(deviceQueryCursor.getColumnIndex("MIN_ANDROID_VERSION"))
                        val securityOption = deviceQueryCursor.getInt(deviceQueryCursor.getColumnIndex("SECURITY_OPTION"))

                        device = Device(deviceName, ip)
                        device.screenDpi = Device.LazyPoint.fromString(screenDpi)
                        device.screenSize = Device.LazyPoint.fromString(srceenSize)
                        device.desktopWallpaperPath = desktopWallpaper
                        device.serverVersion = serverVersion
                        device.minAndroidVersion = androidMinVersion
                        // Keeps the table id so the device is known to be a saved one.
                        device.id = deviceId
                        device.securityOption = securityOption

                        Helper.log(Log.DEBUG, TAG, "Connection build with: $deviceName")
                        analyticsParams.putString("device_type", "saved device")
                        Helper.log(Log.DEBUG, TAG, "Building connect with saved Device")
                    }
                    deviceQueryCursor.close()
                    databaseHelper.close()
                }
                else -> {
                    // The non-null cast throws if device_key is absent.
                    device = data?.getSerializableExtra("device_key") as Device
                    // Id -1 sets this device apart from saved ones, whose id comes from the table.
                    device.id = -1
                    analyticsParams.putString("device_type", "normal device")
                    Helper.log(Log.DEBUG, TAG, "Building connect with normal Device")
                }
            }
            if (device != null) {
                // Maps the stored option to an analytics label. For example, 1 gives pin_code, and
                // unknown values fall back to open.
                val loginMethod = when (device.securityOption) {
                    Device.OPEN -> "open"
                    Device.PIN_CODE -> "pin_code"
                    Device.ASK_BEFORE_CONNECT -> "ask_before_connect"
                    else -> "open"
                }
                analyticsParams.putString("login_method", loginMethod)
                Helper.log(Log.INFO, TAG, "Device security method: $loginMethod")

                Helper.logEvent(firebaseAnalytics, "connection_build", analyticsParams)

                // Runs before MainActivity is started, using the versions carried by the device.
                Helper.requestUpdateIfNeeded(this, device.ip, device.serverVersion, device.minAndroidVersion)


                Helper.log(Log.DEBUG, TAG, "Connection built successfully")

                val mainIntent = Intent(this, MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the current task, so Back from MainActivity
                // does not return to the tutorial.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // The cast picks the Serializable overload of putExtra.
                mainIntent.putExtra("device_extra", device as Serializable)
                startActivity(mainIntent)
            }

        } else {
            Helper.log(Log.INFO, TAG, "Connection failed")
        }
    }

    private fun showGoButton() {
        if (hasFinished) return
        hasFinished = true
        // The tutorial has been gone through: the next launch opens the welcome screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_first_time", false).apply()
        goBtn.visibility = View.VISIBLE
        // Starts fully transparent and reaches full opacity over 1000 ms.
        goBtn.alpha = 0f
        goBtn.animate().alpha(1f).setDuration(1000)
    }

    /**
     * Returns the cached page at pos or builds it: 0 is download, 1 is install, and any other
     * index is connect. For example, the first getItem(2) builds the connect page and stores it in
     * fragments[2], and later calls for 2 get that same instance back.
     */
    fun createFragment(pos: Int): Fragment {
        var fragment = fragments[pos]
        if (fragment == null) {
            when (pos) {
                0 -> fragment = TutorialFragment.getInstance(R.drawable.tip_download_icon,
                        getString(R.string.download),
                        getString(R.string.tip_download_primary),
                        getString(R.string.tip_download_secondary))
                1 -> fragment = TutorialFragment.getInstance(R.drawable.tip_install_icon,
                        getString(R.string.install),
                        getString(R.string.tip_install_primary),
                        getString(R.string.tip_install_secondary))
                else -> fragment = TutorialFragment.getInstance(R.drawable.tip_connect_icon,
                        getString(R.string.connect),
                        getString(R.string.tip_connect_primary),
                        getString(R.string.tip_connect_secondary))
            }
        }
        fragments[pos] = fragment

        return fragment
    }

    /**
     * Inner so it can reach createFragment and fragments of the enclosing activity.
     */
    inner class Adapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm) {
        override fun getItem(pos: Int): Fragment = createFragment(pos)

        /**
         * Always 3, the size fixed in onCreate.
         */
        override fun getCount() = fragments.size
    }
}
