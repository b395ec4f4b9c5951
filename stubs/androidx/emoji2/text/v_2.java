/*
 * Stand-in for emoji2's emoji rasterizer under its shrunk name: c holds its cached state bits, where
 * bit 4 marks the emoji as excluded.
 */
package androidx.emoji2.text;

public class v_2 {

    public int c;
}
