package unnamed

import com.daltavia.utils.LogUtil
import pelmelix.common.module.pgsdk.UpdateListener

internal object AdapterSolutionListener : UpdateListener {
    /**
     * Only logs completion; permissions and solutions are not used.
     */
    override fun onCallback(permissions: IntArray?, solutions: IntArray?) {
        LogUtil.debug("AutoStartManager", "PermissionGuide pull adapter solution finish")
    }
}
