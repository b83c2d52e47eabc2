/*
 * Crawls a paged board listing. Starting at startPageURL, it gathers posts from each board page
 * and follows the next-page link until it reaches maxPages, finds no link, or finds a link equal
 * to the current page. Posts come either from nodes matched by a path query on the board page, or
 * from post-page URLs matched by another query, which the subclass then fetches and parses.
 * pathQueryInPage caches the nodes and URL of the last page it downloaded, downloads again only
 * when the URL changes, and spaces downloads at least minIntervalWaitTime apart. Relative links
 * are resolved against that cached URL, so results depend on the order of fetches.
 */
package model.web.spider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

import utility.spider.NetUtility;
import utility.spider.ParserUtility;

/**
 * Spider is a web crawler
 */
public abstract class Spider<T> {
	/**
	 * Measured in milliseconds; 0 disables the wait.
	 */
	protected long minIntervalWaitTime = 0;
	/**
	 * Prepended to root-relative paths and stripped from currentURL when resolving relative ones.
	 */
	protected String siteURL;
	protected String startPageURL;
	/**
	 * When set, this query takes precedence and postURLInBoardPagePathQuery is ignored.
	 */
	protected String postInBoardPagePathQuery;
	protected String postURLInBoardPagePathQuery;
	protected String nextBoardPageURLInBoardPagePathQuery;
	protected boolean showLog = true;

	protected static final String LOG_HEAD = "\tLOG: ";
	protected static final String ERR_LOG_HEAD = "\tERR: ";

	// for pathQueryInPage function
	private NodeList totalNodes;
	/**
	 * Besides marking the cached page, this is the base for every relative link resolved in
	 * getAbsoluteURL.
	 */
	private String currentURL;
	private long lastFetchTime = 0;

	public ArrayList<T> crawlFromHomePage(int maxPages) throws ParserException {
		// An unconfigured spider returns null rather than an empty list.
		if (startPageURL == null) {
			writeLogln("startPageURL=null, spider exit!");
			return null;
		}
		if (nextBoardPageURLInBoardPagePathQuery == null) {
			writeLogln("nextBoardPageURLInBoardPagePathQuery=null, spider exit!");
			return null;
		}

		int count = 0;
		String currentBoardPageURL = startPageURL;
		ArrayList<T> results = new ArrayList<>();
		// If maxPages is 0 or less, nothing is fetched and an empty list is returned.
		while (count < maxPages) {
			count++;
			writeLogln("page[" + count + "] feteching " + currentBoardPageURL);
			// If getPostFromPostPage fetches through pathQueryInPage, post pages replace the
			// cache, so the board page is downloaded again to find the next link.
			ArrayList<T> posts = getPostsFromBoardPage(currentBoardPageURL);
			if (posts != null) {
				writeLogln("\t\tcurrent board finished ! crawl " + posts.size() + " posts.");
				results.addAll(posts);
			} else {
				writeLogln("posts is null??!!");
			}
			String oldPageURL = currentBoardPageURL;
			currentBoardPageURL = getNextBoardURLFromBoardPage(currentBoardPageURL);
			// check end condition : next page is null? next page is duplicated?
			if (currentBoardPageURL == null) {
				writeLogln("!!next page URL is null, break from loop");
				break;
			}
			// An absolute link back to the same page would loop forever, so it ends the crawl.
			if (currentBoardPageURL.compareTo(oldPageURL) == 0) {
				writeLogln("!!next page URL is same to current page?? break!");
				break;
			}
			writeLogln("next page URL: " + currentBoardPageURL);
		}

		return results;
	}

	public String getSiteURL() {
		return siteURL;
	}

	public abstract void insertToDB(ArrayList<T> newPosts) throws SQLException;

	// Find all posts in a board page.
	// Strategy0: PathQuery -> Post
	// Strategy1: PathQuery -> PostUrl -> Post
	protected ArrayList<T> getPostsFromBoardPage(String boardURL) throws ParserException {
		if (postInBoardPagePathQuery != null) {
			// Strategy0: PathQuery -> Post
			NodeList postNodes = pathQueryInPage(boardURL, postInBoardPagePathQuery);
			ArrayList<T> results = new ArrayList<>();
			// A parse failure yields an empty list for this page, and the crawl goes on to the
			// next-page lookup.
			try {
				ArrayList<T> posts = getPostsFromPostNodes(postNodes);
				if (posts != null)
					results.addAll(posts);
			} catch (Exception e) {
				writeErrLogln("Error in parser " + boardURL);
				e.printStackTrace();
			}
			return results;
		} else if (postURLInBoardPagePathQuery != null) {
			// Strategy1: PathQuery -> PostUrl -> Post
			ArrayList<String> postURLs = getPostURLsFromBoardPage(boardURL);
			writeLogln("find " + postURLs.size() + " post pages in this board page.");
			ArrayList<T> results = new ArrayList<>();
			// Each post page is parsed independently, so one failing URL drops only that post.
			for (String url : postURLs) {
				try {
					T t = getPostFromPostPage(url);
					if (t != null)
						results.add(t);
				} catch (Exception e) {
					writeErrLogln("Error in parser " + url);
					e.printStackTrace();
				}
			}
			return results;
		} else {
			writeLogln("err! none of path query is defined");
			// crawlFromHomePage logs this null and still looks for the next page.
			return null;
		}
	}

	protected String getNextBoardURLFromBoardPage(String boardURL) throws ParserException {
		if (nextBoardPageURLInBoardPagePathQuery != null) {
			NodeList nodes = pathQueryInPage(boardURL, nextBoardPageURLInBoardPagePathQuery);
			// The first Tag with an href wins. Its URL is made absolute, which already decodes
			// entities, and is then decoded once more here.
			for (int i = 0; i < nodes.size(); i++) {
				Node n = nodes.elementAt(i);
				if (n instanceof Tag) {
					Tag t = (Tag) n;
					String nextURL = t.getAttribute("href");
					if (nextURL != null) {
						return ParserUtility.convertFromCharacterEntities(getAbsoluteURL(nextURL));
					}
				}
			}
			return null;
		} else
			return null;
	}

	// Detail parsing instructions here
	// How to parse Post from post page is VARY in different sites' structure,
	// so it's no way to define a solid algorithm here.
	protected abstract T getPostFromPostPage(String url) throws ParserException;

	/**
	 * Each href is made absolute against the board page, its entities decoded.
	 */
	protected ArrayList<String> getPostURLsFromBoardPage(String boardURL) throws ParserException {
		ArrayList<String> urls = new ArrayList<>();
		NodeList postURLNodes = pathQueryInPage(boardURL, postURLInBoardPagePathQuery);
		for (int i = 0; i < postURLNodes.size(); i++) {
			Node n = postURLNodes.elementAt(i);
			if (n instanceof Tag) {
				Tag t = (Tag) n;
				if (t.getAttribute("href") != null) {
					urls.add(getAbsoluteURL(t.getAttribute("href")));
				}
			}
		}
		return urls;
	}

	// Detail parsing instructions here
	protected abstract ArrayList<T> getPostsFromPostNodes(NodeList postNodes) throws ParserException;

	protected NodeList pathQueryInPage(String pageURL, String pathQueryStr) throws ParserException {
		// 0. set absolutePath
		String finalPath = getAbsoluteURL(pageURL);
		// 1. download web page and query
		boolean needDownload = false;
		if (currentURL == null) {
			needDownload = true;
		} else if (currentURL.compareTo(finalPath) != 0) {
			needDownload = true;
		}
		if (needDownload) {
			// <-- crawl rate wait -->
			long needWaitTime = minIntervalWaitTime - (System.currentTimeMillis() - lastFetchTime);
			if (needWaitTime > 0) {
				try {
					Thread.sleep(needWaitTime);
				} catch (InterruptedException e) {
				}
			}
			totalNodes = NetUtility.parseHTML(finalPath, 20000, 10);
			// Reached only after a successful parse; a failed download leaves the previous page
			// and URL cached.
			currentURL = finalPath;
			lastFetchTime = System.currentTimeMillis();
		}
		return ParserUtility.pathQueryNodeList(totalNodes, pathQueryStr);
	}

	protected NodeList pathQueryInNodeList(NodeList nodeList, String pathQueryStr) throws ParserException {
		// query in the given node list
		return ParserUtility.pathQueryNodeList(nodeList, pathQueryStr);
	}

	// extract absolute path
	protected String getAbsoluteURL(String pageURL) throws ParserException {
		String finalPath = null;
		if (pageURL.startsWith("http://") || pageURL.startsWith("https://")) // absolute path
			finalPath = pageURL;
		else if (!pageURL.startsWith("/")) { // relative path
			// A relative path needs a previously downloaded page to resolve against.
			if (currentURL == null) {
				String errMsg = "error! spider can not handle relative path at first time! Path=[" + pageURL + "].";
				writeErrLogln(errMsg);
				throw new ParserException(errMsg);
			}
			// handle ./ ../ in relative path
			String tmpPath = null;
			// "../x" is kept as is, while "x" becomes "./x", so every relative form enters the
			// loop below.
			if (pageURL.startsWith("."))
				tmpPath = pageURL;
			else
				tmpPath = "./" + pageURL;
			String lastAbsolutePath = currentURL.replace(siteURL, "");
			while (tmpPath.startsWith(".")) { // each leading "." drops one
												// trailing path segment
				int pos = lastAbsolutePath.lastIndexOf('/');
				// No slash is left when the relative path climbs above the site root.
				if (pos == -1) {
					String errMsg = "error! spider can not handle relative path! Relative path=[" + pageURL
							+ "], current path=[" + currentURL + "].";
					writeErrLogln(errMsg);
					throw new ParserException(errMsg);
				}
				lastAbsolutePath = lastAbsolutePath.substring(0, pos);
				tmpPath = tmpPath.substring(1); // for "../", remove "." once,
												// last "/" will remain for next
												// process. for "./", remove
												// "." at "./" here.
			}
			finalPath = siteURL + lastAbsolutePath + tmpPath; // tmpPath always
																// start with
																// "/"
		} else { // pageURL.startsWith("/"), from site root
			// Root-relative paths are simply appended to siteURL.
			finalPath = siteURL + pageURL;
		}
		// handle chracterEntites tags
		return ParserUtility.convertFromCharacterEntities(finalPath);
	}

	protected void writeLogln(String log) {
		if (showLog)
			System.out.println(new Date(System.currentTimeMillis()) + LOG_HEAD + log);
	}

	protected void writeErrLogln(String log) {
		System.err.println(new Date(System.currentTimeMillis()) + ERR_LOG_HEAD + log);
	}

	// for test!
	protected void printPathQueryTestAndExit(String url, String pathQuery) {
		try {
			NodeList nl = pathQueryInPage(url, pathQuery);
			System.out.println("NodeList size:" + nl.size());
			for (int i = 0; i < nl.size(); i++) {
				Node n = nl.elementAt(i);
				if (n instanceof Tag) {
					Tag t = (Tag) n;
					System.out.println(i + ":------------------------\n" + t.toHtml());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	// for test!
	protected void printPathQueryTestAndExit(NodeList nodeList, String pathQuery) {
		try {
			NodeList nl = pathQueryInNodeList(nodeList, pathQuery);
			System.out.println("NodeList size:" + nl.size());
			for (int i = 0; i < nl.size(); i++) {
				Node n = nl.elementAt(i);
				if (n instanceof Tag) {
					Tag t = (Tag) n;
					System.out.println(i + ":------------------------\n" + t.toHtml());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

}
