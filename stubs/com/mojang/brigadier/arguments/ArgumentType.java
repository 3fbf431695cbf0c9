// Stand-in for Brigadier's ArgumentType: parses one typed word.
package com.mojang.brigadier.arguments;

/**
 * Brigadier's parse reads a StringReader, not one word.
 */
public interface ArgumentType<T> {
    /** The value of the word, or an IllegalArgumentException. */
    T parse(String word);
}
