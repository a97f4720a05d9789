/*
 * Toggles HomeActivity's map between partial and full display. It switches to MAP_SHOW_ALL only
 * when the state is MAP_SHOW_PART and the partial map is actually shown; otherwise it sets
 * MAP_SHOW_PART and refreshes the map.
 */
package com.here.chat.ui

import android.view.View

class MapToggleClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Both conditions are needed. A MAP_SHOW_PART state whose map is not yet shown falls to
        // the else branch.
        if (activity.locateState == com.here.chat.ui.HomeActivity.LocateState.MAP_SHOW_PART
                && activity.isMapPartShown()) {
            activity.setLocateState(com.here.chat.ui.HomeActivity.LocateState.MAP_SHOW_ALL)
        } else {
            activity.setLocateState(com.here.chat.ui.HomeActivity.LocateState.MAP_SHOW_PART)
            activity.refreshMapView()
        }
        // The same event is logged on either branch.
        com.here.chat.stat.StatSdk.trackPageEvent(com.here.chat.stat.StatConstants.Pages.HOME_MAP, com.here.chat.stat.StatConstants.HomeMap.TO_INIT_STATUS)
    }
}
