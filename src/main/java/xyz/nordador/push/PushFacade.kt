/*
 * Adapts the push code to the ChatDialogView interface so other modules reach it through
 * ModuleRegistry. attachContext sets up Umeng, attach and dismiss connect and disconnect Huawei,
 * and init and getName handle Xiaomi. context must be assigned before init or getName, which read
 * it.
 */
package xyz.nordador.push

import android.app.Activity
import android.content.Context
import com.here.chat.common.callback.ChatDialogView
import com.here.chat.common.support.ModuleRegistry
import com.daltavia.utils.DeviceInfo
import com.daltavia.utils.DaltaviaLog
import com.umeng.message.PushAgent

object PushFacade : ChatDialogView {
    lateinit var context: Context
    override fun attachContext(ctx: Context) {
        DaltaviaLog.debug("MyPushManager", "initUmengPush " + ctx.packageName)
        MyPushManager.umengPushAgent = PushAgent.getInstance(ctx)
        MyPushManager.umengPushAgent!!.resourcePackageName = "com.here.push"
        // The agent is stored in MyPushManager before registering, so addRegisterListener can read
        // its registration id.
        MyPushManager.umengPushAgent!!.register(UmengRegisterCallback())
        MyPushManager.umengPushAgent?.setMessageHandler(UmengMessageHandler2())
        MyPushManager.umengPushAgent!!.setMessageChannel(DeviceInfo.getInstallChannel(ctx))
    }

    fun addListener(listener: (String) -> Unit) {
        MyPushManager.addRegisterListener(listener)
    }

    /**
     * detectManufacturer returns only NONE, XIAO_MI or HUA_WEI, so for one result exactly one of
     * these three checks is true.
     */
    override fun isActive()= MyPushManager.detectManufacturer()==MyPushManager.PushManufacturer.HUA_WEI

    override fun isReady() = MyPushManager.detectManufacturer()==MyPushManager.PushManufacturer.XIAO_MI

    override fun isVisible() = MyPushManager.detectManufacturer()==MyPushManager.PushManufacturer.NONE

    override fun dismiss() {
        MyPushManager.disconnectHuawei()
    }

    override fun attach(ctx: Activity) {
        MyPushManager.registerHuawei(ctx)
    }


    fun startPushAgent() {
        MyPushManager.onAppStart()
    }

    /**
     * Returns this so registration can be chained with other calls.
     */
    fun register(): PushFacade {
        ModuleRegistry.register(this)
        return this
    }

    override fun getName(): String = MyPushManager.getMiRegId(context)

    override fun setCallback(function: ((String) -> Unit)?) {
       MyPushManager.registerCallback = function
    }

    override fun init() {
        MyPushManager.registerXiaomi(context)
    }

}
