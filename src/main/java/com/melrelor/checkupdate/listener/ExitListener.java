/*
 * Callback a host supplies so the forced-update screen can end the app when the user goes back.
 */
package com.melrelor.checkupdate.listener;

public interface ExitListener {

    /**
     * 退出程序
     */
    public void onExit();



}
