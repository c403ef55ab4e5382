/*
 * Holds one pack's lines and its key; both fields are package-private and start out null.
 */
package net.melvotor.speakingclock;

import java.util.ArrayList;

/**
 * The lines of one language pack, with the pack's key as label.
 */
public class StringBundle {
    ArrayList<String> items;
    String label;
}
