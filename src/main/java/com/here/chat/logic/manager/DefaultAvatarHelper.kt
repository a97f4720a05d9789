/*
 * Maps an index to one of nine default contact avatar drawables.
 */
package com.here.chat.logic.manager

import com.here.chat.R

object DefaultAvatarHelper {

    private val avatarIds: Array<Int> = arrayOf(
            R.drawable.default_contact_avatar0,
            R.drawable.default_contact_avatar1,
            R.drawable.default_contact_avatar2,
            R.drawable.default_contact_avatar3,
            R.drawable.default_contact_avatar4,
            R.drawable.default_contact_avatar5,
            R.drawable.default_contact_avatar6,
            R.drawable.default_contact_avatar7,
            R.drawable.default_contact_avatar8
    )


    fun getAvatarRes(respId: Int): Int {
        // respId is used directly as the index, so it must be 0 to 8; any other value throws
        // ArrayIndexOutOfBoundsException.
        return avatarIds[respId]
    }

}
