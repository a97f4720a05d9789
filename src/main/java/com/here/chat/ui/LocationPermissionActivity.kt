/*
 * Entrance screen that asks for location access and opens HomeActivity once the system location
 * service is on and the app holds the location permissions. The button goes through
 * LocationPermissionHelper, whose result is forwarded from onRequestPermissionsResult.
 * checkAndProceed sends the user to location settings or general settings, depending on which
 * condition is missing. onResume rebuilds the texts from a preference flag that marks the page as
 * already shown, and onActivityResult re-checks after the location settings screen. The back key
 * is consumed and never closes this screen.
 */
package com.here.chat.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import permissions.dispatcher.PermissionUtils
import com.here.chat.R
import com.here.chat.common.text.PrefUtils
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.daltavia.utils.DaltaviaLog

class LocationPermissionActivity : BaseActivity(), BaseActivity.EntranceMarker {
    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, LocationPermissionActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * 检测系统的位置服务是否开启
         *
         * @param context Context
         * @return 系统的位置服务是否开启
         */
        fun isLocationEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            DaltaviaLog.verbose("LocationPermissionActivity", " gps enabled: $gpsProvider" + " network location provider enabled: $networkProvider")
            // The service counts as on if either the GPS or the network provider is enabled.
            return gpsProvider || networkProvider
        }

        /**
         * 检测应用的位置权限是否开启
         *
         * @param context Context
         * @return 应用的位置权限是否开启
         */
        fun hasLocationPermission(context: Context): Boolean {
            // Both the fine and the coarse location permissions must be granted.
            return PermissionUtils.hasSelfPermissions(context, *arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_location_permission)
        setTransparentStatusBar()
        findViewById<Button>(R.id.setting_btn).setOnClickListener {
            // Requests the permissions through LocationPermissionHelper; its result comes back
            // through onRequestPermissionsResult.
            LocationPermissionHelper.requestLocationPermission(this@LocationPermissionActivity)
            StatSdk.trackPageEvent(StatConstants.Pages.LOCATION_AUTHORITY, StatConstants.LocationAuthority.INIT_LOCATION)
        }
        StatSdk.trackPageEventWithContent(StatConstants.Pages.LOCATION_AUTHORITY, StatConstants.LocationAuthority.EXPOSURE, "获取位置权限页面曝光")
    }

    override fun onResume() {
        super.onResume()

        // False on the first visit, so the first resume keeps the layout's default texts unless
        // the location service is off.
        val isShowLocationGuide = PrefUtils.getBoolean("displayed_location_privacy_dialog", false)
        val locationEnabled = LocationPermissionActivity.isLocationEnabled(this)
        // On later visits, any missing condition switches to the "no permission" texts; if nothing
        // is missing, the screen goes home.
        if (isShowLocationGuide) {
            // 已显示过本页面
            if (!(hasLocationPermission(this) && locationEnabled)) {
                // 权限没开启
                findViewById<TextView>(R.id.tv_title_location_permission).text = getString(R.string.location_no_title)
                findViewById<TextView>(R.id.get_permission_des_tv).text = getString(R.string.location_no_des)
                findViewById<ImageView>(R.id.iv_location_permission).setImageDrawable(resources.getDrawable(R.drawable.ic_get_location_permission))
                findViewById<Button>(R.id.setting_btn).setText(R.string.get_my_location)
            } else {
                goHome()
            }
        }

        // 系统位置服务未开启
        if (!locationEnabled) {
            // Runs after the block above, so when the service is off these texts replace the "no
            // permission" ones.
            findViewById<TextView>(R.id.tv_title_location_permission).text = getString(R.string.location_all_no_title)
            findViewById<TextView>(R.id.get_permission_des_tv).text = getString(R.string.location_all_no_des)
            findViewById<ImageView>(R.id.iv_location_permission).setImageDrawable(resources.getDrawable(R.drawable.ic_not_location_permission))
            findViewById<Button>(R.id.setting_btn).setText(R.string.obtain_my_location)
        }

        // 置为已显示过
        PrefUtils.putBoolean("displayed_location_privacy_dialog", true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationPermissionHelper.handleLocationPermissionResult(this, requestCode, grantResults)
    }

    fun checkAndProceed() {
        // The service check comes first: if location is off, the location source settings open
        // with request code 1. Only when the service is on but permission is missing do general
        // settings open, without a result.
        val locationEnabled = LocationPermissionActivity.isLocationEnabled(this)
        val hasLocationPermission = hasLocationPermission(this)

        if (!locationEnabled || !hasLocationPermission) {
            if (!locationEnabled) {
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
            } else if (!hasLocationPermission) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        } else {
            goHome()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 marks the return from location settings; it goes home only if the service
        // and the permission are now both available. onResume also re-checks on that return.
        if (requestCode == 1 && LocationPermissionActivity.isLocationEnabled(this) && hasLocationPermission(this)) {
            goHome()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun goHome() {
        // Finishes after starting HomeActivity, so back does not lead here again.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed here, so it never closes this screen; other keys keep their
        // default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
