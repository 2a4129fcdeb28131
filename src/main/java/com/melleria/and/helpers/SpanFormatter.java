/*
 * Wraps a java.util.Formatter that writes into its own StringBuilder, created at construction.
 */
package com.melleria.and.helpers;

import java.util.Formatter;

public class SpanFormatter{
    private final Formatter formatter;
    private final Appendable appendable = new StringBuilder();

    public SpanFormatter(){
        formatter = new Formatter(appendable);
    }
}
