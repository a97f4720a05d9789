/*
 * Receives the guide SDK's update notice after pullAdapterSolution finishes and only logs it,
 * ignoring both arrays.
 */
package unnamed

import com.daltavia.utils.DaltaviaLog
import pelmelix.common.module.pgsdk.UpdateListener

internal object AdapterSolutionListener : UpdateListener {
    override fun onCallback(permissions: IntArray?, solutions: IntArray?) {
        DaltaviaLog.debug("AutoStartManager", "PermissionGuide pull adapter solution finish")
    }
}
