// The sprite batch shader. Each vertex carries a position, a uv, a multiply colour and an
// additive colour; the colour is texture * multiply + additive. PMA: the texture's colour is
// premultiplied by its alpha. WITH_DISCARD: pixels under half alpha are dropped (stencil masks).
#ifdef VERTEX
uniform mat4 u_projection;
attribute vec2 a_position;
attribute vec2 a_uv;
attribute vec4 a_mult;
attribute vec4 a_add;
varying vec2 v_uv;
varying vec4 v_mult;
varying vec4 v_add;
void main() {
    v_uv = a_uv;
    v_mult = a_mult;
    v_add = a_add;
    gl_Position = u_projection * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D u_texture;
varying vec2 v_uv;
varying vec4 v_mult;
varying vec4 v_add;
void main() {
    vec4 color = texture2D(u_texture, v_uv) * v_mult + v_add;
#ifdef PMA
    color.rgb *= v_mult.a;
#endif
#ifdef WITH_DISCARD
    if (color.a < 0.5) discard;
#endif
    gl_FragColor = color;
}
#endif
