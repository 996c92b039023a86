/*
 * Operations to read, apply or reset the A/B-test config, start or stop activity, and supply the
 * logic and lifecycle source.
 */
package abtest2

import com.devtodev.analytics.internal.lifecycle.ILifecycleRepository

interface AbTestService {
    fun resetConfig()
    fun getConfig(): Map<String, Any>
    fun stopActivity()
    fun startActivity()
    fun applyConfig()
    fun initialize(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository)
}
