/*
 * Exercises the offline Desk screen, reached through "Not now", "offline" and "Use offline tools".
 * It covers quick replies that are shared to a named package or copied, a catalogue entry shared
 * with its link, and an enquiry board. Board entries are added, edited, filtered and removed, and
 * they are kept across a restart.
 */
package com.telvovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeskTest extends AppCase {
    /**
     * The exact text that "Use greeting" is expected to put into the draft and share.
     */
    static final String GREETING = "Hello! Thanks for contacting NORTHWIND PRINT STUDIO. What would you like us to help you with today?";

    @Test public void quickRepliesShareOrCopyButNotEmpty() throws Exception {
        start("", "Not now", "offline", "Use offline tools", "Desk", "Browse quick replies", "Use greeting", "Share");
        Intent share = opened();
        // The share intent targets this package directly instead of a chooser, with the draft in
        // EXTRA_TEXT.
        assertEquals("com.whatsapp.w4b", share.getPackage());
        assertEquals(GREETING, share.getStringExtra(Intent.EXTRA_TEXT));
        // The draft's trailing space is trimmed on copy, and a toast confirms the copy.
        steps("Use away reply", "Message draft=Back at 2pm ", "Copy");
        assertEquals("Back at 2pm", app.get().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Draft copied.", ShadowToast.getTextOfLatestToast());
        // A draft of only spaces counts as empty: sharing it sets a field error and leaves the
        // dialog open.
        steps("Message draft=  ", "Share");
        assertEquals("Enter a message", Launch.field(app.get(), "Message draft").getError());
        assertNotNull(Launch.dialog());
        // Copying the blank draft is also refused, so the clipboard still holds the earlier text.
        steps("Copy", "Cancel");
        assertEquals("Back at 2pm", app.get().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void catalogueSharesServiceWithItsLink() throws Exception {
        start("", "Not now", "offline", "Use offline tools", "Desk", "Browse services to share", "Share Blank Cover Gallery", "Share");
        // The message is the title with the studio name, the description, the page link and a
        // quote line, joined by newlines.
        assertEquals("Blank Cover Gallery | NORTHWIND PRINT STUDIO\nBrowse watermarked school cover templates by design number or style. "
                + "Ask us to personalise your chosen cover.\nhttps://northwindprint.example/school-printing/covers\n"
                + "Message us for a quote: https://wa.me/000000000000", opened().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void enquiryBoardAddsEditsFiltersRemovesAndKeepsEntries() throws Exception {
        start("", "Not now", "offline", "Use offline tools", "Desk", "Open enquiry labels");
        shows("No enquiries yet. Add one to start tracking it.");
        // The leading spaces and tab around BP-104 are trimmed. "Quote sent" is a spinner item, so
        // tap selects it there. CV-7 keeps the default label "New enquiry".
        steps("Add an enquiry", "Job reference=  BP-104\t", "Quote sent", "Save", "Add an enquiry", "Job reference=CV-7", "Save");
        // The newest entry comes first. Each card lists its label, then its reference, then its
        // Edit and Remove buttons.
        shows("New enquiry\nCV-7\nEdit reference or label\nRemove enquiry\nQuote sent\nBP-104");
        steps("Add an enquiry", "Job reference=bp-104", "Save");
        // The duplicate check ignores case, so "bp-104" clashes with "BP-104".
        assertEquals("This reference already exists", Launch.field(app.get(), "Job reference").getError());
        // The search "bp" leaves only BP-104, so the single "Edit reference or label" button
        // belongs to it.
        steps("Cancel", "Search job references=bp", "Edit reference or label");
        steps("Job reference=BP-105", "Ready", "Save");
        shows("Ready\nBP-105");
        steps("Search job references=", "In progress");
        shows("No enquiries match this search and label.");
        // The label filter and search don't survive the restart, so both entries show again. The
        // edit does survive, and the edited entry now comes first.
        restart("offline", "Use offline tools", "Desk", "Open enquiry labels");
        shows("Ready\nBP-105\nEdit reference or label\nRemove enquiry\nNew enquiry\nCV-7");
        steps("Search job references=cv", "Remove enquiry");
        // Removing asks for confirmation and names the reference.
        shows("Remove CV-7?");
        steps("Remove", "Search job references=");
        assertFalse(screen().contains("CV-7"));
        assertTrue(screen().contains("BP-105"));
    }
}
