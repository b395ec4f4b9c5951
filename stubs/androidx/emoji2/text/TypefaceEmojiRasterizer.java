/*
 * Stand-in for emoji2's emoji rasterizer: cache holds its cached state bits, where bit 4 marks the
 * emoji as excluded.
 */
package androidx.emoji2.text;

public class TypefaceEmojiRasterizer {

    public int cache;
}
