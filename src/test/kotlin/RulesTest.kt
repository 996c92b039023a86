/*
 * Tests version comparison directly, and backend-rule operators through the full storage and
 * filter path. holds() stores one experiment with one rule, applies a fixed audience, and reports
 * whether that experiment is suitable with no event. The last test checks how ExperimentStarter
 * handles group values that cannot be converted to their defaults' types.
 */
import abtest.AbTestManager
import abtest.audience.AbTestController
import abtest.audience.ExperimentFilter
import abtest.audience.ExperimentStarter
import app.version.DefaultParamsCache
import app.version.VersionCompare
import com.devtodev.analytics.internal.storage.Repository
import model.AudienceState
import model.Experiment
import model.ExperimentMarker
import model.RuleSource
import model.UserProfile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RulesTest {
    /**
     * The assertions below show a level of 3, a displayDiagonal of 6.0 and language "de". The
     * profile holds tags ["a","b"] and vip true, and firstVersion is "1.10.2".
     */
    private val audience = AudienceState(UserProfile(3, mapOf("tags" to listOf("a", "b"), "vip" to true)), 6.0, "de", 3)
        .apply { firstVersion = "1.10.2" }

    /** Whether a backend rule on the audience's key at path holds, through ExperimentFilter. */
    private fun holds(key: String, path: String, operator: String, value: Any): Boolean {
        // Fresh repositories per call keep each rule from seeing another call's experiment. A
        // separate Repository serves as the config storage.
        val state = TestState()
        val experiments = Repository()
        val records = Repository()
        val condition = Experiment.Condition(RuleSource.BACKEND, key, listOf(path), Experiment.Comparison(operator, value))
        AbTestController(state, AbTestManager, Repository(), experiments, records)
            .updateRemoteExperiments(listOf(Experiment(1, conditions = listOf(condition))))
        val filter = ExperimentFilter(experiments, records, state, AbTestManager)
        filter.applySettings(audience)
        // A non-empty result means the single backend rule held.
        return filter.getExperimentIdsForEvent(null).isNotEmpty()
    }

    @Test
    fun versionsCompareByNumericPartsAndSuffixes() {
        // Parts compare as numbers, so "1.2.10" is below "1.10.1" because 2 < 10. A missing part
        // ranks below a present one, and a letter suffix ranks above none. When one suffix starts
        // the other, the longer is higher. Long digit runs such as 20231201123045 still compare,
        // while "x" gives null.
        assertEquals(-1, VersionCompare.compareVersions("1.2.10", "1.10.1"))
        assertEquals(-1, VersionCompare.compareVersions("1.0", "1.0.1"))
        assertEquals(1, VersionCompare.compareVersions("1.0.1", "1.0"))
        assertEquals(1, VersionCompare.compareVersions("1.0c", "1.0a"))
        assertEquals(-1, VersionCompare.compareVersions("1.0a", "1.0ab"))
        assertEquals(1, VersionCompare.compareVersions("1.0ab", "1.0a"))
        assertEquals(-1, VersionCompare.compareVersions("1.0", "1.0a"))
        assertEquals(-1, VersionCompare.compareVersions("1.20231201123045", "1.20231201123046"))
        assertEquals(null, VersionCompare.compareVersions("1.x", "1.0"))

        assertTrue(holds("user", "firstVersion", "<", "1.10.10"))
        assertTrue(holds("user", "firstVersion", ">=", "1.10.2"))
        assertTrue(holds("user", "firstVersion", "==", "1.10.2.0"))
    }

    @Test
    fun operatorsCompareByTheValuesType() {
        // IN and NOT IN take JSON array text. Numbers are checked against level, strings against
        // language, and the tags list is IN when it shares an element, here "b".
        assertTrue(holds("user", "level", "IN", "[1,3]"))
        assertTrue(holds("user", "level", "NOT IN", "[1,2]"))
        assertTrue(holds("user", "language", "IN", """["en","de"]"""))
        assertTrue(holds("user", "language", "NOT IN", """["en"]"""))
        assertTrue(holds("pl", "tags", "IN", """["b","c"]"""))
        assertTrue(holds("pl", "tags", "NOT IN", """["c"]"""))
        assertTrue(holds("user", "firstVersion", "IN", """["1.10.2"]"""))
        assertFalse(holds("user", "firstVersion", "IN", """["1.10.3"]"""))
        assertTrue(holds("user", "firstVersion", "NOT IN", """["1.10.3"]"""))
        assertFalse(holds("user", "firstVersion", "NOT IN", """["1.10.2"]"""))

        // "boolean" compares the vip flag with the given text. ">" fails against the non-number
        // "abc" on level and against the string language.
        assertTrue(holds("pl", "vip", "boolean", "true"))
        assertFalse(holds("pl", "vip", "boolean", "false"))
        assertTrue(holds("user", "displayDiagonal", "<=", "6"))
        assertFalse(holds("user", "level", ">", "abc"))
        assertFalse(holds("user", "language", ">", "a"))
    }

    @Test
    fun anUnconvertibleGroupValueFailsWhileTheOthersArePublished() {
        val state = TestState()
        val experiments = Repository()
        // The defaults cover Int, Long, Double, Float and String.
        val defaults = mapOf("price" to 10, "count" to 1L, "rate" to 1.5, "ratio" to 0.5f, "color" to "red")
        AbTestManager.updateDefaults(defaults)
        val values = mapOf("price" to "abc", "count" to "x", "rate" to "?", "ratio" to "-", "color" to "blue")
        AbTestController(state, AbTestManager, Repository(), experiments, Repository())
            .updateRemoteExperiments(listOf(Experiment(1, params = values.map { Experiment.Param(it.key, mapOf("B" to it.value)) })))
        val starter = ExperimentStarter(state, AbTestManager, experiments, DefaultParamsCache().apply { defaultParams = defaults })
        // Only "blue" converts to its default's type, so it alone replaces a default. The
        // unconvertible texts keep their defaults, and isStateApplicable returns false.
        assertFalse(starter.isStateApplicable(ExperimentMarker(1, "B")))
        assertEquals(defaults + ("color" to "blue"), starter.getEventParams())
    }
}
