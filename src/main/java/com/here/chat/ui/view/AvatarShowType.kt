/*
 * Names the two sizes an avatar can be shown at.
 */
package com.here.chat.ui.view

enum class AvatarShowType {
    SMALL, BIG
}
