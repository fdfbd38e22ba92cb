/*
 * Builds the business desk screens on the host activity: a landing page, pages of reply templates
 * and catalogue entries that open an editable draft dialog, and a local board of job references
 * with labels. Drafts leave the app only when the user taps Share, which hands plain text to
 * WhatsApp Business or the system share sheet, or taps Copy. Board entries are loaded once from
 * shared preferences into entries and replaced only by write after a successful commit. The board
 * page keeps its search field and result container so redraw can rebuild the list when the search,
 * filter or saved entries change.
 */
package com.telvovia.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessDesk {
    /**
     * Package the share intent is first pinned to; if no activity in it accepts the intent, share
     * falls back to the system chooser.
     */
    private static final String PACKAGE = "com.whatsapp.w4b";
    /**
     * Preferences key holding the enquiry list as a JSON array of objects with id, ref and status
     * fields.
     */
    private static final String STORAGE = "enquiry_labels_v1";
    /**
     * Each row is a title and a template body; the title names the card and the dialog, and its
     * lowercased form labels the button.
     */
    private static final String[][] REPLIES = {
        {"Greeting", "Hello! Thanks for contacting NORTHWIND PRINT STUDIO. What would you like us to help you with today?"},
        {"Away reply", "Thanks for your message. We’re away at the moment but will reply when we’re back. Please leave a short description of what you need."},
        {"Ask for quote details", "Thanks for asking for a quote. Please send the service you need, quantity, size and preferred deadline. We’ll confirm the price before starting."},
        {"School cover enquiry", "Thanks for your school cover enquiry. Browse the designs at https://northwindprint.example/school-printing/covers and send us the cover number and the record titles you need."},
        {"Request artwork", "Please send the artwork as a PDF, JPG or PNG if you have it. We’ll check it and let you know if anything needs changing."},
        {"Quote follow-up", "Hello! Just checking whether you had a chance to review your quote. Let us know if you’d like to go ahead or change anything."},
        {"Ready for collection", "Your order is ready. Please confirm your preferred collection time and we’ll send you the collection details."}
    };
    /**
     * Each row is a service name, a description and a site path; the path must start with a single
     * slash or catalogueMessage throws.
     */
    private static final String[][] CATALOGUE = {
        {"School Printing", "Lesson-plan covers, graduation certificates, classroom charts and school labels. Send your quantities and deadline for a quote.", "/school-printing"},
        {"Blank Cover Gallery", "Browse watermarked school cover templates by design number or style. Ask us to personalise your chosen cover.", "/school-printing/covers"},
        {"Graphic Design & Printing", "Ask about graphic design, printing and branding services in Bulawayo.", "/businesses/northwind-print-studio"},
        {"Business Promotion", "Get in touch about featured placements and promotion opportunities.", "/advertise"}
    };

    /**
     * One saved enquiry. The id is a random UUID that stays fixed across edits, so removal and
     * edits match on it rather than on the reference text.
     */
    private static final class Entry {
        final String id;
        final String ref;
        final int status;

        Entry(String id, String ref, int status) {
            this.id = id;
            this.ref = ref;
            // Out-of-range statuses, such as 9 from a damaged save, become 0, so LABELS[status] in
            // redraw never goes out of bounds.
            this.status = DeskRules.label(status);
        }
    }

    private final MainActivity host;
    private final SharedPreferences prefs;
    /**
     * In-memory copy of the saved list, newest first; changes are made on a copy and adopted by
     * write.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Index into DeskRules.LABELS to show, or -1 for all labels; it survives leaving and reopening
     * the board.
     */
    private int filter = -1;
    /**
     * Set when the board is built; redraw returns early while either is still null.
     */
    private EditText search;
    private LinearLayout result;

    BusinessDesk(MainActivity host) {
        this.host = host;
        prefs = host.getSharedPreferences("business_desk", Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array. Only this constructor can throw here, since
            // the opt getters below return defaults, so a malformed string leaves the list empty.
            JSONArray saved = new JSONArray(prefs.getString(STORAGE, "[]"));
            // Loading stops at MAX_ENQUIRIES even if more were stored.
            for (int i = 0; i < saved.length() && entries.size() < DeskRules.MAX_ENQUIRIES; i++) {
                JSONObject entry = saved.optJSONObject(i);
                if (entry == null) continue;
                String id = entry.optString("id");
                // References are normalised again on load, and rows whose id or reference ends up
                // empty are dropped rather than shown blank.
                String ref = DeskRules.reference(entry.optString("ref"));
                if (!id.isEmpty() && !ref.isEmpty())
                    entries.add(new Entry(id, ref, entry.optInt("status", 0)));
            }
        } catch (JSONException ignored) {
            // A malformed local list is replaced on the next save.
        }
    }

    /**
     * Persists a proposed list and adopts it only after the commit succeeds, so memory never holds
     * entries that are not on disk; on any failure it shows a toast, leaves entries untouched and
     * returns false.
     */
    private boolean write(ArrayList<Entry> next) {
        JSONArray saved = new JSONArray();
        try {
            for (Entry entry : next) {
                saved.put(new JSONObject().put("id", entry.id).put("ref", entry.ref)
                    .put("status", entry.status));
            }
        } catch (JSONException failed) {
            toast("Couldn’t save changes.");
            return false;
        }
        // commit writes synchronously and reports success, which lets callers keep their dialog
        // open when saving fails.
        if (!prefs.edit().putString(STORAGE, saved.toString()).commit()) {
            toast("Couldn’t save changes.");
            return false;
        }
        // next must be a separate list, not entries itself, or clear would empty it before addAll
        // copies it.
        entries.clear();
        entries.addAll(next);
        return true;
    }

    private void toast(String message) {
        Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts each desk page with the same kicker, the given title and a body line.
     */
    private void header(String title, String body) {
        host.shell("Desk");
        host.kicker(host.page, "NORTHWIND BUSINESS DESK");
        host.headline(host.page, title);
        host.line(host.page, body, 16, false);
    }

    private void menu() {
        host.action(host.page, "Back to Business Desk", false, this::show);
    }

    /**
     * Landing page: three panels, each with one action that opens the replies, board or catalogue
     * page.
     */
    void show() {
        header("Business Desk", "Prepare replies, track enquiries with labels and share your services. "
            + "You choose the recipient and send the message in WhatsApp.");

        LinearLayout replies = host.panel(host.page);
        host.line(replies, "Quick replies", 21, true);
        host.line(replies, "Greeting, away message, quote details, artwork, follow-up and collection. Edit before sharing.", 15, false);
        host.action(replies, "Browse quick replies", true, this::replies);

        LinearLayout enquiries = host.panel(host.page);
        host.line(enquiries, "Enquiry labels", 21, true);
        host.line(enquiries, "Track job references from first message to completion. These labels are local; they do not change WhatsApp labels.", 15, false);
        host.action(enquiries, "Open enquiry labels", true, this::board);

        LinearLayout catalogue = host.panel(host.page);
        host.line(catalogue, "Shareable catalogue", 21, true);
        host.line(catalogue, "Send service descriptions and links without guessing prices.", 15, false);
        host.action(catalogue, "Browse services to share", true, this::catalogue);

        host.line(host.page, "This desk does not connect to your WhatsApp account, read messages, or send automatic replies.", 14, false);
    }

    private void replies() {
        header("Quick replies", "Choose a draft, then edit or copy it. The greeting and away messages are manual templates.");
        for (String[] reply : REPLIES) {
            LinearLayout card = host.panel(host.page);
            host.line(card, reply[0], 19, true);
            host.line(card, reply[1], 15, false);
            // The lambda captures this row's array, so each button opens its own template; the
            // "Away reply" row gets a button reading "Use away reply".
            host.action(card, "Use " + reply[0].toLowerCase(Locale.ROOT), true, () -> compose(reply[0], reply[1]));
        }
        menu();
    }

    private void catalogue() {
        header("Shareable catalogue", "Share a service and its public site link. Prices are confirmed by quote."
        );
        for (String[] service : CATALOGUE) {
            LinearLayout card = host.panel(host.page);
            host.line(card, service[0], 19, true);
            host.line(card, service[1], 15, false);
            // The message is built when the button is tapped; every path in CATALOGUE starts with
            // one slash, so catalogueMessage does not throw here.
            host.action(card, "Share " + service[0], true, () -> compose(
                service[0], DeskRules.catalogueMessage(service[0], service[1], service[2])));
        }
        menu();
    }

    /**
     * The buttons are created with null listeners and rewired after show, because a builder
     * listener dismisses the dialog on every tap, while this dialog must stay open when the text
     * is empty.
     */
    private void compose(String title, String message) {
        LinearLayout draft = host.stack(true);
        draft.setPadding(host.dp(18), host.dp(10), host.dp(18), host.dp(4));
        host.line(draft, "Review first. Choose the recipient and tap Send yourself.", 14, false);
        EditText field = host.field("Message draft",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1800);
        field.setMinLines(4);
        field.setMaxLines(9);
        field.setText(message);
        draft.addView(field);
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle(title).setView(draft)
            .setNegativeButton("Cancel", null).setNeutralButton("Copy", null)
            .setPositiveButton("Share", null).create();
        // getButton returns the buttons only once the dialog is showing, so the click handlers are
        // replaced inside the show listener.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(tap -> {
                // A whitespace-only draft counts as empty and blocks both Share and Copy.
                String text = field.getText().toString().trim();
                if (text.isEmpty()) {
                    field.setError("Enter a message");
                } else {
                    share(text);
                    dialog.dismiss();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(tap -> {
                String text = field.getText().toString().trim();
                if (text.isEmpty()) {
                    field.setError("Enter a message");
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Business Desk draft", text);
                // Marking the clip sensitive asks the system to hide its text in clipboard
                // previews; older Android versions ignore the extra.
                PersistableBundle sensitive = new PersistableBundle();
                sensitive.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(sensitive);
                clipboard.setPrimaryClip(clip);
                toast("Draft copied.");
            });
        });
        dialog.show();
    }

    private void share(String text) {
        Intent direct = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
        try {
            // Only a copy of the intent gets the package, so the fallback chooser wraps the
            // unpinned original and lists every app that accepts plain text.
            host.startActivity(new Intent(direct).setPackage(PACKAGE));
        } catch (ActivityNotFoundException unavailable) {
            // WhatsApp Business is not available, so fall back to the system chooser.
            host.sendIntent(Intent.createChooser(direct, "Share business draft"));
        }
    }

    /**
     * Builds the board page: add button, search field, label spinner and the result container that
     * redraw fills.
     */
    private void board() {
        header("Enquiry labels", "Use a short job reference such as BP-104. Don’t enter names, phone numbers, or private customer details.");
        host.action(host.page, "Add an enquiry", true, () -> editEntry(null));
        search = host.field("Search job references", InputType.TYPE_CLASS_TEXT, 48);
        host.page.addView(search);
        result = host.stack(true);
        // Spinner positions are shifted by one for the leading "All labels" item: position 0 maps
        // to filter -1, and position 3 maps to filter 2, "In progress".
        String[] filters = new String[DeskRules.LABELS.length + 1];
        filters[0] = "All labels";
        System.arraycopy(DeskRules.LABELS, 0, filters, 1, DeskRules.LABELS.length);
        host.spinner(host.page, filters, filter + 1, selected -> {
            filter = selected - 1;
            redraw();
        });
        host.page.addView(result);
        // Every change to the search text rebuilds the list.
        host.watcher(search, this::redraw);
        redraw();
        menu();
    }

    /**
     * Rebuilds the visible rows from entries, keeping only those that pass the current label
     * filter and search text.
     */
    private void redraw() {
        if (result == null || search == null) return;
        result.removeAllViews();
        int listed = 0;
        for (Entry entry : entries) {
            if (!DeskRules.included(entry.ref, entry.status, filter, search.getText().toString()))
                continue;
            listed++;
            LinearLayout row = host.panel(result);
            host.kicker(row, DeskRules.LABELS[entry.status]);
            host.line(row, entry.ref, 19, true);
            host.action(row, "Edit reference or label", false, () -> editEntry(entry));
            host.action(row, "Remove enquiry", false, () -> new AlertDialog.Builder(host)
                .setTitle("Remove " + entry.ref + "?")
                .setMessage("Only this device’s entry will be removed. No WhatsApp messages are affected.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, button) -> {
                    // Removal works on a copy matched by id and redraws only after the save
                    // succeeds; a failed save leaves the row in place.
                    ArrayList<Entry> next = new ArrayList<>(entries);
                    next.removeIf(other -> other.id.equals(entry.id));
                    if (write(next)) redraw();
                }).show());
        }
        // Separates an empty board from a search and filter that hide every entry.
        if (listed == 0) host.line(result, entries.isEmpty()
            ? "No enquiries yet. Add one to start tracking it."
            : "No enquiries match this search and label.", 15, false);
    }

    private void editEntry(Entry current) {
        // The cap applies only to adding; entries on a full board can still be edited.
        if (current == null && entries.size() >= DeskRules.MAX_ENQUIRIES) {
            toast("The desk holds " + DeskRules.MAX_ENQUIRIES
                + " enquiries. Remove a completed entry first.");
            return;
        }
        LinearLayout form = host.stack(true);
        form.setPadding(host.dp(18), host.dp(9), host.dp(18), host.dp(3));
        EditText field = host.field("Job reference", InputType.TYPE_CLASS_TEXT, 48);
        field.setSingleLine(true);
        form.addView(field);
        if (current != null) field.setText(current.ref);
        host.line(form, "Label", 15, true);
        // A one-element array, so the spinner callback lambda can update the chosen label.
        int[] selected = {current == null ? 0 : current.status};
        host.spinner(form, DeskRules.LABELS, selected[0], value -> selected[0] = value);
        AlertDialog dialog = new AlertDialog.Builder(host)
            .setTitle(current == null ? "Add enquiry" : "Edit enquiry").setView(form)
            .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // As in compose, Save is wired after show so a failed check or save keeps the form open.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(tap -> {
                // The reference is normalised as on load, so "  bp-104\t" is saved as "bp-104".
                String reference = DeskRules.reference(field.getText().toString());
                if (reference.isEmpty()) {
                    field.setError("Enter a job reference");
                    return;
                }
                // References must be unique ignoring case: "bp-104" clashes with a saved "BP-104"
                // unless that saved entry is the one being edited.
                for (Entry other : entries) {
                    if (other.ref.equalsIgnoreCase(reference)
                        && (current == null || !other.id.equals(current.id))) {
                        field.setError("This reference already exists");
                        return;
                    }
                }
                ArrayList<Entry> next = new ArrayList<>(entries);
                // An edit removes the old row and re-adds it at the front under the same id, so
                // edited entries move to the top like new ones.
                if (current != null) next.removeIf(other -> other.id.equals(current.id));
                next.add(0, new Entry(current == null ? UUID.randomUUID().toString()
                    : current.id, reference, selected[0]));
                // The dialog closes and the list refreshes only if the save committed.
                if (write(next)) {
                    dialog.dismiss();
                    redraw();
                }
            }));
        dialog.show();
    }
}
