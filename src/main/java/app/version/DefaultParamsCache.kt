/*
 * Volatile, so a write on one thread reaches readers elsewhere.
 */
package app.version

/**
 * The app's default parameters, as last given to the A/B-test module.
 */
class DefaultParamsCache {
    @Volatile
    var defaultParams: Map<String, Any> = emptyMap()
}
