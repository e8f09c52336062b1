/*
 * Checks that NewsItem.fromJson maps each field of a notification payload, reads date as epoch
 * milliseconds, and leaves fields absent from the JSON at their defaults.
 */
package it.lannorio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsItemTest {
    @Test
    public void fromJsonReadsNotificationPayload() throws Exception {
        NewsItem n = NewsItem.fromJson(new JSONObject(
                "{\"title\":\"T\",\"link\":\"http://a/b\",\"newsfeed\":\"f\",\"img\":\"http://a/i.jpg\",\"date\":1000}"));
        assertEquals("T", n.title.toString());
        assertEquals("http://a/b", n.link);
        assertEquals("f", n.newsfeed);
        assertEquals("http://a/i.jpg", n.img);
        assertEquals(1000L, n.date.getTime());
        // mlink, content and isRead are not in the payload, so they keep their defaults.
        assertNull(n.mlink);
        assertNull(n.content);
        assertFalse(n.isRead);
    }
}
