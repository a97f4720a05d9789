/*
 * Wraps a ContactBean as a list row, or makes a section header row from a title string.
 */
package com.here.chat.ui.adapter

import com.chad.library.adapter.base.entity.SectionEntity
import com.here.chat.common.hereapi.bean.ContactBean

class ContactsItem : SectionEntity<ContactBean> {
    constructor(data: ContactBean)
        : super(data)

    constructor(isHeader: Boolean, header: String?) : super(isHeader, header)
}
