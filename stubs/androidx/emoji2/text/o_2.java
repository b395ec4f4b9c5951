/*
 * Stand-in for emoji2's emoji-processing callback under its shrunk name: l handles one emoji found in
 * the text and answers whether processing goes on; d gives the processing's result.
 */
package androidx.emoji2.text;

public interface o_2 {

    boolean l(CharSequence text, int start, int end, v_2 rasterizer);

    Object d();
}
