/*
 * Drives the cover gallery with the AppCase helpers. Each test dismisses the first prompt with
 * "Not now" and fakes an unreachable page with "offline" so the offline tools appear, then taps,
 * types and reads the screen text. The tests cover search, style filters, paging, saved covers
 * kept across a restart, a share link, and the personalise form's checks and the message it
 * copies.
 */
package com.telvovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.net.Uri;

import org.junit.Test;

public class CoversTest extends AppCase {
    /**
     * The trailing "=" makes SEARCH plus a value a "hint=value" step that types into the field
     * with this hint; SEARCH + "" clears it.
     */
    static final String SEARCH = "Search by name or cover number=";

    /**
     * Splits the screen text on each "Open preview" line. The -1 limit keeps a trailing empty
     * piece, so 12 buttons give 13 pieces and a count of 12.
     */
    int cards() { return screen().split("\nOpen preview\n", -1).length - 1; }

    @Test public void gallerySearchesFiltersAndShowsMore() throws Exception {
        start("", "Not now", "offline", "Use offline tools", "Browse school covers");
        shows("15 designs", "Show more covers");
        // The first page holds 12 of the 15 designs, and "Show more covers" adds the last 3.
        assertEquals(12, cards());
        steps("Show more covers");
        assertEquals(15, cards());
        steps(SEARCH + "Cover #12");
        // The newline pins the count line to exactly "1 design", so a text such as "11 designs"
        // can't match it.
        shows("1 design\n", "COVER 12  •  ILLUSTRATED", "Safari Sketch");
        // This clears the query and filters by style, so a cover of another style such as Navy
        // Lines must drop out.
        steps(SEARCH + "", "Floral");
        shows("5 designs", "Rose Garden", "Daisy Chain");
        assertFalse(screen().contains("Navy Lines"));
        steps(SEARCH + "purple");
        shows("0 designs", "No matches. Try a colour, name or number.");
        steps("Saved only");
        shows("No matching saved covers.");
    }

    @Test public void savedCoversLastAcrossRestartAndShareToWhatsApp() throws Exception {
        start("", "Not now", "offline", "Use offline tools", "Browse school covers", SEARCH + "7", "Open preview", "Save cover");
        shows("Cover 7 · Maroon Crest", "Remove from saved");
        // The restart destroys the activity, so the saved cover must come back from storage.
        // "offline" is needed again because each launch loads the live page anew.
        restart("offline", "Use offline tools", "Saved");
        shows("1 design\n", "Maroon Crest");
        steps("Open preview", "Share preview on WhatsApp");
        // Uri.encode is applied to the whole text, so the bullet, spaces and newline must be
        // encoded exactly as the app encodes them.
        assertEquals("https://wa.me/?text=" + Uri.encode("Watermarked preview: Cover 7 · Maroon Crest\n"
                + "https://acmeprint.example/school-printing/covers?preview=maroon-crest-7"), opened().getDataString());
        steps("Remove from saved");
        restart("offline", "Use offline tools", "Saved");
        shows("0 designs");
    }

    @Test public void personaliseRefusesMissingFieldOrBadYearAndOpensChatWhenComplete() throws Exception {
        // Without a search the first card, Cover 1, is opened. The three-digit year is there for
        // the year check.
        start("", "Not now", "offline", "Use offline tools", "Browse school covers", "Open preview", "Personalise this cover",
                "Institute or college=Hillside Teachers College", "Grade or form=Form 2", "Term=1", "Year=202");
        // Errors show one at a time in a fixed order: student name, then year, then record titles.
        // Each following step fixes only the field just flagged.
        steps("Review request");
        assertEquals("Required", (Launch.field(app.get(), "Student name")).getError());
        steps("Student name=Ann Moyo", "Review request");
        assertEquals("Enter a four-digit year", (Launch.field(app.get(), "Year")).getError());
        steps("Year=2027", "Review request");
        assertEquals("Choose or enter at least one record title", (Launch.field(app.get(), "Other record titles")).getError());
        // While a field shows an error, the review dialog stays closed.
        assertNull(Launch.dialog());
        steps("Teaching practice", "Lesson plans", "Review request");
        String message = "Hi ACME PRINT STUDIO. I’d like a personalised cover from the Android app.\nCover 1 · Navy Lines\n"
                + "Institute or college: Hillside Teachers College\nGrade or form: Form 2\nStudent name: Ann Moyo\nTerm: 1\nYear: 2027\n"
                + "Records: Lesson plans\n";
        shows("Review your private message", message);
        steps("Copy and open WhatsApp");
        ClipboardManager clipboard = app.get().getSystemService(ClipboardManager.class);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The IS_SENSITIVE extra on the clip description is how Android marks a clip as private.
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // The chat link carries no text, since the message travels through the clipboard.
        assertEquals("https://wa.me/15550100100", opened().getDataString());
    }
}
