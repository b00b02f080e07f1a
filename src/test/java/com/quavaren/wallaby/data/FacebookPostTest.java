package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostTest {

    @Test
    public void graphPostsParseTheirCountsAndSortNewestFirst() throws Exception {
        FacebookPost older = new FacebookPost(new JSONObject("{\"id\":\"1_1\",\"from\":{\"id\":\"9\",\"name\":\"Station\"},"
                + "\"created_time\":\"2026-11-01T08:00:00+0000\",\"likes\":{\"data\":[{\"id\":\"7\"}],\"summary\":{\"total_count\":12}},"
                + "\"comments\":{\"data\":[{\"id\":\"c1\",\"message\":\"Hi\",\"created_time\":\"2026-11-01T09:00:00+0000\",\"can_remove\":true}]},"
                + "\"shares\":{\"count\":3}}"));
        FacebookPost newer = new FacebookPost(new JSONObject("{\"id\":\"1_2\",\"message\":null,\"created_time\":\"2026-11-02T08:00:00+0100\"}"));
        FacebookPost undated = new FacebookPost(new JSONObject("{\"id\":\"1_3\"}"));

        assertEquals("Station", older.getUserName());
        assertEquals(12, older.getNumLikes());
        assertTrue(older.isLikedByUser("7"));
        assertEquals(1, older.getNumComments());
        assertTrue(older.getComments().get(0).canRemove);
        assertEquals(3, older.getNumShares());
        assertEquals(0, newer.getNumLikes());
        assertEquals(null, newer.getMessage());
        assertEquals(1793602800000L, newer.getDate().getTime());

        List<FacebookPost> posts = new ArrayList<>(Arrays.asList(undated, older, newer));
        Collections.sort(posts);
        assertEquals(Arrays.asList(newer, older, undated), posts);
    }
}
