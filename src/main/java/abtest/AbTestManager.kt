/*
 * Holds A/B-test parameters in one shared object: defaults given to updateDefaults fill the store,
 * and setConfig rebuilds the store from those defaults before laying remote values over them.
 * getConfig reads a plain key-to-value copy under the same lock, so a reader never sees the store
 * half rebuilt. Suitable experiment ids and the config version are kept as separate state.
 */
package abtest

import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IAbTestManager

internal object AbTestManager : IAbTestManager {

    private var paramStore = ParamStore()
    private var defaultParams = mapOf<String, Any>()
    private val lock = Any()
    private var suitableExperiments = listOf<Long>()
    var configVersion: Long? = null
        private set

    /**
     * Only keys already in the store change, because getParam hands back an unstored placeholder
     * for any other key, so remote keys without a default never appear in getConfig.
     */
    fun applyRemoteParams(params: Map<String, Any>) {
        for ((key, value) in params) {
            paramStore.getParam(key).source = ParamSource.Remote
            paramStore.getParam(key).value = value
        }
        Logger.info("[A/B-Test Module] Remote parameters was applied")
    }

    fun applyDefaultParams(params: Map<String, Any>) {
        // A fresh map drops every value from earlier calls, including remote ones.
        paramStore.entries = LinkedHashMap()
        for ((key, value) in params) {
            paramStore.entries[key] = ParamValue(value, ParamSource.Defaults)
        }
        Logger.info("[A/B-Test Module] Default parameters was applied")
    }

    fun updateDefaults(value: Map<String, Any>) {
        defaultParams = value.toMap()
        synchronized(lock = lock) {
            Core.abTestDefaultParamsCache.defaultParams = defaultParams
            applyDefaultParams(params = value)
        }
    }

    /**
     * The defaults with params applied over them; an empty map leaves the defaults.
     */
    override fun setConfig(params: Map<String, Any>) {
        synchronized(lock = lock) {
            applyDefaultParams(params = defaultParams)
            applyRemoteParams(params = params)
        }
    }

    override fun getConfig(): Map<String, Any> = synchronized(lock = lock) {
        paramStore.entries.mapValues { it.value.value }
    }

    override fun getSuitableExperiments(): List<Long> = suitableExperiments

    override fun setSuitableExperiments(suitableExperiments: List<Long>) {
        this.suitableExperiments = suitableExperiments.toList()
    }

    override fun setConfigVersion(version: Long) {
        configVersion = version
    }
}
