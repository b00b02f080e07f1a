package com.quavaren.media.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import server.ConfigServer;

/** How MediaService's playlist data source resolves the .pls and .m3u files of stubs/server/data/stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHttpDataSourceTest {
    /**
     * Served by ConfigServer, which the test starts first.
     */
    private static final String STREAM = "http://localhost:8089/stream/";
    private static final String LIVE = "http://localhost:8089/media/live.mp3";

    @Test
    public void aPlaylistPlaysItsFirstEntryThatOpens() throws IOException {
        ConfigServer.start();
        // pls: the File<n>= values (any case) in file order, taken as written: the relative "art.mp3" is not resolved
        // against the playlist's URL, so it does not open and is passed over like the entry that answers 404
        HttpDataSource pls = open(STREAM + "entries.pls");
        // Every entry is kept in file order, including those that do not open. The first one that
        // opens, LIVE, is the one played.
        assertEquals(Arrays.asList(STREAM + "gone.mp3", "art.mp3", LIVE, STREAM + "art.mp3"), entries(pls));
        assertEquals(LIVE, pls.getUri().toString());
        // m3u: every line that is neither blank nor a # comment (CRLF line ends too)
        HttpDataSource m3u = open(STREAM + "entries.m3u");
        assertEquals(Arrays.asList(STREAM + "gone.mp3", LIVE, STREAM + "art.mp3"), entries(m3u));
        assertEquals(LIVE, m3u.getUri().toString());
        // what is no playlist is the stream itself
        assertEquals(STREAM + "art.mp3", open(STREAM + "art.mp3").getUri().toString());
        // no entry opens (a 404 and a root-relative path), or the playlist itself is missing
        try {
            open(STREAM + "none.pls");
            fail();
        } catch (HttpDataSource.HttpDataSourceException e) {
            // When no entry opens, the message names the playlist's own URL.
            assertEquals("Unable to connect to any item in " + STREAM + "none.pls", e.getMessage());
        }
        try {
            // A playlist that answers 404 raises the response code, not the "any item" message.
            open(STREAM + "missing.m3u");
            fail();
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(404, e.responseCode);
        }
    }

    /** A data source made the way MediaService makes it for a playlist URL, opened on url (and left open). */
    private static HttpDataSource open(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        HttpDataSource source = new PlaylistHttpDataSourceFactory(client, "test", new OkHttpDataSource.Factory(client))
                .createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        return source;
    }

    private static List<String> entries(HttpDataSource source) {
        // This reads a private field by name, so renaming _playlistItems breaks the test at run
        // time, not at compile time.
        return ReflectionHelpers.getField(source, "_playlistItems");
    }
}
