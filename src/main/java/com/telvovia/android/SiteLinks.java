/*
 * Sorts a link string into one of the routing codes BLOCK, SITE, HTTPS, DIAL or EMAIL and checks
 * revision strings; anything unparsable or unmatched falls to BLOCK.
 */
package com.telvovia.android;

import java.net.URI;
import java.net.URISyntaxException;

final class SiteLinks {
   static final String HOME = "https://shop.example/";
   static final int BLOCK = 0;
   static final int SITE = 1;
   static final int HTTPS = 2;
   static final int DIAL = 3;
   static final int EMAIL = 4;

   private SiteLinks() {
   }

   static int route(String value, boolean allowExternal) {
      // Null input, or a string over 8192 characters, is blocked before parsing.
      if (value != null && value.length() <= 8192) {
         try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme)) {
               String host = uri.getHost();
               if (host != null
                  && uri.getRawUserInfo() == null
                  && (uri.getPort() == -1 || uri.getPort() == 443)) {
                  if (!"shop.example".equalsIgnoreCase(host)
                     && !"www.shop.example".equalsIgnoreCase(host)) {
                     return allowExternal ? HTTPS : BLOCK;
                  } else {
                     return SITE;
                  }
               } else {
                  return BLOCK;
               }
            }
            if (allowExternal
               && "tel".equalsIgnoreCase(scheme)
               && uri.getSchemeSpecificPart().matches("\\+?[0-9][0-9 ().-]{5,23}")) {
               return DIAL;
            }
            if (allowExternal
               && "mailto".equalsIgnoreCase(scheme)
               && uri.getSchemeSpecificPart().matches("[A-Za-z0-9._+\\-]+@[A-Za-z0-9.\\-]+")) {
               return EMAIL;
            }
         } catch (URISyntaxException ignored) {
         }

         return BLOCK;
      } else {
         return BLOCK;
      }
   }

   /**
    * Exactly 64 lowercase hex characters; uppercase or null fails.
    */
   static boolean validRevision(String value) {
      return value != null && value.matches("[a-f0-9]{64}");
   }
}
