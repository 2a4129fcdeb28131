/*
 * Provides an input filter that limits typed or pasted text to letters, digits and underscores.
 * Also provides a text watcher base class in which only afterTextChanged has to be written.
 */
package com.melleria.and.helpers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;

public class InputHelper {

    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Only keep characters that are alphanumeric or underscores
            StringBuilder builder = new StringBuilder();
            // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII, so
            // accented letters pass.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '_' ) {
                    builder.append(c);
                }
            }

            // If all characters are valid, return null, otherwise only return the filtered characters
            boolean allCharactersValid = (builder.length() == end - start);
            // Returning null tells the framework to accept the source unchanged. Otherwise the
            // stripped text replaces it, so pasting a-b_c inserts ab_c.
            return allCharactersValid ? null : builder.toString();
        }
    }

    /**
     * Subclasses get empty before-change and on-change callbacks and implement only
     * afterTextChanged.
     */
    public static abstract class TextAfterWatcher implements TextWatcher {

        @Override
        public abstract void afterTextChanged(Editable s);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    }

}
