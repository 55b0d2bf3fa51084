/*
 * Serves as the app's start screen. On first launch it forwards to the tutorial and closes.
 * Otherwise it offers an install intro or a device scan. The scan result becomes a Device, taken
 * either straight from the intent or rebuilt from a saved DEVICE row by id. The device is then
 * logged to analytics with its type and login method, passed to Helper.requestUpdateIfNeeded, and
 * handed to MainActivity in a fresh task.
 */
package com.renbeno.lazymouse2.Main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.util.Log
import android.view.View

import com.renbeno.lazymouse2.Connection.Scanning.Device
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity
import com.renbeno.lazymouse2.Helper
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper
import com.renbeno.lazymouse2.R
import com.google.firebase.analytics.FirebaseAnalytics

class WelcomeActivity : AppCompatActivity() {

    private val TAG = "WelcomeScrren"
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in effect before the layout is
        // inflated.
        setTheme(R.style.AppTheme_WelcomeTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcom_acitivity)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // first time open the app
        if (prefs.getBoolean("pref_first_time", true)) {
            // A missing pref_first_time key defaults to true, so a fresh install always goes to
            // the tutorial.
            val intent = Intent(this, TutorialActivity::class.java)
            startActivity(intent)
            // Finishing removes this screen from the back stack, so Back from the tutorial does
            // not return here.
            finish()
        }

    }

    fun onClick(v:View) {
        // Clicks from views with any other id are ignored.
        when(v.id) {
            R.id.connect-> connect()
            R.id.install->install()
        }
    }

    fun install() {
        startActivity(Intent(this, IntroActivity::class.java))
    }

    fun connect() {
        val intent = Intent(this, ScannerActivity::class.java)
        // The scanner's answer comes back through onActivityResult, matched by this same request
        // code.
        startActivityForResult(intent, ScannerActivity.REQUEST_CODE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both a non-OK result and a result for another request code fall through to the failure
        // log at the end.
        if (requestCode == ScannerActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            var device: Device? = null
            Helper.log(Log.DEBUG, TAG, "Connection Action: " + data?.action!!)

            var bundle = Bundle()
            // The intent action decides where the device comes from. Any unknown action is treated
            // the same as device_action.
            when (data?.action) {
                "device_action" -> {
                    device = data?.getSerializableExtra("device_key") as Device
                    // An id of -1 separates a freshly scanned device from one rebuilt from a saved
                    // row, which keeps its row id.
                    device?.id = -1
                    bundle.putString("device_type", "normal device")
                    Helper.log(Log.DEBUG, TAG, "Building connect with normal Device")
                }
                "device_id_action" -> {
                    // If the extra is missing, the id becomes -1 and is used in the query as is.
                    var id = data?.getLongExtra("device_id_key", -1)!!

                    val dbHelper = LazyMouseDatabaseHelper(this)
                    val db = dbHelper.readableDatabase

                    //Cursor
                    val cursor = db.query("DEVICE",
                            LazyMouseDatabaseHelper.ALL_COLUMNS,
                            "_id = ?", arrayOf("" + id.toString()),
                            null, null, null, null)

                    // When no row matches, device stays null. The let block below is then skipped,
                    // so nothing starts and no failure is logged.
                    if (cursor.moveToFirst()) {

                        val hostName = cursor.getString(cursor.getColumnIndex("HOST_NAME"))
                        val ip = cursor.getString(cursor.getColumnIndex("IP"))
                        val screenSize = cursor.getString(cursor.getColumnIndex("SCREEN_SIZE"))
                        val wallpaperPath = cursor.getString(cursor.getColumnIndex("WALLPAPER_PATH"))
                        val screenDpi = cursor.getString(cursor.getColumnIndex("SCREEN_DPI"))
                        val serverVersion = cursor.getString(cursor.getColumnIndex("SERVER_VERSION"))
                        val minAndroidVersion = cursor.getString(cursor.getColumnIndex("MIN_ANDROID_VERSION"))
                        val securityInt: Int = cursor.getInt(cursor.getColumnIndex("SECURITY_OPTION"))

                        device = Device(hostName, ip)
                        // Screen DPI and size are stored as strings and parsed back with
                        // LazyPoint.fromString.
                        device?.setScreenDpi(Device.LazyPoint.fromString(screenDpi))
                        device?.setScreenSize(Device.LazyPoint.fromString(screenSize))
                        device?.setDesktopWallpaperPath(wallpaperPath)
                        device?.serverVersion = serverVersion
                        device?.minAndroidVersion = minAndroidVersion
                        device?.id = id
                        device?.securityOption = securityInt

                        Helper.log(Log.DEBUG, TAG, "Connection build with: " + hostName)

                        bundle.putString("device_type", "saved device")
                        Helper.log(Log.DEBUG, TAG, "Building connect with saved Device")
                    }



                    // The cursor and the database helper are closed whether or not a row was
                    // found.
                    cursor.close()
                    dbHelper.close()
                }
                else -> {
                    device = data?.getSerializableExtra("device_key") as Device
                    device?.id = -1
                    bundle.putString("device_type", "normal device")
                    Helper.log(Log.DEBUG, TAG, "Building connect with normal Device")
                }
            }


            // This block runs only when one of the branches above produced a device.
            device?.let {
                // The default of "open" also covers any security option not listed below.
                var deviceSecurityType = "open"
                when (it.securityOption) {
                    Device.OPEN -> deviceSecurityType = "open"
                    Device.PIN_CODE -> deviceSecurityType = "pin_code"
                    Device.ASK_BEFORE_CONNECT -> deviceSecurityType = "ask_before_connect"
                }

                bundle.putString("login_method", deviceSecurityType)
                Helper.log(Log.INFO, TAG, "Device security method: " + deviceSecurityType)

                Helper.logEvent(firebaseAnalytics, "connection_build", bundle)

                Helper.requestUpdateIfNeeded(this, it.getIp()
                        ,it.getServerVersion(),it.getMinAndroidVersion())

                Helper.log(Log.DEBUG, TAG, "Connection built successfully")

                val intent = Intent(this, MainActivity::class.java)
                // Using CLEAR_TASK together with NEW_TASK starts MainActivity in a new task and
                // drops this activity, so Back does not come back to the welcome screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK.or(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The device goes to MainActivity as the device_extra extra.
                intent.putExtra("device_extra", it)
                startActivity(intent)
            }

        } else {
            // This line is also reached for a cancelled scan.
            Helper.log(Log.INFO, TAG, "Connection failed")
        }

    }


}
