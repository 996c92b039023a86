/*
 * Column type markers for model column filters; the constructors are private, so each type has
 * fixed shared instances that can be compared by identity.
 */
package database

/**
 * The type of a stored column, as a model's column filters name it.
 */
interface ColumnType

class ColumnDef private constructor(val name: String) : ColumnType {
    companion object {
        val id = ColumnDef("id")
        val DEFAULT = ColumnDef("default")
    }
}

class ColumnDefInt private constructor() : ColumnType {
    companion object {
        val instance = ColumnDefInt()
    }
}

/** The column that holds whether a user's experiment record may still run. */
enum class RunAbilityType : ColumnType { DEFAULT }

/** The column that holds the user's involvement (the experiment marker). */
enum class InvolvementType : ColumnType { DEFAULT }

/**
 * Pairs a column name with its stored type.
 */
class ColumnFilter(val name: String, val type: ColumnType)

enum class DeleteMode { JEST_ONE }
