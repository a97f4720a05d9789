package com.here.chat.common.callback

/** A part of the app that others find through ModuleRegistry by the interface it implements. */
interface Module
