/*
 * Tests launch helpers: MediaHelper.parsePlaylist, LinkResolver, HttpHelper and the sleep timer
 * dialog. parsePlaylist is checked by turning m3u, xml and two JSON layouts into a MediaList array
 * and comparing it field by field. LinkResolver is checked on pattern picking and link lists,
 * HttpHelper on requests to the local server at port 8089. parseFile reads the same files the
 * server hands out, so the parser tests and the server work from one source. Failures come back as
 * the strings "error" or "notfound" instead of exceptions, and the asserts compare those strings.
 */
package com.welbevik.lite.launch;

import android.app.Activity;
import android.widget.EditText;

import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Contact;
import com.welbevik.lite.service.SleepModeService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String BASE = "http://127.0.0.1:8089/";

    private static JSONArray parse(String playlist) throws Exception {
        // parsePlaylist returns a string; wrapping it in a JSONObject and taking MediaList fails
        // the test if the result has any other shape.
        return new JSONObject(MediaHelper.parsePlaylist(RuntimeEnvironment.getApplication(), playlist)).getJSONArray("MediaList");
    }

    /** The stand-in playlist server's file of this name, parsed. */
    private static JSONArray parseFile(String name) throws Exception {
        return parse(new String(Files.readAllBytes(new File("stubs/server/files/playlist/" + name).toPath()), "UTF-8"));
    }

    @Test
    public void playlistsOfEachFormatBecomeOneMediaList() throws Exception {
        JSONArray m3u = parseFile("playlist.m3u");
        assertEquals(3, m3u.length());
        assertEquals("Tone", m3u.getJSONObject(0).getString("MediaName"));
        // Media and logo links keep a literal "{base}" prefix; the parser does not put the server
        // address in.
        assertEquals("{base}media/logo.png", m3u.getJSONObject(0).getString("MediaLogo"));
        assertEquals("Music", m3u.getJSONObject(0).getString("Description"));
        // m3u entries get their numbers from AppUtils.toCode: the category from the Description
        // text "Music", the media number from the name.
        assertEquals(AppUtils.toCode("Music"), m3u.getJSONObject(0).getString("CategoryNo"));
        assertEquals(AppUtils.toCode("Tone"), m3u.getJSONObject(0).getString("MediaNo"));
        // The third entry has no category, which gives "" rather than a code.
        assertEquals("", m3u.getJSONObject(2).getString("CategoryNo"));
        assertEquals("{base}media/radio", m3u.getJSONObject(2).getString("MediaUrl"));

        // An item whose link has no url= is left out.
        JSONArray xml = parseFile("playlist.xml");
        assertEquals(2, xml.length());
        assertEquals("{base}media/tone.wav", xml.getJSONObject(0).getString("MediaUrl"));

        JSONObject first = parseFile("kanallar.json").getJSONObject(0);
        assertEquals("101", first.getString("MediaNo"));
        assertEquals("Tone", first.getString("MediaName"));
        assertEquals("{\"X-Stand-In\":\"direct\"}", first.getString("Headers"));
        assertEquals("2026-12-01", first.getString("LastUpdate"));
        JSONObject y = parseFile("y.json").getJSONObject(0);
        assertEquals("{\"X-Stand-In\":\"direct\"}", y.getString("Headers"));
        assertEquals("StandInPlayer/1.0", y.getString("UserAgent"));
        // y.json gives headers and a user agent but an empty MediaType.
        assertEquals("", y.getString("MediaType"));

        String missingKey = "{\"Kanallar\":[{\"KanalNo\":\"1\"}]}";
        // JSON whose array has a different shape comes back unchanged; other text comes back
        // trimmed, so "  not a playlist \n" becomes "not a playlist".
        assertEquals(missingKey, MediaHelper.parsePlaylist(RuntimeEnvironment.getApplication(), missingKey));
        assertEquals("not a playlist", MediaHelper.parsePlaylist(RuntimeEnvironment.getApplication(), "  not a playlist \n"));
    }

    @Test
    public void linkResolverPicksByIndexAndReportsWhatFails() throws Exception {
        LinkResolver resolver = new LinkResolver();
        String page = "<a href=\"http://a/1.m3u8\"></a><a href=\"http://a/2.m3u8?x=1\"></a><a href=\"http://a/3.mp4\"></a>";
        // The index selects among matches of group 1: "" gives the first, "1" the second, "last"
        // the last, and "7", past the three matches, falls back to the first.
        assertEquals("http://a/1.m3u8", resolver.resolvePattern(page, "href=\"(.*?)\"", ""));
        assertEquals("http://a/2.m3u8?x=1", resolver.resolvePattern(page, "href=\"(.*?)\"", "1"));
        assertEquals("http://a/3.mp4", resolver.resolvePattern(page, "href=\"(.*?)\"", "last"));
        assertEquals("http://a/1.m3u8", resolver.resolvePattern(page, "href=\"(.*?)\"", "7"));
        // A pattern without a group returns the whole match.
        assertEquals("href=\"http://a/1.m3u8\"", resolver.resolvePattern(page, "href=\"[^\"]*\"", ""));
        assertEquals("notfound", resolver.resolvePattern(page, "src=\"(.*?)\"", ""));
        // A pattern that does not compile gives "error", and a page that is itself "error" also
        // gives "error", so a failed fetch passes straight through.
        assertEquals("error", resolver.resolvePattern(page, "(unclosed", ""));
        assertEquals("error", resolver.resolvePattern("error", "(.*)", ""));
        JSONArray links = new JSONArray(resolver.resolveLinks(page));
        // Of the three hrefs, two are returned: the .mp4 link is left out and the query string
        // stays on the second.
        assertEquals(2, links.length());
        assertEquals("http://a/2.m3u8?x=1", links.getString(1));
        assertEquals("notfound", resolver.resolveLinks("<p>none</p>"));
        assertEquals("error", resolver.resolveLinks("error"));
    }

    @Test
    public void httpHelperPostsFormsSendsHeadersAndAnswersErrors() throws Exception {
        StandIn.start();
        Map<String, String> form = new HashMap<>();
        // The space and "&" must be form-encoded to reach the server's log intact.
        form.put("Action", "opened & read");
        form.put("NotificationID", "rule-1");
        assertEquals("ok", new HttpHelper().sendRequest(BASE + "v1/feedback.php", form, null, null));
        String feedback = new String(Files.readAllBytes(new File(StandIn.STATE, "feedback.log").toPath()), "UTF-8");
        assertTrue(feedback.contains("opened & read\trule-1"));
        // The headers JSON sets User-Agent "no" and a lower-case range. The agent argument
        // "RuleAgent" wins, and no Range or no-cache header may appear in the request.
        String page = new HttpHelper().sendRequest(BASE + "page/web.html?rule=2", null, "{\"X-Rule\":\"2\",\"range\":\"bytes=0-\",\"User-Agent\":\"no\"}", "RuleAgent");
        assertTrue(page.startsWith("<html>"));
        // The server logs a request's headers on the same line as its request line, so the text up
        // to the next newline belongs to this request alone.
        String request = StandIn.requests().split("GET /page/web.html\\?rule=2")[1].split("\n")[0];
        assertTrue(request.contains("User-agent: RuleAgent"));
        assertTrue(request.contains("X-rule: 2"));
        assertTrue(!request.contains("Range") && !request.contains("no-cache"));
        // A 404 answer and a closed port both give "error".
        assertEquals("error", new HttpHelper().sendRequest(BASE + "page/missing.html", null, null, null));
        assertEquals("error", new HttpHelper().sendRequest("http://127.0.0.1:1/closed", null, null, null));
        // A body whose connection drops before its end is no answer either.
        byte[] cut = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes("ISO-8859-1");
        // try-with-resources closes the socket StandIn.answer opened, whatever the assert does.
        try (ServerSocket dropped = StandIn.answer(cut, new CountDownLatch(0))) {
            assertEquals("error", new HttpHelper().sendRequest("http://127.0.0.1:" + dropped.getLocalPort() + "/", null, null, null));
        }
    }

    /** Input that is no number, or zero, only cancels the timer, as the cancel button does. */
    @Test
    public void sleepTimerInput() throws Exception {
        Activity activity = Robolectric.buildActivity(Contact.class).setup().get();
        for (String input : new String[]{"", "0"}) {
            SleepModeDialog.show(activity, true);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.closingTime)).setText(input);
            ShadowDialog.getLatestDialog().findViewById(R.id.setButton).performClick();
            assertEquals(activity.getString(R.string.sleepmode_message_Cancel), ShadowToast.getTextOfLatestToast());
            // The cancel path stops SleepModeService and starts nothing.
            assertEquals(SleepModeService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
            assertNull(shadowOf(activity).getNextStartedService());
        }
        // Clears toasts, so the toast checked below can only come from the cancel button.
        ShadowToast.reset();
        SleepModeDialog.show(activity, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(activity.getString(R.string.sleepmode_message_Cancel), ShadowToast.getTextOfLatestToast());
    }
}
