/*
 * Pure rules that decide when a fetched revision counts as new and when it warrants a
 * notification.
 */
package com.telvovia.android;

final class WebsiteUpdatePolicy {
   private WebsiteUpdatePolicy() {
   }

   static boolean isNew(String latestRevision, String lastShownRevision) {
      return SiteLinks.validRevision(latestRevision) && !latestRevision.equals(lastShownRevision);
   }

   /**
    * Requires a valid previous revision, so the very first revision never notifies.
    */
   static boolean shouldNotify(
      String latestRevision, String lastShownRevision, boolean webViewVisible, boolean notificationsEnabled
   ) {
      return notificationsEnabled
         && !webViewVisible
         && SiteLinks.validRevision(lastShownRevision)
         && isNew(latestRevision, lastShownRevision);
   }
}
