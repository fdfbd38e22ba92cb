/*
 * Drives the offline tools screens through the inherited step helpers and checks both the text
 * shown and the intents the app opens. The tests cover a teacher topic picker that builds a
 * WhatsApp enquiry, a business directory with search and contact links, and the contact and
 * privacy actions, including the case where no app can handle a link. Each test starts at the
 * offline tools home through home().
 */
package com.telvovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends AppCase {
    /**
     * Reaches the offline tools through the opening steps every test shares, then runs the given
     * steps in order.
     */
    void home(String... steps) throws Exception {
        start("", "Not now", "offline", "Use offline tools");
        steps(steps);
    }

    @Test public void teacherTopicsBuildTheWhatsAppRequest() throws Exception {
        home("Open teacher topic picker", "Grade 5", "Fractions", "Measurement", "English", "Grammar");
        shows("3 topics selected");
        steps("Review WhatsApp request");
        // Topics are grouped under their subject, Maths then English, one line per subject with
        // topics joined by semicolons.
        String message = "Hi ACME STUDIO 360°, I’d like to enquire about teaching resources.\nCollection: Primary schemes\n"
                + "Grade or level: Grade 5\n\nMaths: Fractions; Measurement\nEnglish: Grammar\n\nPlease confirm availability and prices.";
        shows(message + "\n\nNothing sends until you tap Send in WhatsApp.");
        steps("Open WhatsApp draft");
        // The same message, URI-encoded, becomes the text query of the wa.me link, while the
        // on-screen preview adds a footer that the link leaves out.
        assertEquals("https://wa.me/10000000000?text=" + Uri.encode(message), opened().getDataString());
        steps("Clear selections");
        shows("0 topics selected", "[v Choose a grade or level]");
        // After clearing, choosing a grade with no topic ticked must block the review with a toast
        // instead of opening a draft.
        steps("Grade 4", "Review WhatsApp request");
        assertEquals("Choose a grade and tick at least one topic.", ShadowToast.getTextOfLatestToast());
        // Switching to science kits shows that collection's own grade and leaves its topics
        // unticked.
        steps("Science kits");
        shows("[v Grade 7]", "[ ] Plants");
    }

    @Test public void directorySearchesAndContactsAProvider() throws Exception {
        home("Discover businesses", "Search businesses or services=workshops");
        shows("Sample Consulting");
        // The search hides providers that don't match the query.
        assertFalse(screen().contains("Sample Print Shop"));
        steps("Ask on WhatsApp");
        assertEquals("https://wa.me/15550100102?text=" + Uri.encode("Hello Sample Consulting, I found you on the ACME PRINT STUDIO Android app. I’d like to ask about your services."), opened().getDataString());
        steps("View public listing");
        assertEquals("https://acmeprint.example/businesses/sample-consulting", opened().getDataString());
        steps("Search businesses or services=bakery");
        shows("No matching businesses in this release.");
    }

    @Test public void contactAndPrivacyOpenChatDialEmailOrSayNoApp() throws Exception {
        home("Contact ACME", "Open WhatsApp");
        assertEquals("https://wa.me/15550100100", opened().getDataString());
        steps("Call +1 555 010 0100");
        Intent dial = opened();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100100", dial.getDataString());
        steps("Email hello@acmeprint.example");
        assertEquals("mailto:hello@acmeprint.example", opened().getDataString());
        // From here on Robolectric fails any started intent that no activity resolves, so the
        // privacy link must fall back to the app's own dialog.
        shadowOf(app.get().getApplication()).checkActivities(true);
        steps("back", "Privacy and data", "Read the website privacy policy");
        shows("--- dialog ---\nNo app available\nInstall a compatible app or use a browser to continue.");
    }
}
