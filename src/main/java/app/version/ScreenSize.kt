package app.version

internal class ScreenSize(var width: Double, var height: Double)
