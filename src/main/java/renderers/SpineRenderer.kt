package renderers

import defaultrender.DefaultRenderer

/** Draws spine content somewhere. */
interface SpineRenderer : DefaultRenderer
