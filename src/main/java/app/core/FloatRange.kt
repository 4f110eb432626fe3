package app.core

/** A range of floats from start to end. */
class FloatRange(val start: Float, val end: Float)
