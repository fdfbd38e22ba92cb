/*
 * Pure helpers behind the desk: reference cleanup, label clamping, board matching and catalogue
 * share text.
 */
package com.telvovia.android;

import java.util.Locale;

/** Local logic for business replies, labels and catalogue links. */
public final class DeskRules {
    public static final int MAX_ENQUIRIES = 100;
    public static final String[] LABELS = {
        "New enquiry", "Quote sent", "In progress", "Ready", "Completed"
    };

    private DeskRules() {}

    public static String reference(String input) {
        if (input == null) return "";
        String value = input.replaceAll("[\\p{Cc}\\p{Cf}]+", " ")
            .replaceAll("\\s+", " ").trim();
        return value.substring(0, Math.min(value.length(), 48)).trim();
    }

    public static int label(int value) {
        return value < 0 || value >= LABELS.length ? 0 : value;
    }

    public static boolean included(String ref, int label, int wantedLabel, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A negative wanted label matches every label, and an empty query matches every reference.
        return (wantedLabel < 0 || label(label) == wantedLabel)
            && ref.toLowerCase(Locale.ROOT).contains(needle);
    }

    public static String catalogueMessage(String name, String description, String path) {
        // Only paths starting with exactly one slash are accepted.
        if (!path.startsWith("/") || path.startsWith("//"))
            throw new IllegalArgumentException("Use a website page path");
        return name + " | NORTHWIND PRINT STUDIO\n" + description + "\n"
            + "https://northwindprint.example" + path
            + "\nMessage us for a quote: https://wa.me/000000000000";
    }
}
