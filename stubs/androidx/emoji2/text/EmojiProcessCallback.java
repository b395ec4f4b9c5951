/*
 * Stand-in for emoji2's emoji-processing callback: handleEmoji handles one emoji found in the text and
 * answers whether processing goes on; getResult gives the processing's result.
 */
package androidx.emoji2.text;

public interface EmojiProcessCallback {

    boolean handleEmoji(CharSequence text, int start, int end, TypefaceEmojiRasterizer rasterizer);

    Object getResult();
}
