package geometry

/** Bounds on screen, as fractions of the display's size. */
data class ScreenBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
