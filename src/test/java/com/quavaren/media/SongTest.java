/*
 * Checks that stream metadata text splits into a song's artist and title by the stream's delimiter
 * and order, and that an ad parsed from a tag feed survives a round trip through its typed JSON
 * even without cart targeting.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    @Test
    public void icyTitlesSplitIntoArtistAndTitleByTheStreamsDelimiterAndOrder() {
        Song artistFirst = Song.createFromMetadata("Daft Punk - Get Lucky", 1, "WXYZ", " - ", true);
        assertEquals("Daft Punk", artistFirst.getArtistName());
        assertEquals("Get Lucky", artistFirst.getTitle());
        // Only the first delimiter splits: with the title first, "Hello" is the title and the
        // rest, "Adele / Live", stays whole as the artist.
        Song titleFirst = Song.createFromMetadata("Hello / Adele / Live", 1, "WXYZ", " / ", false);
        assertEquals("Adele / Live", titleFirst.getArtistName());
        assertEquals("Hello", titleFirst.getTitle());
        // Without the delimiter, the whole text, trimmed, is the title and the artist is empty.
        Song noDelimiter = Song.createFromMetadata(" Station jingle ", 1, "WXYZ", " - ", true);
        assertEquals("", noDelimiter.getArtistName());
        assertEquals("Station jingle", noDelimiter.getTitle());
        // Empty metadata yields no song at all.
        assertNull(Song.createFromMetadata("", 1, "WXYZ", " - ", true));
    }

    @Test
    public void aSavedDfpAdWithoutCartTargetingIsReadBack() throws Exception {
        DfpAd ad = DfpAd.parseFeed("googletag.defineSlot('/1234/ktuz/stream_sync', [300, 250], 'div-gpt-ad-1')", "KTUZ", 1);
        assertNull(ad.getCart());
        assertEquals(ad, PlaylistItem.fromJson(ad.toJsonWithType()));
    }
}
