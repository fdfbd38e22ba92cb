package com.telvovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    static final String A = "a".repeat(64);
    static final String B = "0123456789abcdef".repeat(4);

    @Test public void routeKeepsOnlyTheShopsHttpsPagesInPlace() {
        assertEquals(SiteLinks.SITE, SiteLinks.route("https://WWW.Shop.Example:443/covers?x=1", false));
        for (String link : new String[] {"http://shop.example/", "https://user@shop.example/", "https://shop.example:8443/",
                "javascript:alert(1)", "https://shop.example/ bad", null,
                "https://shop.example/" + "a".repeat(8200)}) {
            assertEquals(link, SiteLinks.BLOCK, SiteLinks.route(link, true));
        }
    }

    @Test public void routeHandsOutExternalLinksOnlyWhenAllowed() {
        assertEquals(SiteLinks.HTTPS, SiteLinks.route("https://shop.example.evil.example/", true));
        assertEquals(SiteLinks.BLOCK, SiteLinks.route("https://maps.example/", false));
        assertEquals(SiteLinks.DIAL, SiteLinks.route("tel:+1-555-010-0100", true));
        assertEquals(SiteLinks.BLOCK, SiteLinks.route("tel:+15550100100", false));
        assertEquals(SiteLinks.BLOCK, SiteLinks.route("tel:12345", true));
        assertEquals(SiteLinks.EMAIL, SiteLinks.route("mailto:hello@shop.example", true));
        assertEquals(SiteLinks.BLOCK, SiteLinks.route("mailto:hello@shop.example?cc=x@y.example", true));
    }

    @Test public void revisionIsSixtyFourLowercaseHexDigits() {
        assertTrue(SiteLinks.validRevision(B));
        assertFalse(SiteLinks.validRevision(B.toUpperCase()));
        assertFalse(SiteLinks.validRevision(B.substring(1)));
        assertFalse(SiteLinks.validRevision(B + "0"));
        assertFalse(SiteLinks.validRevision(null));
    }

    @Test public void revisionIsNewAndNotifiesOnlyWhenItShould() {
        assertTrue(WebsiteUpdatePolicy.isNew(B, A));
        assertTrue(WebsiteUpdatePolicy.isNew(B, ""));
        assertFalse(WebsiteUpdatePolicy.isNew(B, B));
        assertFalse(WebsiteUpdatePolicy.isNew("bad", A));
        assertTrue(WebsiteUpdatePolicy.shouldNotify(B, A, false, true));
        assertFalse(WebsiteUpdatePolicy.shouldNotify(B, "", false, true));
        assertFalse(WebsiteUpdatePolicy.shouldNotify(B, A, true, true));
        assertFalse(WebsiteUpdatePolicy.shouldNotify(B, A, false, false));
        assertFalse(WebsiteUpdatePolicy.shouldNotify(B, B, false, true));
    }

    @Test public void deskReferencesAreCleanedAndLabelsClamped() {
        assertEquals("BP 104 blue", DeskRules.reference(" BP\u0000104\u200b\tblue  "));
        assertEquals("x".repeat(48), DeskRules.reference("x".repeat(60)));
        assertEquals("", DeskRules.reference(null));
        assertEquals(0, DeskRules.label(-1));
        assertEquals(0, DeskRules.label(DeskRules.LABELS.length));
        assertEquals(4, DeskRules.label(4));
    }

    @Test public void deskBoardMatchesLabelAndQuery() {
        assertTrue(DeskRules.included("BP-104", 2, -1, null));
        assertTrue(DeskRules.included("BP-104", 2, 2, "  bp-1 "));
        assertFalse(DeskRules.included("BP-104", 2, 3, ""));
        assertFalse(DeskRules.included("BP-104", 2, -1, "cv"));
        assertTrue(DeskRules.included("BP-104", 9, 0, ""));
    }

    @Test public void catalogueMessageNeedsASitePath() {
        assertTrue(DeskRules.catalogueMessage("Labels", "School labels.", "/labels").contains("\nhttps://northwindprint.example/labels\n"));
        assertThrows(IllegalArgumentException.class, () -> DeskRules.catalogueMessage("x", "y", "//evil.example"));
        assertThrows(IllegalArgumentException.class, () -> DeskRules.catalogueMessage("x", "y", "labels"));
    }
}
