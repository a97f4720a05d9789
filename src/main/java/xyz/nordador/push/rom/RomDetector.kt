/*
 * Guesses the device ROM by testing whether marker keys exist in the shared build.prop table,
 * never by reading their values. Both checks use BuildProperties.instance, so the file is parsed
 * once and reused. When that load failed the table is empty and both checks return false, so
 * isBuildPropsMissing tells that case apart from a real negative.
 */
package xyz.nordador.push.rom

@Suppress("MemberVisibilityCanBePrivate", "PropertyName")
class RomDetector private constructor() {
    val isBuildPropsMissing get() = BuildProperties.instance.isLoadFailed

    /**
     * 是否是小米 MIUI
     */
    @Suppress("SpellCheckingInspection")
    val isMiui
        get() = BuildProperties.instance.run {
            // True as soon as any one of the three MIUI keys is present.
            hasProperty(miuiVersionCodeKey) || hasProperty(miuiVersionNameKey) || hasProperty(
                miuiStorageKey
            )
        }

    /**
     * @return 是否是华为 EMUI
     */
    val isEmui
        get() = BuildProperties.instance.run {
            hasProperty(emuiVersionKey) || hasProperty(emuiApiLevelKey) || hasProperty(hwSystemVersionKey)
        }

    private var miuiVersionCodeKey = "ro.miui.ui.version.code"
    private var miuiVersionNameKey = "ro.miui.ui.version.name"
    private var miuiStorageKey = "ro.miui.internal.storage"
    private var emuiVersionKey = "ro.build.version.emui"
    private var emuiApiLevelKey = "ro.build.hw_emui_api_level"
    private var hwSystemVersionKey = "ro.confg.hw_systemversion"
    private var displayIdKey = "ro.build.display.id"
    private var flymeName = "Flyme"
    private var flymeIconKey = "persist.sys.use.flyme.icon"
    private var meizuSetupWizardKey = "ro.meizu.setupwizard.flyme"
    private var flymePublishedKey = "ro.flyme.published"

    companion object {
        val instance = RomDetector()
    }
}
