/*
 * Maps an avatar editor tab position to its event name, and returns null for any position outside
 * the table.
 */
package com.calvofen.minime.util;

public class FlurryUtil {

    /**
     * Event names for the editor tabs, in body part order (LBAvatarPart).
     */
    private static final String[] PART_SELECTED_EVENTS = {"FACE_SHAPE_SELECTED", "FRONT_HAIR_SELECTED",
            "BACK_HAIR_SELECTED", "EYES_SELECTED", "MOUTH_SELECTED", "NOSE_SELECTED", "FACIAL_SELECTED",
            "BLUSH_SELECTED", "SPECS_SELECTED", "ACCESSORY_SELECTED", "SHIRT_SELECTED", "PANTS_SELECTED",
            "SHOES_SELECTED", "BACKDROP_SELECTED", "SPEECH_SELECTED"};

    /**
     * Positions run from 0 to 14. For example 3 gives "EYES_SELECTED", while 15 or -1 gives null.
     */
    public static String getFlurryPartSelected(int partPosition) {
        if (partPosition < 0 || partPosition >= PART_SELECTED_EVENTS.length) {
            return null;
        }
        return PART_SELECTED_EVENTS[partPosition];
    }
}
