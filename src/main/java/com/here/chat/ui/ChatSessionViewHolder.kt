/*
 * Gives chat session rows a named holder type that adds nothing to BaseViewHolder.
 */
package com.here.chat.ui

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder

class ChatSessionViewHolder(view: View) : BaseViewHolder(view)
