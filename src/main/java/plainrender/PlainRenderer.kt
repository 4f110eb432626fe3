package plainrender

import defaultrender.DefaultRenderer

/** Draws plain content somewhere. */
interface PlainRenderer : DefaultRenderer
