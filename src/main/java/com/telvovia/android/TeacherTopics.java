/*
 * Builds an offline picker of teaching topics from a bundled JSON asset and turns the chosen
 * topics into a message the user reviews before it opens as a chat draft link. show reads the
 * asset and fills a collection spinner from each entry's "label". Each pick calls select to
 * rebuild the holder below it. select keeps the chosen grade and ticked topics in local state
 * captured by its lambdas, so each rebuild, including "Clear selections", starts empty.
 */
package com.telvovia.android;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeacherTopics {
   private final MainActivity ui;

   TeacherTopics(MainActivity ui) {
      this.ui = ui;
   }

   void show() {
      this.ui.shell("Topics");
      this.ui.kicker(this.ui.page, "TEACHING RESOURCES");
      this.ui.headline(this.ui.page, "Teacher topic picker");
      this.ui.line(
         this.ui.page,
         "Choose a collection and grade, then tick topics. Topic titles only; the original PDFs are not included.",
         16,
         false
      );

      // The asset is read in full, in 4096-byte chunks, before parsing; an I/O or JSON error, such
      // as a collection with no "label", shows one error line instead of the picker.
      try (
         InputStream input = this.ui.getAssets().open("teacher-topics.json");
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ) {
         byte[] chunk = new byte[4096];

         while (true) {
            int read = input.read(chunk);
            if (read == -1) {
               JSONArray collections = new JSONArray(buffer.toString("UTF-8"));
               LinearLayout panel = this.ui.panel(this.ui.page);
               LinearLayout holder = this.ui.stack(true);
               String[] names = new String[collections.length()];

               for (int i = 0; i < names.length; i++) {
                  names[i] = collections.getJSONObject(i).getString("label");
               }

               // Each spinner pick rebuilds the holder for the collection at that index.
               this.ui.spinner(panel, names, 0, index -> this.select(holder, collections.optJSONObject(index)));
               panel.addView(holder);
               return;
            }

            buffer.write(chunk, 0, read);
         }
      } catch (IOException | JSONException e) {
         this.ui.line(this.ui.page, "The offline topic list could not be opened.", 16, true);
      }
   }

   /**
    * Expects "grades" as strings and "subjects" as objects with "name" and a "topics" array.
    */
   private void select(LinearLayout holder, JSONObject collection) {
      holder.removeAllViews();
      JSONArray grades = collection.optJSONArray("grades");
      JSONArray subjects = collection.optJSONArray("subjects");
      // Slot 0 holds a prompt, so grade i sits at option i + 1; with grades ["4", "ECD A"] the
      // options are the prompt, "Grade 4" and "ECD A".
      String[] gradeOptions = new String[grades.length() + 1];
      String[] subjectNames = new String[subjects.length()];
      // Preselect the only grade when the collection has just one
      int[] selectedGrade = new int[]{grades.length() == 1 ? 1 : 0};
      // Keys are "subjectIndex:topicIndex"
      Set<String> selectedTopics = new LinkedHashSet<>();
      gradeOptions[0] = "Choose a grade or level";

      for (int i = 0; i < grades.length(); i++) {
         String grade = grades.optString(i);
         gradeOptions[i + 1] = grade.startsWith("ECD") ? grade : "Grade " + grade;
      }

      for (int i = 0; i < subjects.length(); i++) {
         subjectNames[i] = subjects.optJSONObject(i).optString("name");
      }

      this.ui.line(holder, "Grade or level", 15, true);
      // A one-element array lets the lambda update the grade; index 0 means no grade has been
      // chosen.
      this.ui.spinner(holder, gradeOptions, selectedGrade[0], index -> selectedGrade[0] = index);
      this.ui.line(holder, "Subject", 15, true);
      LinearLayout topicHolder = this.ui.stack(true);
      TextView count = this.ui.text("0 topics selected", 15, MainActivity.INK, true);
      // Changing subject discards and recreates the checkboxes, but ticks live in selectedTopics,
      // so they survive moving between subjects.
      this.ui.spinner(holder, subjectNames, 0, subjectIndex -> {
         topicHolder.removeAllViews();
         JSONArray topics = subjects.optJSONObject(subjectIndex).optJSONArray("topics");

         for (int i = 0; i < topics.length(); i++) {
            String key = subjectIndex + ":" + i;
            CheckBox box = new CheckBox(this.ui);
            box.setText(topics.optString(i));
            box.setTextColor(MainActivity.INK);
            box.setTextSize(16);
            box.setMinHeight(this.ui.dp(48));
            // Saved state is applied before the listener is attached, so restoring a tick neither
            // re-adds the key nor changes the count.
            box.setChecked(selectedTopics.contains(key));
            box.setOnCheckedChangeListener((button, checked) -> {
               if (checked) {
                  selectedTopics.add(key);
               } else {
                  selectedTopics.remove(key);
               }

               // The count covers all subjects, with the singular wording for exactly one.
               count.setText(
                  selectedTopics.size()
                     + (selectedTopics.size() == 1 ? " topic selected" : " topics selected")
               );
            });
            topicHolder.addView(box);
         }
      });
      holder.addView(topicHolder);
      holder.addView(count);
      this.ui.action(holder, "Review WhatsApp request", true, () -> {
         // Needs a real grade (index above 0) and at least one tick; otherwise a toast says what
         // is missing.
         if (selectedGrade[0] != 0 && !selectedTopics.isEmpty()) {
            StringBuilder message = new StringBuilder(
               "Hi ACME STUDIO 360\u00b0, I\u2019d like to enquire about teaching resources.\nCollection: "
            );
            message.append(collection.optString("label")).append("\nGrade or level: ")
               .append(gradeOptions[selectedGrade[0]])
               .append("\n\n");

            // Topics are listed per subject in JSON order, not tick order, one line each such as
            // "Maths: Fractions; Decimals"; subjects with no ticks are left out.
            for (int i = 0; i < subjects.length(); i++) {
               JSONArray topics = subjects.optJSONObject(i).optJSONArray("topics");
               ArrayList<String> chosen = new ArrayList<>();

               for (int t = 0; t < topics.length(); t++) {
                  if (selectedTopics.contains(i + ":" + t)) {
                     chosen.add(topics.optString(t));
                  }
               }

               if (!chosen.isEmpty()) {
                  message.append(subjectNames[i]).append(": ").append(String.join("; ", chosen)).append('\n');
               }
            }

            message.append("\nPlease confirm availability and prices.");
            // The note about nothing sending is shown in the preview only and is not part of the
            // encoded message.
            TextView preview = this.ui.text(message + "\n\nNothing sends until you tap Send in WhatsApp.", 16, MainActivity.INK, false);
            preview.setPadding(this.ui.dp(18), this.ui.dp(12), this.ui.dp(18), this.ui.dp(12));
            ScrollView scroller = new ScrollView(this.ui);
            scroller.addView(preview);
            // Only the positive button opens the draft link, with the message URI-encoded into the
            // text parameter; "Edit" just closes the dialog and keeps the selections.
            new AlertDialog.Builder(this.ui)
               .setTitle("Review your topic request")
               .setView(scroller)
               .setNegativeButton("Edit", null)
               .setPositiveButton(
                  "Open WhatsApp draft",
                  (dialog, which) -> this.ui
                     .open("https://wa.me/10000000000?text=" + Uri.encode(message.toString()))
               )
               .show();
         } else {
            Toast.makeText(this.ui, "Choose a grade and tick at least one topic.", Toast.LENGTH_LONG).show();
         }
      });
      // Rebuilding through select drops the captured grade and topic state.
      this.ui.action(holder, "Clear selections", false, () -> this.select(holder, collection));
   }
}
