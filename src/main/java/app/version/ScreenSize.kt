package app.version

class ScreenSize(var width: Double, var height: Double) {
    /** The diagonal, in the unit of width and height (inches). */
    val screenInches: Double
        get() = kotlin.math.hypot(width, height)
}
