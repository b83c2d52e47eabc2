/*
 * Fetches web content over HTTP. downloadFile sends a GET and writes the body to a file only when
 * the status is 200 and an entity is present. parseHTML runs a scheduler thread that starts a
 * FetchThread attempt for the same URL every timeoutSec seconds. Meanwhile the calling thread
 * polls the attempts and returns the top-level html tags of the first one that finishes. The two
 * threads share the finished and threads arrays: the poller writes finished, and the scheduler
 * reads it to stop launching attempts.
 */
package utility.spider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class NetUtility {

	/**
	 * Any exception is caught, so failures return false instead of propagating.
	 */
	public static boolean downloadFile(String fileURL, String filePath) throws ClientProtocolException, IOException {
		try {
			HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(fileURL);
	        
	        HttpResponse response;
	        
	        response = httpclient.execute(httpget);
	       
	        HttpEntity entity = response.getEntity();
	        
	        File storeFile = new File(filePath);
	        
            if (entity != null) {
            	if (response.getStatusLine().getStatusCode() == 200) {
	                FileOutputStream output = new FileOutputStream(storeFile);
	                InputStream instream = entity.getContent();
	                byte[] buffer = new byte[80 * 1024];
	                int l;
	                while ((l = instream.read(buffer)) != -1) {
	                	// A full buffer is written whole. A short read is copied into an array of
	                	// exactly l bytes, so a final 1000-byte read writes 1000 bytes and not the
	                	// stale tail of the buffer.
	                	if(l == buffer.length) {
	                		output.write(buffer);	
	                	} else {
	                		byte[] data = new byte[l];
	                		for(int i = 0; i < l; i++)
	                			data[i] = buffer[i];
	                		output.write(data);	
	                	}
	                }
	                output.close();
	                return true;
            	} else {
            		return false;
            	}
            } else {
            	return false;
            }
		} catch(Exception e) {
			return false;
		}
	}

	// starts a new fetch attempt every timeoutSec seconds, up to retryTimes attempts,
	// and returns the result of the first attempt that finishes
	public static NodeList parseHTML(String url, int timeoutSec, int retryTimes) throws ParserException {

		NodeList htmlFrag = null;
		// One slot per attempt. With retryTimes 0 no attempt starts and the polling loop below
		// throws at once.
		final boolean[] finished = new boolean[retryTimes];
		// A slot stays null until the scheduler creates its attempt, and the poller skips null
		// slots.
		final AtomicReferenceArray<FetchThread> threads = new AtomicReferenceArray<FetchThread>(finished.length);

		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < finished.length; i++) {
					threads.set(i, new FetchThread(url));
					// The attempt is stored before this check, so once any slot is marked finished
					// the last stored attempt sits in its slot but never runs.
					if(checkFinished(finished)) break;
					new Thread(threads.get(i)).start();
					// The multiplication is done in long arithmetic; for example, timeoutSec 5
					// sleeps 5000 ms between launches.
					try { Thread.sleep(timeoutSec * 1000L); } catch (InterruptedException e) {}
				}
			}
		}).start();

		// Busy-waits. Once every attempt has failed, it throws.
		while (true) {
			int failed = 0;
			for (int i = 0; i < finished.length; i++) {
				if (threads.get(i) != null) {
					finished[i] = threads.get(i).isDone();
					if (finished[i]) {
						htmlFrag = threads.get(i).getResult();
						return htmlFrag;
					}
					if (threads.get(i).isFailed())
						failed++;
				}
			}
			// Only slots already created are counted, so with retryTimes 3 this throws only after
			// all three attempts exist and have failed.
			if (failed == finished.length)
				throw new ParserException("every attempt to fetch " + url + " failed");
		}
	}

	/**
	 * The flags are volatile and htmlFrag is written before done is set, so a poller that sees
	 * done as true also sees the result.
	 */
	private static class FetchThread implements Runnable {
		private String url;
		private NodeList htmlFrag;
		private volatile boolean done = false;
		private volatile boolean failed = false;

		public FetchThread(String url) {
			this.url = url;
		}

		public void run() {
			try {

				System.out.println(new StringBuilder().append("new fetch thread to fetch: ").append(url));

				Parser parser = new Parser(url);

				// parse(null) applies no filter; only the html tags at the top level are kept.
				htmlFrag = ParserUtility.filterTagByName(parser.parse(null), "html");

				done = true;
			} catch (ParserException e) {
				// Only a ParserException sets failed; any other exception leaves both flags false.
				failed = true;
			}
		}

		public boolean isDone() {
			return done;
		}

		public boolean isFailed() {
			return failed;
		}

		public NodeList getResult() {
			return htmlFrag;
		}
	}

	/**
	 * Returns true as soon as any attempt has been marked finished.
	 */
	private static boolean checkFinished(boolean[] finished) {
		for (int i = 0; i < finished.length; i++) {
			if (finished[i])
				return true;
		}
		return false;
	}
}
