package renderers

import defaultrender.DefaultRenderer

/** Draws panel content somewhere. */
interface PanelRenderer : DefaultRenderer
