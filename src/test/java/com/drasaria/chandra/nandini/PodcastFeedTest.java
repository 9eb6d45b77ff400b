package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.MenuItem;

import com.drasaria.chandra.nandini.stubs.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Podcast-feed playlists (screens whose track types hold a feed): expand, save, load while fresh, refresh. */
public class PodcastFeedTest extends ScreenTest {
    private static final File FEED = new File("stubs/content/feed.xml");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ContentServer changedServer;

    public PodcastFeedTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Object[] screen : Screens.all()) {
            if (typesHoldAFeed((String) screen[0])) {
                screens.add(screen);
            }
        }
        return screens;
    }

    private static boolean typesHoldAFeed(String screen) throws Exception {
        for (File values : new File("src/main/res/values").listFiles()) {
            NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(values).getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++) {
                Element array = (Element) arrays.item(i);
                if ((screen + "_track_types").equals(array.getAttribute("name")) && array.getTextContent().contains("feed")) {
                    return true;
                }
            }
        }
        return false;
    }

    @After
    public void stopChangedServer() {
        if (changedServer != null) {
            changedServer.stop();
            changedServer = null;
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The screen's entries in order, the feed's episodes in place of the feed. */
    private List<String> expectedTitles(String feed) {
        Resources resources = activity.getResources();
        String[] types = resources.getStringArray(resources.getIdentifier(screen + "_track_types", "array", activity.getPackageName()));
        String[] titles = resources.getStringArray(resources.getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < types.length; i++) {
            if ("feed".equals(types[i])) {
                for (Matcher episode = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed); episode.find(); ) {
                    expected.add(episode.group(1));
                }
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(item(i).title);
        }
        return titles;
    }

    private File savedList() {
        return new File(activity.getFilesDir(), screen + "_playlist.json");
    }

    /** Serves a copy of the stand-in content whose feed has one more episode; returns that feed. */
    private String serveChangedFeed() throws Exception {
        Path root = temp.newFolder("content").toPath();
        try (Stream<Path> files = Files.walk(new File("stubs/content").toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = root.resolve(new File("stubs/content").toPath().relativize(file));
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
        String feed = read(FEED).replaceFirst("<item>", "<item><title>Episode 3: G5</title>"
                + "<enclosure url=\"http://127.0.0.1:8765/audio/episode3.wav\" type=\"audio/x-wav\"/></item>\n    <item>");
        Files.copy(root.resolve("audio/episode1.wav"), root.resolve("audio/episode3.wav"));
        Files.write(root.resolve("feed.xml"), feed.getBytes(StandardCharsets.UTF_8));
        Host.stopContentServer();
        changedServer = ContentServer.start(Host.CONTENT_PORT, root.toFile());
        return feed;
    }

    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void theExpandedFeedIsSavedAndARestartWithinTheDayLoadsIt() throws Exception {
        List<String> expected = expectedTitles(read(FEED));
        assertEquals(expected, titles());
        assertTrue(savedList().exists());

        Host.stopContentServer();
        closeApp();
        startApp();
        assertEquals(expected, titles());
    }

    @Test
    public void aStaleSavedListIsExpandedAgain() throws Exception {
        closeApp();
        JSONObject saved = new JSONObject(read(savedList()));
        saved.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(savedList().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        String feed = serveChangedFeed();
        startApp();
        assertEquals(expectedTitles(feed), titles());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheNewListArrivesAndKeepsTheListWhenTheServerIsDown() throws Exception {
        String feed = serveChangedFeed();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.settle();
        assertEquals(expectedTitles(feed), titles());
        assertFalse(refreshItem().isActionViewExpanded());

        byte[] saved = Files.readAllBytes(savedList().toPath());
        stopChangedServer();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        assertTrue(host.await(() -> !refreshItem().isActionViewExpanded(), 20000));
        assertEquals(expectedTitles(feed), titles());
        assertArrayEquals(saved, Files.readAllBytes(savedList().toPath()));
    }

    @Test
    public void anUnreadableSavedListIsReportedAsALoadErrorAndExpandedAgain() throws Exception {
        closeApp();
        Files.write(savedList().toPath(), "{".getBytes(StandardCharsets.UTF_8));
        startApp();
        assertEquals(expectedTitles(read(FEED)), titles());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS"));
    }
}
