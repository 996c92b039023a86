/*
 * Checks StepReport's JSON form and value equality, then stores two UserStepModel rows in a
 * Repository, updates the first by its _id and reads back one integer column of every row.
 */
import app.step.StepReport
import app.step.UserStepModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Repository
import database.QueryValue
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class StepTest {
    @Test
    fun stepReportJsonAndEquality() {
        val json = JSONObject(StepReport(2, 7L, 3, listOf("a")).json)
        // Parsed back from text, 7L comes out of org.json as an Int, so it matches the plain 7 in
        // the expected list.
        assertEquals(listOf(2, 7, 3, "a"), listOf(json["level"], json["sessionId"], json["step"], json.getJSONArray("inProgress")[0]))
        // A null inProgress leaves the key out of the JSON instead of writing a null value.
        assertEquals(false, JSONObject(StepReport(2, 7L, 3, null).json).has("inProgress"))
        assertEquals(StepReport(2, 7L, 3, listOf("a")), StepReport(2, 7L, 3, listOf("a")))
        assertNotEquals(StepReport(2, 7L, 3, listOf("a")), StepReport(2, 7L, 4, listOf("a")))
    }

    @Test
    fun userStepIsStoredAndUpdated() {
        val repository = Repository()
        val stored = UserStepModel(0, 5, 1)
        repository.insert(stored)
        repository.insert(UserStepModel(0, 6, 1))
        repository.update(listOf(EventParam("_id", QueryValue.IdValue(stored.idKey))), UserStepModel(stored.idKey, 5, 4))
        // Expects [4, 1] in insertion order: the update changes the first row's last argument from
        // 1 to 4, and the second row keeps 1.
        val steps = repository.getAll(UserStepModel.getColumns()).map { (it.toList()[1].value as QueryValue.IntValue).value }
        assertEquals(listOf(4, 1), steps)
    }
}
