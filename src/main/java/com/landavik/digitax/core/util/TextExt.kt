/*
 * Wraps text into fixed-width lines, breaking words that overflow, and centers a string with
 * padding.
 */
package com.landavik.digitax.core.util

import kotlin.math.min

fun String.linesWithWrapping(lineLength: Int): List<String> {
    val sourceWords = this.split(' ')
    val lines = mutableListOf<String>()
    var currentLineBuffer = ""
    for (sourceWord in sourceWords) {
        var wordBuffer = ""
        while (wordBuffer.length < sourceWord.length) {
            // End index in the word is the characters already taken plus the room left on the
            // line; with width 5 and line "ab ", it is 2, so "cd" of "cdefgh" completes "ab cd".
            val expectingCharacterCount = lineLength - currentLineBuffer.length + wordBuffer.length
            val currentWordPart = sourceWord.substring(
                wordBuffer.length,
                min(expectingCharacterCount, sourceWord.length),
            )
            wordBuffer += currentWordPart
            currentLineBuffer += currentWordPart
            if (currentLineBuffer.length == lineLength) {
                lines += currentLineBuffer
                currentLineBuffer = ""
            }
        }
        if (currentLineBuffer.isNotEmpty()) {
            currentLineBuffer += " "
        }
        // With fewer than two free columns left, no space plus character fits, so the line is
        // emitted trimmed.
        if (lineLength - currentLineBuffer.length < 2) {
            lines += currentLineBuffer.trimEnd()
            currentLineBuffer = ""
        }
    }
    if (currentLineBuffer.isNotEmpty()) {
        lines += currentLineBuffer.trimEnd()
    }
    return lines
}

fun String.padCenter(length: Int, padChar: Char = ' '): String {
    val charactersToAdd = length - this.length
    if (charactersToAdd < 1) {
        return this
    }
    val half = charactersToAdd / 2
    // The odd extra character goes to the right: "ab" padded to 5 gets one character on the left
    // and two on the right.
    val other = if (charactersToAdd % 2 == 0) half else half + 1
    return padChar.toString().repeat(half) + this + padChar.toString().repeat(other)
}
