package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import app.engine.ads.core.AdSettings;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ads, news and platform requests against stubs/www, served on loopback by the test itself.
 */
public class FeedsTest {
    static Vector requests;
    static HttpServer server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary user.home before the game starts, so nothing kept under it carries
        // over between runs.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        // Port 0 lets the system pick a free port, and base is built from the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/www" + exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // Text bodies get the stubs' fixed host address replaced by base, so their links lead
            // back here. Images are sent unchanged, since rewriting would corrupt them.
            if (body != null && !file.toString().endsWith(".gif") && !file.toString().endsWith(".png")) {
                body = new String(body, "UTF-8").replace("http://localhost:8765", base).getBytes("UTF-8");
            }
            // A missing file answers 404 with no body (length -1).
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        // This more specific context wins over "/" and answers with a 302 to the relative path
        // /news.xml.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/news.xml");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        Game.start("file");
        pointAt(base);
        // a "tel:" request is refused as a phone without calls would
        requests = Game.recordPlatformRequests("tel:");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * The three addresses the game reads for ads, news and the news image.
     */
    static void pointAt(String url) {
        AdSettings.setString("url.ad-server", url + "/clientad/index.html");
        AdSettings.setString("url.news", url + "/news.xml");
        AdSettings.setString("url.news-image", url + "/news.png");
    }

    private static AdView ad() {
        // The ad view sits in the screen's "delegate" field.
        return (AdView) Game.field(AdSettings.screen, "delegate");
    }

    @Test
    public void theAdAnimatesCountsDownAndBothKeysGoOn() {
        Game.choose(9);
        assertEquals("3000", AdSettings.getString("ad.time"));
        assertEquals("Visit", Game.field(ad(), "leftLabel"));
        assertEquals(base + "/index.html", AdSettings.getString("ad.url"));
        Game.waitFor(() -> ad().frameImage != null && ((Integer) Game.field(ad(), "frameIndex")).intValue() == 1);
        assertTrue(((String) Game.field(ad(), "label")).startsWith("Wait ["));
        // While counting down, the right soft key has no view.
        assertEquals(AdSettings.noView, AdSettings.getRightView());
        Game.waitFor(() -> "Skip".equals(Game.field(ad(), "label")));
        // Once "Skip" shows, the right soft key returns to the main view.
        Game.key(AdSettings.softKey2);
        assertEquals(Game.view("view.main"), AdSettings.currentView);

        Game.choose(9);
        Game.waitFor(() -> "Skip".equals(Game.field(ad(), "label")));
        // The left soft key opens the ad address and also returns to the main view.
        Game.key(AdSettings.softKey1);
        assertTrue(requests.contains(base + "/index.html"));
        assertEquals(Game.view("view.main"), AdSettings.currentView);
    }

    @Test
    public void withoutTheAdServerTheViewStillLeadsBack() {
        // Nothing is served on this port, so the ad download fails. The view must still lead back.
        pointAt("http://127.0.0.1:9");
        Game.choose(9);
        assertTrue(ad().failed);
        Game.key(AdSettings.softKey2);
        assertEquals(Game.view("view.main"), AdSettings.currentView);
        pointAt(base);
    }

    @Test
    public void theStandInsGifDecodesIntoTwoFrames() throws Exception {
        GifDecoder gif = new GifDecoder(new AdView());
        assertEquals(0, gif.load(new FileInputStream("stubs/www/clientad/ad.gif")));
        assertEquals(2, gif.getFrameTotal());
        assertEquals(500, gif.getFrameDelay(1));
        assertEquals(0xdc2828, Game.pixel(gif.getFrame(0), 60, 30));
        assertEquals(0x2828c8, Game.pixel(gif.getFrame(1), 60, 30));
    }

    private static int newsItems() {
        Object list = ((Object[]) Game.field(AdSettings.screen, "items"))[1];
        return ((Vector) Game.field(list, "items")).size();
    }

    @Test
    public void theNewsDownloadsAndShowsFromItsCacheAfterARestart() throws Exception {
        Game.choose(10);
        Game.waitFor(() -> AdSettings.currentView == 16);
        Game.sleep(300);
        assertEquals(3, newsItems());
        // a bound list takes its item designs in turn
        String turns = "<list-item><design><item class=\"rect\"/></design></list-item><list-item><design><item class=\"text\"/></design></list-item>";
        Vector items = (Vector) Game.field(Game.first(Game.design("<item class=\"list\" data-binding=\"dat:news/entry#1,n\" data-iterate=\"n\">" + turns + "</item>")), "items");
        assertTrue(Game.first((DesignView) items.elementAt(1)) instanceof ScrollText);
        assertTrue(Game.first((DesignView) items.elementAt(2)) instanceof RectShape);
        // Record 1 of the news cache holds the feed as downloaded, record 2 the index, and record
        // 3 the image bytes.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/www/news.xml")), "UTF-8"),
                new String(AdSettings.loadBytesAt("sys_cache_news", 1), "UTF-8"));
        DataInputStream index = new DataInputStream(new ByteArrayInputStream(AdSettings.loadBytesAt("sys_cache_news", 2)));
        assertEquals(1, index.readInt());
        assertEquals("news.png", index.readUTF());
        assertEquals(1, index.readInt());
        assertEquals(3, index.readInt());
        assertEquals(Files.size(Paths.get("stubs/www/news.png")), AdSettings.loadBytesAt("sys_cache_news", 3).length);
        Game.key(AdSettings.softKey2);

        // After a restart with no server reachable, view 17 comes up, and its left soft key shows
        // view 16 with the three cached items.
        Game.restart("file");
        pointAt("http://127.0.0.1:9");
        Game.choose(10);
        Game.waitFor(() -> AdSettings.currentView == 17);
        Game.key(AdSettings.softKey1);
        assertEquals(16, AdSettings.currentView);
        assertEquals(3, newsItems());
        Game.key(AdSettings.softKey2);
        pointAt(base);
    }

    @Test
    public void aRedirectToAPathIsFollowedAndAFailedOpenLeavesNothingBusy() throws Exception {
        // The relative Location is followed to the feed. An unknown scheme gives null and must not
        // leave the engine busy.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/www/news.xml")), "UTF-8").replace("http://localhost:8765", base),
                new String(FeedLoader.download(base + "/moved"), "UTF-8"));
        assertEquals(null, FeedLoader.download("nosuch://127.0.0.1/"));
        assertFalse(AdSettings.isBusy());
    }

    @Test
    public void smsBrowserAndCallGoOnAsThePhoneAnswers() {
        Game.choose(11);
        Game.waitFor(() -> AdSettings.currentView == 21);
        assertTrue(requests.contains("sms:5550100?body=I%20am%20playing%20Pipes"));
        Game.key(AdSettings.softKey2);
        Game.choose(12);
        Game.waitFor(() -> AdSettings.currentView == 21);
        assertTrue(requests.contains("http://localhost:8765/index.html"));
        Game.key(AdSettings.softKey2);
        Game.choose(13);
        // The refused "tel:" request leads to view 22 instead of 21.
        Game.waitFor(() -> AdSettings.currentView == 22);
        assertTrue(requests.contains("tel:5550100"));
        Game.key(AdSettings.softKey2);
    }
}
