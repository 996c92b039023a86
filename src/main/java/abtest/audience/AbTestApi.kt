/*
 * Declares the operations for storing a project's remote A/B-test config and experiments, and for
 * keeping users' per-experiment records and the suitable-experiment list in step.
 */
package abtest.audience

import model.ConfigData
import model.RemoteConfig
import model.Experiment

interface AbTestApi {
    fun updateRemoteConfig(remoteConfig: RemoteConfig)
    fun getConfig(): ConfigData?
    fun excludeSuitableExperiments(requestedExpIds: List<Long>)
    fun removeExpiredExperiments()
    fun getConfigVersion(): Long?
    fun syncConfigVersion()
    fun updateRemoteExperiments(remoteExperiments: List<Experiment>)
    fun ensureUserExperiments()
    fun clearUserExperiments(users: List<Long>)
}
