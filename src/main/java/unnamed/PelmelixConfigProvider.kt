/*
 * Supplies the SDK configuration as a new HashMap copy of the given map.
 */
package unnamed

import pelmelix.commonWifi.ITMSApplicaionConfig

internal object PelmelixConfigProvider : ITMSApplicaionConfig {
    override fun config(p0: MutableMap<String, String>?): HashMap<String, String> {
        return HashMap(p0)
    }

}
