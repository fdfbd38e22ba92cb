/*
 * Runs the app's offline screens beside the live website view: it loads a bundled catalogue of
 * school cover templates and teaching record titles, lists a fixed set of businesses, and builds
 * every screen in code. Each screen method first calls shell, which rebuilds the whole window and
 * resets the page field; the method then fills page with helpers such as panel, line and action.
 * The screen field names the current screen and drives tab highlighting, back navigation and
 * whether the live view is paused or resumed. Saved cover ids persist in activity preferences,
 * while request form details live only in the views until the user copies them.
 */
package com.telvovia.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all offline screen state in fields, so switching screens rebuilds views but keeps the
 * query, style filter, page limit and saved ids.
 */
public final class MainActivity extends Activity {
    private static final String SITE = "https://acmeprint.example";
    private static final String CHAT = "https://wa.me/15550100100";
    static final int CREAM = 0xfffff9fb;
    static final int DARK = 0xff151218;
    static final int RED = 0xffab2340;
    static final int INK = 0xff251820;
    static final int MUTED = 0xff665661;
    static final int LINE = 0xffe7ced6;
    /**
     * One catalogue entry, read once from the bundled JSON. optString yields an empty string for
     * any missing key, so a field is never null.
     */
    private static final class Cover {
        final String id;
        final String title;
        final String style;
        final String key;

        Cover(JSONObject object) {
            id = object.optString("id");
            title = object.optString("title");
            style = object.optString("style");
            key = object.optString("shareKey");
        }

        /**
         * For id "7" and title "Blue" this gives "Cover 7 · Blue". The same text heads the detail
         * screen and starts share messages and request messages.
         */
        String label() { return "Cover " + id + " · " + title; }
        /**
         * The share key, not the id, goes into the preview link, so the shared link depends on
         * shareKey being present in the catalogue.
         */
        String url() { return "https://acmeprint.example/school-printing/covers?preview=" + key; }
    }

    /**
     * Fixed directory entry. terms is never displayed; it only widens the directory search, and
     * slug forms the public listing path.
     */
    private static final class Business {
        final String name;
        final String summary;
        final String terms;
        final String phone;
        final String slug;

        Business(String name, String summary, String terms, String phone, String slug) {
            this.name = name; this.summary = summary; this.terms = terms; this.phone = phone;
            this.slug = slug;
        }
    }

    /**
     * Kept in catalogue order, which is the order the gallery shows results in.
     */
    private final ArrayList<Cover> covers = new ArrayList<>();
    /**
     * Ids of saved covers; save toggles membership and writes the whole set back to preferences
     * after each change.
     */
    private final LinkedHashSet<String> saved = new LinkedHashSet<>();
    /**
     * Category objects from the catalogue, each with a label and a records array of titles; it
     * stays an empty array if loading fails before this point.
     */
    private JSONArray records = new JSONArray();
    /**
     * Set only after both the covers and records arrays have been read, and only when at least one
     * cover was parsed; home uses it to choose its catalogue message.
     */
    private boolean loaded;

    /**
     * Positions line up with filter: 0 shows every style, 1 to 3 are matched by name against
     * Cover.style, and 4 shows only saved covers.
     */
    private final String[] styles = {"All styles", "Classic", "Floral", "Illustrated", "Saved only"};
    private final Business[] providers = {
            new Business("ACME PRINT STUDIO", "Graphic design, printing, branding, teaching materials and business promotion in Bulawayo.", "covers school charts education stickers design printing", "+15550100100", "acme-print-studio"),
            new Business("Sample Print Shop", "Large-format printing, banners, stickers, graphic design and teaching practice materials in Bulawayo. Office 1, Example Building, Sample Street.", "signage labels school covers printing", "+15550100101", "sample-print-shop"),
            new Business("Sample Consulting", "Customer experience consulting, mystery shopping, corporate training, professional presence and etiquette coaching in Zimbabwe and beyond.", "training schools workshops research communication service", "+15550100102", "sample-consulting")
    };

    /**
     * Reassigned by every shell call, so a screen builder must call shell before adding views to
     * page.
     */
    LinearLayout page;
    /**
     * Current screen name: "Live", a tab name, or one of "Cover", "Request", "Contact" and
     * "Privacy"; onBackPressed and the live pause and resume logic depend on these exact strings.
     */
    private String screen = "Home";
    private String query = "";
    private int filter = 0;
    /**
     * Number of gallery cards to show; it starts at 12, "Show more covers" adds 12, and a new
     * search, style or Saved tab resets it to 12.
     */
    private int limit = 12;
    private LiveSite live;
    private ScrollView scroll;
    private WebsiteNotice notice;
    private boolean notificationDialog;

    /**
     * Loads the catalogue and saved ids before any screen is built, then opens on the live website
     * rather than the offline home screen.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        // Reads the whole asset into memory in 4 KB chunks before parsing, because JSONObject
        // needs the complete text. Any failure, such as a missing asset, bad JSON or a missing
        // array, is swallowed, leaving whatever was parsed so far.
        try (InputStream input = getAssets().open("catalogue.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            JSONObject catalogue = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONArray array = catalogue.getJSONArray("covers");
            for (int i = 0; i < array.length(); i++) covers.add(new Cover(array.getJSONObject(i)));
            // Read after the covers loop, so a catalogue without "records" still fills covers but
            // leaves loaded false.
            records = catalogue.getJSONArray("records");
            loaded = !covers.isEmpty();
        } catch (Exception ignored) {}
        // Copies the stored set into the ordered set; because preferences keep an unordered set,
        // the order of saved ids after a restart follows whatever order the stored set returns.
        saved.addAll(getPreferences(MODE_PRIVATE).getStringSet("saved", Collections.emptySet()));
        live = new LiveSite(this);
        notice = new WebsiteNotice(this);
        showLive();
        // The settings dialog opens either when the activity was started with the update-settings
        // action or when UpdateNotifications.firstPrompt reports true; notificationSettings itself
        // guards against opening twice.
        if (UpdateNotifications.SETTINGS.equals(getIntent().getAction())
                || UpdateNotifications.firstPrompt(this)) notificationSettings();
    }

    /**
     * Converts dp to pixels and rounds half up; at density 1.5, 7 dp gives 10.5 plus 0.5, which
     * truncates to 11 px.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    LinearLayout stack(boolean vertical) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Rounded solid background; radius is in dp and converted here, so callers pass 13, not
     * pixels.
     */
    GradientDrawable fill(int colour, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        background.setCornerRadius(dp(radius));
        return background;
    }

    /**
     * Base text builder; size is in sp, as setTextSize takes it, and line spacing adds 4 dp to
     * every line.
     */
    TextView text(String value, int size, int colour, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setLineSpacing(dp(4), 1f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Strong lines use the ink colour and bold, others the muted colour; the 10 dp bottom padding
     * spaces consecutive lines.
     */
    void line(LinearLayout parent, String value, int size, boolean strong) {
        TextView view = text(value, size, strong ? INK : MUTED, strong);
        view.setPadding(0, 0, 0, dp(10));
        parent.addView(view);
    }

    void kicker(LinearLayout parent, String value) {
        TextView view = text(value, 13, RED, true);
        view.setLetterSpacing(0.13f);
        view.setPadding(0, 0, 0, dp(7));
        parent.addView(view);
    }

    void headline(LinearLayout parent, String value) {
        TextView view = text(value, 28, INK, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        view.setPadding(0, 0, 0, dp(7));
        parent.addView(view);
    }

    /**
     * Primary buttons get the red fill and white text, secondary ones a pale fill and ink text;
     * the 48 dp minimum height keeps touch targets usable.
     */
    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setBackground(fill(primary ? RED : 0xfff6e6ec, 13));
        button.setTextColor(primary ? 0xffffffff : INK);
        // The Runnable is captured, so a lambda passed in sees field values at click time, not at
        // build time.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds a full-width button with an 8 dp gap above it.
     */
    void action(LinearLayout parent, String label, boolean primary, Runnable action) {
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        row.topMargin = dp(8);
        parent.addView(button(label, primary, action), row);
    }

    /**
     * Creates the bordered card, adds it to parent with a 13 dp bottom margin, and returns it so
     * the caller fills it in place.
     */
    LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = stack(true);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = fill(0xffffffff, 18);
        background.setStroke(dp(1), LINE);
        panel.setBackground(background);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        row.bottomMargin = dp(13);
        parent.addView(panel, row);
        return panel;
    }

    /**
     * Replaces the entire content view with header, scrolling page and bottom tab bar, so any view
     * from the previous screen, including listeners on it, is discarded.
     */
    void shell(String selected) {
        // The live view is paused only when leaving "Live"; onResume later resumes it only if
        // screen is "Live" again.
        if ("Live".equals(screen) && live != null) live.pause();
        screen = selected;
        LinearLayout root = stack(true);
        root.setBackgroundColor(DARK);
        // Pads the root by the system bar insets so the dark header and tab bar sit clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), Math.max(insets.getSystemWindowInsetBottom(), 0));
            return insets;
        });

        LinearLayout header = stack(true);
        header.setPadding(dp(17), dp(9), dp(17), dp(10));
        header.addView(text("ACME PRINT STUDIO", 18, 0xffffffff, true));
        TextView tagline = text("DISCOVER  •  CONNECT  •  GROW", 11, 0xfff3b7c6, true);
        tagline.setLetterSpacing(0.13f);
        header.addView(tagline);
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(CREAM);
        page = stack(true);
        page.setPadding(dp(18), dp(19), dp(18), dp(24));
        page.setFocusableInTouchMode(true);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view take all space left between the header and
        // the tab bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout nav = stack(false);
        nav.setPadding(dp(8), dp(8), dp(8), dp(8));
        String[] tabs = {"Home", "Covers", "Businesses", "Saved", "Desk"};
        // Indexed in step with tabs. The Covers tab resets only the filter and keeps the last
        // query and limit, while the Saved tab also clears the query and resets the limit.
        Runnable[] actions = {this::home, () -> { filter = 0; gallery(); }, this::directory,
                () -> { filter = 4; query = ""; limit = 12; gallery(); }, this::desk};
        for (int i = 0; i < tabs.length; i++) {
            // A tab is drawn as primary only when selected equals its label, so screens such as
            // "Cover" or "Request" leave every tab unhighlighted.
            Button tab = button(tabs[i], selected.equals(tabs[i]), actions[i]);
            tab.setTextSize(12);
            tab.setPadding(dp(3), 0, dp(3), 0);
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            row.setMargins(dp(2), 0, dp(2), 0);
            nav.addView(tab, row);
        }
        root.addView(nav);
        setContentView(root);
        // The page is focusable in touch mode and takes focus here, so on screens that add a
        // search field the field does not receive initial focus.
        page.requestFocus();
        root.requestApplyInsets();
    }

    /**
     * Sets screen before showing, so isLiveScreen and onResume treat the live view as current from
     * this point.
     */
    void showLive() {
        screen = "Live";
        live.show();
    }

    boolean isLiveScreen() { return "Live".equals(screen); }
    /**
     * Does nothing on offline screens; OPEN_LATEST intents call showLive there instead.
     */
    void refreshLiveSite() { if (isLiveScreen()) live.refresh(); }

    void teacherTopics() {
        new TeacherTopics(this).show();
    }

    void desk() {
        new BusinessDesk(this).show();
    }


    void home() {
        shell("Home");
        kicker(page, "BULAWAYO, ZIMBABWE");
        headline(page, "Offline tools");
        action(page, "Return to live website", true, this::showLive);
        line(page, "Browse school cover designs and discover businesses you can contact directly.", 16, false);

        LinearLayout coversCard = panel(page);
        kicker(coversCard, "SCHOOL PRINTING");
        line(coversCard, "Find your next cover", 21, true);
        line(coversCard, loaded ? covers.size() + " blank templates. Search by name or number, save favourites, and prepare a personalisation request." : "The cover catalogue could not be loaded.", 15, false);
        action(coversCard, "Browse school covers", true, () -> { query = ""; filter = 0; limit = 12; gallery(); });

        LinearLayout teacherCard = panel(page);
        kicker(teacherCard, "TEACHING RESOURCES");
        line(teacherCard, "Teacher topic picker", 21, true);
        action(teacherCard, "Open teacher topic picker", true, this::teacherTopics);

        LinearLayout businessesCard = panel(page);
        kicker(businessesCard, "BUSINESS DIRECTORY");
        line(businessesCard, "Find a local provider", 21, true);
        line(businessesCard, "Explore listed businesses and contact them for a quote.", 15, false);
        action(businessesCard, "Discover businesses", false, this::directory);
        action(page, "Open Business Desk", true, this::desk);
        action(page, "Contact ACME", false, this::contact);
        action(page, "Privacy and data", false, this::privacy);
    }

    /**
     * Shared text field style; length caps input through a LengthFilter, so longer pasted text is
     * cut to that many characters.
     */
    EditText field(String hint, int type, int length) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(type);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(12), dp(9), dp(12), dp(9));
        input.setMinHeight(dp(48));
        GradientDrawable box = fill(0xffffffff, 10);
        box.setStroke(dp(1), LINE);
        input.setBackground(box);
        // Replaces any filters already set on the field with this single length filter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        return input;
    }

    /**
     * Runs action on every character change, so callers re-filter immediately rather than waiting
     * for a submit.
     */
    void watcher(EditText input, Runnable action) {
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { action.run(); }
            public void afterTextChanged(Editable text) {}
        });
    }

    /**
     * Passes the chosen position to action; positions index values directly, so callers map them
     * to their own arrays.
     */
    void spinner(LinearLayout parent, String[] values, int selected, IntConsumer action) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setMinimumHeight(dp(48));
        // The selection is set before the listener is attached, but Spinner can still report the
        // current position once after layout, so action should tolerate a repeat of the same
        // position.
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                action.accept(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Linear search by exact id string; returns null when no cover matches.
     */
    Cover cover(String id) {
        for (Cover cover : covers) if (cover.id.equals(id)) return cover;
        return null;
    }

    /**
     * Toggles membership: remove returns false when the id was absent, and only then is it added.
     */
    void save(Cover cover) {
        if (!saved.remove(cover.id)) saved.add(cover.id);
        // Writes a fresh HashSet copy each time rather than the live set, and apply saves it
        // asynchronously.
        getPreferences(MODE_PRIVATE).edit().putStringSet("saved", new HashSet<>(saved)).apply();
    }

    /**
     * Height is in dp. If the asset for the id is missing or cannot be opened, the exception is
     * swallowed and the view shows only its rounded background.
     */
    ImageView coverImage(Cover cover, int height) {
        ImageView image = new ImageView(this);
        image.setContentDescription("Watermarked preview: " + cover.label());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(fill(0xfff5edf0, 12));
        image.setAdjustViewBounds(true);
        try (InputStream input = getAssets().open("covers/" + cover.id + ".jpg")) {
            image.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception ignored) {}
        image.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
        return image;
    }

    /**
     * Builds the Covers or Saved screen; which one depends only on whether filter is 4.
     */
    void gallery() {
        shell(filter == 4 ? "Saved" : "Covers");
        kicker(page, "BLANK TEMPLATES");
        headline(page, filter == 4 ? "Saved covers" : "School covers");
        line(page, "Only watermarked previews are shown. Open a design to personalise or share it.", 15, false);

        EditText search = field("Search by name or cover number", InputType.TYPE_CLASS_TEXT, 80);
        search.setSingleLine();
        // The saved query is restored before the watcher is attached, so restoring it does not
        // reset limit or rebuild results.
        search.setText(query);
        page.addView(search);

        LinearLayout controls = stack(true);
        page.addView(controls);
        LinearLayout results = stack(true);
        page.addView(results);
        // Single-element array so the update lambda can call itself from the "Show more covers"
        // button.
        Runnable[] update = new Runnable[1];
        update[0] = () -> {
            results.removeAllViews();
            ArrayList<Cover> filtered = new ArrayList<>();
            // Accept searches such as "cover #12" as well as plain numbers
            String needle = query.toLowerCase(Locale.ROOT).trim().replaceFirst("^cover\\s*#?\\s*", "");
            for (Cover cover : covers) {
                if (filter == 4 && !saved.contains(cover.id)) continue;
                // Style filtering compares the filter's label with cover.style ignoring case;
                // filter 4 is handled by the saved check above instead.
                if (filter > 0 && filter < 4 && !styles[filter].equalsIgnoreCase(cover.style)) continue;
                // Numeric needles compare as numbers, so "Cover #12" becomes "12" and matches ids
                // "12" or "012". A needle too long for a long, or a non-numeric id, throws and
                // drops that cover. Text needles match title or style, and an empty needle matches
                // every cover.
                if (needle.matches("[0-9]+")) {
                    try { if (Long.parseLong(needle) != Long.parseLong(cover.id)) continue; }
                    catch (NumberFormatException ignored) { continue; }
                } else if (!cover.title.toLowerCase(Locale.ROOT).contains(needle) && !cover.style.toLowerCase(Locale.ROOT).contains(needle)) continue;
                filtered.add(cover);
            }
            line(results, filtered.size() + " " + (filtered.size() == 1 ? "design" : "designs"), 15, true);
            if (filtered.isEmpty()) line(results, filter == 4 ? "No matching saved covers. Try another search or choose All styles." : "No matches. Try a colour, name or number.", 15, false);
            // Only the first limit matches get cards; with 30 matches and limit 12, 12 cards show
            // and the button below appears.
            int visible = Math.min(limit, filtered.size());
            for (int i = 0; i < visible; i++) {
                Cover cover = filtered.get(i);
                LinearLayout card = panel(results);
                kicker(card, "COVER " + cover.id + "  •  " + cover.style.toUpperCase(Locale.ROOT));
                line(card, cover.title, 20, true);
                ImageView image = coverImage(cover, 180);
                image.setOnClickListener(view -> detail(cover));
                card.addView(image);
                action(card, "Open preview", true, () -> detail(cover));
            }
            // Each press adds 12 and rebuilds the full list, so 30 matches need two presses to
            // show all of them.
            if (filtered.size() > limit) action(results, "Show more covers", false, () -> { limit += 12; update[0].run(); });
        };

        // Limit resets only when the style actually changes, so a repeated callback with the same
        // position keeps the expanded list.
        spinner(controls, styles, filter, selected -> { if (filter != selected) limit = 12; filter = selected; update[0].run(); });
        // The query field holds the raw text; trimming, lowercasing and prefix stripping happen in
        // the update.
        watcher(search, () -> { query = search.getText().toString(); limit = 12; update[0].run(); });
        action(controls, "Use my own artwork", false, () -> personalise(null));
        // First render; later renders come from the spinner, the search watcher and the more
        // button.
        update[0].run();
    }

    /**
     * Full-size preview screen; screen "Cover" makes back return to the gallery with its filter
     * and query intact.
     */
    void detail(Cover cover) {
        shell("Cover");
        kicker(page, "WATERMARKED PREVIEW");
        headline(page, cover.label());
        page.addView(coverImage(cover, 430));
        action(page, "Personalise this cover", true, () -> personalise(cover));
        // After toggling, the screen is rebuilt so the button label reflects the new saved state.
        action(page, saved.contains(cover.id) ? "Remove from saved" : "Save cover", false, () -> { save(cover); detail(cover); });
        action(page, "Share preview on WhatsApp", false, () -> open("https://wa.me/?text=" + Uri.encode("Watermarked preview: " + cover.label() + "\n" + cover.url())));
        action(page, "Share preview with another app", false, () -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, cover.label() + "\n" + cover.url());
            startActivity(Intent.createChooser(intent, "Share cover preview"));
        });
        action(page, "Back to covers", false, this::gallery);
    }

    /**
     * A null cover means the user's own artwork; the label line and the message's design line
     * change accordingly.
     */
    void personalise(Cover cover) {
        shell("Request");
        kicker(page, "PRIVATE REQUEST");
        headline(page, "Personalise a cover");
        line(page, cover == null ? "Use your own artwork. Attach your file yourself when you send the WhatsApp message." : cover.label(), 16, false);
        LinearLayout panel = panel(page);
        String[] labels = {"Institute or college", "Grade or form", "Student name", "Candidate or EC number (optional)", "Term", "Year"};
        EditText[] inputs = new EditText[labels.length];
        for (int i = 0; i < labels.length; i++) {
            line(panel, labels[i], 14, true);
            // Index 5, the year, uses a number keyboard and at most 4 characters; every other
            // field is text up to 100 characters.
            inputs[i] = field(labels[i], i == 5 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT, i == 5 ? 4 : 100);
            panel.addView(inputs[i]);
        }
        // Slot 0 is a placeholder, so spinner position p maps to records entry p - 1.
        String[] categories = new String[records.length() + 1];
        categories[0] = "Choose a teaching category";
        for (int i = 0; i < records.length(); i++) categories[i + 1] = records.optJSONObject(i).optString("label");
        LinkedHashSet<String> selectedRecords = new LinkedHashSet<>();
        LinearLayout checks = stack(true);
        line(panel, "Select record titles", 17, true);
        // Picking another category clears the checkboxes and the chosen titles, so titles ticked
        // under an earlier category do not carry over.
        spinner(panel, categories, 0, selected -> {
            checks.removeAllViews();
            selectedRecords.clear();
            if (selected < 1) return;
            // A category without a records array yields null, and the null check in the loop then
            // adds no checkboxes.
            JSONArray titles = records.optJSONObject(selected - 1).optJSONArray("records");
            for (int j = 0; titles != null && j < titles.length(); j++) {
                String title = titles.optString(j);
                CheckBox check = new CheckBox(this);
                check.setText(title);
                check.setTextColor(INK);
                check.setMinHeight(dp(48));
                check.setOnCheckedChangeListener((button, isChecked) -> {
                    if (isChecked) selectedRecords.add(title); else selectedRecords.remove(title);
                });
                checks.addView(check);
            }
        });
        panel.addView(checks);
        EditText other = field("Other record titles", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 400);
        panel.addView(other);
        line(panel, "The app does not store these details. Include a student name or candidate number only with permission. You decide what to send in WhatsApp.", 14, false);
        // Validation stops at the first problem, marks that field and focuses it, so only one
        // error shows at a time.
        action(panel, "Review request", true, () -> {
            String[] values = new String[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                values[i] = inputs[i].getText().toString().trim();
                // The candidate number is optional
                if (i == 3) continue;
                // Each required field is checked in label order, so an empty institute is reported
                // before an empty year.
                if (values[i].isEmpty()) { inputs[i].setError("Required"); inputs[i].requestFocus(); return; }
            }
            // The year must be exactly four digits; the 4-character input limit alone would still
            // let "202" through.
            if (!values[5].matches("[0-9]{4}")) { inputs[5].setError("Enter a four-digit year"); inputs[5].requestFocus(); return; }
            String extra = other.getText().toString().trim();
            // At least one record title is required, either ticked in the current category or
            // typed in the free-text field.
            if (selectedRecords.isEmpty() && extra.isEmpty()) { other.setError("Choose or enter at least one record title"); other.requestFocus(); return; }
            StringBuilder message = new StringBuilder("Hi ACME PRINT STUDIO. I’d like a personalised cover from the Android app.\n");
            message.append(cover == null ? "Design: My own artwork. I’ll attach it here." : cover.label()).append('\n');
            // Only non-empty values are written, so a blank candidate number leaves no line; "
            // (optional)" is stripped, giving "Candidate or EC number: …".
            for (int i = 0; i < labels.length; i++) if (!values[i].isEmpty()) message.append(labels[i].replace(" (optional)", "")).append(": ").append(values[i]).append('\n');
            if (!selectedRecords.isEmpty()) message.append("Records: ").append(String.join(", ", selectedRecords)).append('\n');
            if (!extra.isEmpty()) message.append("Other records: ").append(extra).append('\n');
            review(message.toString());
        });
    }

    /**
     * Shows the composed text for approval. Edit just closes the dialog, leaving the form and its
     * values as they were.
     */
    void review(String message) {
        TextView body = text(message, 16, INK, false);
        body.setPadding(dp(19), dp(12), dp(19), dp(12));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        new AlertDialog.Builder(this)
                .setTitle("Review your private message")
                .setView(scroller)
                .setNegativeButton("Edit", null)
                .setPositiveButton("Copy and open WhatsApp", (dialog, which) -> {
                    // The message is copied to the clipboard rather than passed in the link, so
                    // the user must paste it into the chat.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("ACME request", message);
                    // Mark the clip as sensitive so the system hides its preview
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    data.getDescription().setExtras(extras);
                    clipboard.setPrimaryClip(data);
                    Toast.makeText(this, "Message copied. Paste it in the chat before sending.", Toast.LENGTH_LONG).show();
                    // The chat opens after the copy and toast, so the clipboard already holds the
                    // message when the chat appears.
                    open(CHAT);
                }).show();
    }

    /**
     * Filters a fixed in-memory list; nothing is loaded or saved here.
     */
    void directory() {
        shell("Businesses");
        kicker(page, "DISCOVER BUSINESSES");
        headline(page, "Business directory");
        line(page, "Browse the listings included in this release. Contact each provider directly to check availability and prices.", 16, false);
        EditText search = field("Search businesses or services", InputType.TYPE_CLASS_TEXT, 80);
        search.setSingleLine();
        page.addView(search);
        LinearLayout list = stack(true);
        page.addView(list);
        Runnable update = () -> {
            list.removeAllViews();
            // An empty or all-space search gives an empty needle, which every provider contains,
            // so all listings show.
            String needle = search.getText().toString().toLowerCase(Locale.ROOT).trim();
            int visible = 0;
            for (Business provider : providers) {
                // Name, summary and the hidden terms are joined and lowercased, so a search can
                // match words that appear only in terms.
                String haystack = (provider.name + " " + provider.summary + " " + provider.terms).toLowerCase(Locale.ROOT);
                if (!haystack.contains(needle)) continue;
                visible++;
                LinearLayout card = panel(list);
                line(card, provider.name, 20, true);
                line(card, provider.summary, 16, false);
                // substring(1) drops the leading plus sign from the stored phone number before it
                // goes into the chat link.
                action(card, "Ask on WhatsApp", true, () -> open("https://wa.me/" + provider.phone.substring(1) + "?text=" + Uri.encode("Hello " + provider.name + ", I found you on the ACME PRINT STUDIO Android app. I’d like to ask about your services.")));
                action(card, "View public listing", false, () -> open(SITE + "/businesses/" + provider.slug));
            }
            if (visible == 0) line(list, "No matching businesses in this release. Try printing, training or branding.", 16, false);
        };
        watcher(search, update);
        update.run();
    }

    void contact() {
        shell("Contact");
        headline(page, "Contact ACME");
        line(page, "For school covers, print quotes and general enquiries.", 16, false);
        action(page, "Open WhatsApp", true, () -> open(CHAT));
        action(page, "Call +1 555 010 0100", false, () -> sendIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100100"))));
        action(page, "Email hello@acmeprint.example", false, () -> sendIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:hello@acmeprint.example"))));
    }

    void privacy() {
        shell("Privacy");
        headline(page, "Privacy and data");
        line(page, "Offline tools do not require a sign-in. Your saved covers stay on this device. The live website uses your connection and its own account and privacy settings.", 16, false);
        line(page, "Cover request details stay in the open form until you choose to copy them. When you paste and send them in WhatsApp, WhatsApp and the recipient handle the message. Only send personal details with permission.", 16, false);
        line(page, "Business Desk labels and job references stay on this device. The Desk does not access WhatsApp chats or contacts. You decide what to copy or share.", 16, false);
        action(page, "Read the website privacy policy", false, () -> open(SITE + "/privacy"));
    }

    /**
     * Every external link goes through sendIntent, so a device with no handler gets a dialog
     * instead of a crash.
     */
    void open(String url) { sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    /**
     * Only ActivityNotFoundException is caught; other failures from startActivity propagate.
     */
    void sendIntent(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this).setTitle("No app available").setMessage("Install a compatible app or use a browser to continue.").setPositiveButton("OK", null).show();
        }
    }

    /**
     * Results are handed to live.picked only for request code LiveSite.PICK; all other results get
     * only the default handling.
     */
    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request == LiveSite.PICK && live != null) live.picked(result, intent);
    }

    /**
     * False while the update settings dialog is open, so callers can hold back a website notice
     * until it closes.
     */
    boolean canShowWebsiteNotice() { return !notificationDialog; }

    /**
     * Shows at most one dialog at a time and never while finishing. The button labels and actions
     * depend on whether notifications are already on.
     */
    private void notificationSettings() {
        if (notificationDialog || isFinishing()) return;
        notificationDialog = true;
        // The prompt is marked before the dialog shows, so it is recorded even if the user
        // dismisses it without choosing.
        UpdateNotifications.markPrompt(this);
        boolean enabled = UpdateNotifications.optedIn(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Website update notifications")
                .setMessage("Get an Android notification when ACME PRINT checks and finds a newer website version, even while the app is closed. Android may delay background checks.")
                .setPositiveButton(enabled ? "Android settings" : "Turn on", (dialog1, which) -> {
                    if (enabled) UpdateNotifications.openSettings(this);
                    else UpdateNotifications.enable(this);
                })
                .setNegativeButton(enabled ? "Turn off" : "Not now", (dialog1, which) -> UpdateNotifications.disable(this))
                .create();
        // The flag clears on any dismissal, including after a button press, which lets a later
        // intent open the dialog again.
        dialog.setOnDismissListener(ignored -> notificationDialog = false);
        dialog.show();
    }

    /**
     * Handles intents delivered to an already running activity, mirroring the update-settings
     * check in onCreate.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        if (UpdateNotifications.SETTINGS.equals(intent.getAction())) notificationSettings();
        else if (UpdateNotifications.LATEST.equals(intent.getAction())) {
            // From an offline screen this returns to the live view; on the live view it asks for a
            // refresh instead.
            if (!isLiveScreen()) showLive(); else refreshLiveSite();
        }
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only results for request code UpdateNotifications.PERMISSION trigger a sync; the grant
        // results themselves are not read here.
        if (request == UpdateNotifications.PERMISSION) UpdateNotifications.sync(this);
    }
    /**
     * Clears the foreground flag and stops the notice and live view before the superclass pause.
     */
    @Override protected void onPause() {
        UpdateNotifications.foreground = false;
        if (notice != null) notice.stop();
        if (live != null) live.pause();
        super.onPause();
    }
    /**
     * Sets the foreground flag and syncs before resuming the live view, which resumes only when it
     * is the current screen.
     */
    @Override protected void onResume() {
        super.onResume();
        UpdateNotifications.foreground = true;
        UpdateNotifications.sync(this);
        if (live != null && isLiveScreen()) live.resume();
        if (notice != null) notice.start();
    }
    /**
     * Releases the notice and the live view before the activity is destroyed; either may be null
     * if onCreate did not finish.
     */
    @Override protected void onDestroy() { if (notice != null) notice.destroy(); if (live != null) live.destroy(); super.onDestroy(); }
    /**
     * Back on the live view first goes to live.back; only when that returns false does the default
     * back behaviour run.
     */
    @Override public void onBackPressed() {
        // From Home, back returns to the live view; from a preview or request it returns to the
        // gallery; from any other screen it goes Home.
        if (isLiveScreen()) { if (!live.back()) super.onBackPressed(); }
        else if ("Home".equals(screen)) showLive();
        else if ("Cover".equals(screen) || "Request".equals(screen)) gallery();
        else home();
    }
}
