package model.web.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import utility.spider.NetUtility;
import utility.spider.ParserUtility;

/**
 * Spider and NetUtility against board and post pages served on 127.0.0.1 by the test itself.
 */
public class SpiderTest {
	private static HttpServer server;
	private static String site;
	private static final HashMap<String, String> PAGES = new HashMap<String, String>();

	static {
		// Board page 1 has two post divs, one holding an entity, a link up into /posts, a link
		// into a subfolder and a next link to page 2.
		PAGES.put("/board/1.html", "<html><body><div class=\"post\">first</div><div class=\"post\">second &amp; more</div>"
				+ "<a class=\"link\" href=\"../posts/p1.html\">p1</a><a class=\"link\" href=\"sub/p3.html\">p3</a><a class=\"next\" href=\"2.html\">next</a></body></html>");
		// Page 2's next link points back to itself through "./2.html", and the crawl still ends
		// with three posts.
		PAGES.put("/board/2.html", "<html><body><div class=\"post\">third</div>"
				+ "<a class=\"link\" href=\"../posts/p2.html\">p2</a><a class=\"next\" href=\"./2.html\">again</a></body></html>");
		// index.html sits at the site root, so "../" from it points above the site.
		PAGES.put("/index.html", "<html><body></body></html>");
		PAGES.put("/posts/p1.html", "<html><body><h1>Post one</h1></body></html>");
		PAGES.put("/posts/p2.html", "<html><body><h1>Post &lt;two&gt;</h1></body></html>");
		PAGES.put("/board/sub/p3.html", "<html><body><h1>Post three</h1></body></html>");
	}

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port; a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = PAGES.get(exchange.getRequestURI().getPath());
			byte[] body = (page == null ? "missing" : page).getBytes("utf-8");
			// The body length is sent with the headers so the client knows where the answer ends.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static class BoardSpider extends Spider<String> {
		BoardSpider(boolean postPages) {
			// site is read here, so spiders are made only after serve has started the server.
			siteURL = site;
			startPageURL = "/board/1.html";
			// Path queries are slash-separated tags, filtered by <attribute:value> and, in the
			// tests below, by (text).
			nextBoardPageURLInBoardPagePathQuery = "html/body/a<class:next>";
			// postPages chooses the strategy: follow link anchors to post pages, or read post divs
			// on the board page.
			if (postPages) postURLInBoardPagePathQuery = "html/body/a<class:link>";
			else postInBoardPagePathQuery = "html/body/div<class:post>";
			showLog = false;
		}

		/**
		 * Stores nothing, so the tests check the list that the crawl returns.
		 */
		public void insertToDB(ArrayList<String> newPosts) throws SQLException {
		}

		protected String getPostFromPostPage(String url) throws ParserException {
			// The first h1 of the post page with entities decoded, so "Post &lt;two&gt;" gives
			// "Post <two>".
			return ParserUtility.convertFromCharacterEntities(pathQueryInPage(url, "html/body/h1").elementAt(0).toPlainTextString());
		}

		protected ArrayList<String> getPostsFromPostNodes(NodeList postNodes) throws ParserException {
			ArrayList<String> posts = new ArrayList<String>();
			for (int i = 0; i < postNodes.size(); i++) posts.add(ParserUtility.convertFromCharacterEntities(postNodes.elementAt(i).toPlainTextString()));
			return posts;
		}
	}

	@Test
	public void crawlCollectsThePostsOfEveryBoardPageByBothStrategies() throws Exception {
		// Two divs from page 1 and one from page 2, with &amp; decoded to &.
		assertEquals("[first, second & more, third]", new BoardSpider(false).crawlFromHomePage(10).toString());
		// post links resolve against their board page, not the post fetched before
		assertEquals("[" + site + "/posts/p1.html, " + site + "/board/sub/p3.html]", new BoardSpider(true).getPostURLsFromBoardPage(site + "/board/1.html").toString());
		// p1 and p3 come from page 1, then p2 from page 2.
		assertEquals("[Post one, Post three, Post <two>]", new BoardSpider(true).crawlFromHomePage(10).toString());
		// A limit of 1 stops after the first board page and keeps its two posts.
		assertEquals("[first, second & more]", new BoardSpider(false).crawlFromHomePage(1).toString());
	}

	@Test
	public void relativeUrlsResolveAgainstThePageLastFetched() throws Exception {
		BoardSpider spider = new BoardSpider(false);
		try {
			spider.getAbsoluteURL("2.html");
			fail("relative path before any page was fetched");
		} catch (ParserException expected) {
		}
		// Fetching a page makes it the base for getAbsoluteURL.
		spider.pathQueryInPage(site + "/board/1.html", "html");
		assertEquals(site + "/board/2.html", spider.getAbsoluteURL("2.html"));
		assertEquals(site + "/board/2.html", spider.getAbsoluteURL("./2.html"));
		assertEquals(site + "/posts/p1.html", spider.getAbsoluteURL("../posts/p1.html"));
		// &amp; in a link is decoded to &.
		assertEquals(site + "/a?x=1&y=2", spider.getAbsoluteURL("/a?x=1&amp;y=2"));
		// An absolute URL comes back unchanged.
		assertEquals("https://example.org/b.html", spider.getAbsoluteURL("https://example.org/b.html"));
		// The base is now the site root.
		spider.pathQueryInPage(site + "/index.html", "html");
		try {
			spider.getAbsoluteURL("../p.html");
			fail("above the site root");
		} catch (ParserException expected) {
		}
	}

	@Test
	public void pathQueriesFilterByTagAttributeAndText() throws Exception {
		NodeList page = NetUtility.parseHTML(site + "/board/1.html", 20, 3);
		assertEquals(2, ParserUtility.pathQueryNodeList(page, "html/body/div<class:post>").size());
		assertEquals(1, ParserUtility.pathQueryNodeList(page, "html/body/div(first)").size());
		assertEquals(1, ParserUtility.pathQueryNodeList(page, "html/body/a<class:next>(next)").size());
		// Attribute values are matched case-sensitively, so "Next" finds nothing.
		assertEquals(0, ParserUtility.pathQueryNodeList(page, "html/body/a<class:Next>").size());
	}

	@Test(timeout = 10000)
	public void parseHTMLThrowsOnceEveryAttemptHasFailed() {
		// Both 2 attempts and 0 attempts must end in ParserException; the 10 s timeout catches a
		// retry loop that never ends.
		for (int attempts : new int[] { 2, 0 }) {
			try {
				NetUtility.parseHTML(site + "/posts/none.html", 0, attempts);
				fail("no page");
			} catch (ParserException expected) {
			}
		}
	}

	@Test
	public void entitiesDecodeAmpersandLastAndEncodeItFirst() {
		assertEquals("&lt;b> \u00a9", ParserUtility.convertFromCharacterEntities("&amp;lt;b&gt;&nbsp;&copy;"));
		// & is escaped first, so the & of the entities made after it is not escaped again.
		assertEquals("&lt;a&gt;&amp;&ldquo;", ParserUtility.convertToCharacterEntities("<a>&\u201c"));
		assertEquals(null, ParserUtility.convertFromCharacterEntities(null));
	}

	@Test
	public void downloadFileSavesOnlyAnOkAnswer() throws Exception {
		// A path relative to the working folder.
		File file = new File("spider/p1.html");
		file.getParentFile().mkdirs();
		assertTrue(NetUtility.downloadFile(site + "/posts/p1.html", file.getPath()));
		assertEquals(PAGES.get("/posts/p1.html"), new String(Files.readAllBytes(file.toPath()), "utf-8"));
		// A 404 gives false and leaves no file behind.
		assertFalse(NetUtility.downloadFile(site + "/posts/none.html", "spider/none.html"));
		assertFalse(new File("spider/none.html").exists());
	}
}
