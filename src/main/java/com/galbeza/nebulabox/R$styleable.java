/*
 * Holds the attribute id array for the NumberProgressBar styleable.
 */
package com.galbeza.nebulabox;

public final class R$styleable {
    public static final int[] NumberProgressBar = {2130969280, 2130969281, 2130969282, 2130969283};
}
