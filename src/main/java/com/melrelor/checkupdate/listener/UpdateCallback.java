/*
 * Empty type with no methods; the update screen only passes an anonymous instance to AppUtils.
 */
package com.melrelor.checkupdate.listener;

public interface UpdateCallback {

}
