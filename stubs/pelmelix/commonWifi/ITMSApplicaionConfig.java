/*
 * Stand-in for the renamed TMSDK's application config interface: the app hands its SDK settings
 * through it.
 */
package pelmelix.commonWifi;

import java.util.HashMap;
import java.util.Map;

public interface ITMSApplicaionConfig {
    HashMap<String, String> config(Map<String, String> defaults);
}
