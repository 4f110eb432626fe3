package geom

import app.math.Vector2

/** The art's scale: art units per scene unit. */
var assetScale = 1f

/** The vector in art units. */
fun scaled(v: Vector2): Vector2 = Vector2(v.x * assetScale, v.y * assetScale)
