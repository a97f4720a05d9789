/*
 * Exception whose message is the permission description, empty by default.
 */
package com.here.chat.logic.manager

class PermissionException(permissionDesc: String=""): Exception(permissionDesc)
