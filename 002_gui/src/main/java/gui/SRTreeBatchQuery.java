/*
 * Replays stored range queries against a running SRTreeServer over TCP and logs the VO size and
 * the client's verification time. main walks rectangle sizes from step, doubled while below max,
 * reading ./batch_query/query/<size>.txt and writing results to ./batch_query/<size>.txt. Each
 * query uses a fresh instance, and start sends the four coordinates as doubles. A RetrieveThread
 * reads the length-prefixed VO reply, rebuilds it and times the root computation. start returns
 * once that thread reports finished, and main reads the results from the fields the receiver set.
 */
package gui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

/**
 * Sends batches of queries read from file to the server and records the results.
 */
public class SRTreeBatchQuery {

	/**
	 * Written by start and the receiver thread and read by main through the getters; verifyTime
	 * stays -1 when verification does not complete.
	 */
	private boolean queryFinished = false;
	private byte[] vobytes = null;
	private String query = "";
	private String signature = "";

	private int voSize = -1;
	private int dataHits = -1;
	private int segments = -1;
	private double verifyTime = -1.0;

	boolean error = false;

	public static void main(String[] args) {
		// Defaults cover sizes 0.0000390625 up to 0.08, each twice the last; two arguments
		// override the start size and the bound.
		float step = 0.00003906250f;
		float max = 0.1f;
		if (args.length == 2) {
			step = new Float(args[0]);
			max = new Float(args[1]);
		}
		
		for ( ; step < max; step *= 2 ) {
			File file = new File("./batch_query/" + (step) + ".txt");
			File queryFile = new File("./batch_query/query/" + (step) + ".txt");

			FileOutputStream os;
			try {
				os = new FileOutputStream(file);
				PrintStream ps = new PrintStream(os);
				LineNumberReader lr = new LineNumberReader(new FileReader(queryFile));


				ps.println("width and height of query region: " + step);

				int count = 0;
				// count grows only on success, so lines keep being read until 100 queries have
				// succeeded or the file ends.
				while (count < 100) {
					try {
						SRTreeBatchQuery q = new SRTreeBatchQuery();
						String line = lr.readLine();
						if (line == null)
							break;
						// The query is the second tab-separated field; a line without a tab
						// throws, is reported as an error and the next line is read.
						String str = line.split("\t")[1];
						q.start("127.0.0.1", 9999, str);
						// start returns only after queryFinished is set, so this wait ends at its
						// first check once start has returned.
						while (!q.isFinished()) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}

						if (!q.isError()) {
							String info = count + " " + str + "  \t"
									+ q.getVOSize() + "bytes\t"
									+ q.getVerifyTime() + "ms";
							ps.println(info);
							System.out.println(info);

							count++;

						} else {

							System.out.println(count + "\terror occured");
						}
					} catch (Exception e) {

						System.out.println(count + "\terror occured");
					}
				}
				ps.close();
				os.close();
				lr.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		
	}

	public boolean isFinished() {
		return queryFinished;
	}

	public int getVOSize() {
		return voSize;
	}

	public int getDataHits() {
		return dataHits;
	}

	public double getVerifyTime() {
		return verifyTime;
	}

	public boolean isError() {
		return error;
	}

	public void start(String url, int port, String query) {
		this.query = query;
		// The socket closes on every path, so a failed query does not hold the server.
		try (Socket socket = new Socket(url, port)) {
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			DataInputStream dis = new DataInputStream(new BufferedInputStream(
					is));
			DataOutputStream dos = new DataOutputStream(os);

			RetrieveThread receiveThread = new RetrieveThread(dis);
			new Thread(receiveThread).start();

			String[] strs = this.query.split(",");
			double[] ds = new double[strs.length];
			for (int i = 0; i < strs.length; i++) {
				// Each coordinate is trimmed and cut to eight characters; a shorter token makes
				// substring throw, which marks the query as an error.
				ds[i] = new Double(strs[i].trim().substring(0, 8));
			}
			// The order is low x, low y, high x, high y, the order in which SRTreeServer reads
			// them.
			dos.writeDouble(ds[0]);
			dos.writeDouble(ds[1]);
			dos.writeDouble(ds[2]);
			dos.writeDouble(ds[3]);

			// Returns only when the receiver sets its volatile flag; closing the streams earlier
			// would cut off the VO still being read.
			while (!receiveThread.finished) {
				Thread.sleep(10);
			}

			dis.close();
			dos.flush();
			dos.close();

			is.close();
			os.close();
			socket.close();
			queryFinished = true;

		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			queryFinished = true;
		}
	}

	private class RetrieveThread implements Runnable {

		private final DataInputStream dis;
		volatile boolean finished = false;

		int bytesRead = 0;

		public RetrieveThread(DataInputStream _dis) {
			dis = _dis;
		}

		/**
		 * Reads a four-byte length followed by exactly that many bytes, the framing
		 * SRTreeServer.writeBytes produces; a stream that ends early throws EOFException.
		 */
		public byte[] readBytes(DataInputStream dis) throws IOException {
			int len = dis.readInt();
			System.out.println("len :" + len);
			if (len < 0) {
				throw new IOException("Invalid length: " + len);
			}
			// The initial buffer is capped at 8192, so a large declared length grows the array
			// only as bytes actually arrive.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
			byte[] buffer = new byte[8192];
			int remaining = len;
			while (remaining > 0) {
				int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
				if (n < 0) {
					throw new EOFException();
				}
				out.write(buffer, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		}

		public void printBytes(byte[] data) {
			for (int i = 0; i < data.length; i++) {
				System.out.print(data[i]);
			}
			System.out.println();
		}


		@Override
		public void run() {
			int size = 0;
			if (dis != null) {
				try {
					vobytes = readBytes(dis);
					size = vobytes.length;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			voSize = size;

			try {
				// Measures CPU time of this thread only, in nanoseconds converted to milliseconds,
				// covering query parsing, rebuilding the VO and computing the root value.
				ThreadMXBean bean = ManagementFactory.getThreadMXBean();
				long start = bean.getCurrentThreadCpuTime();

				String[] strs = query.split(",");
				double[] ds = new double[strs.length];
				for (int i = 0; i < strs.length; i++) {
					ds[i] = new Double(strs[i].trim().substring(0, 8));
				}

				VO Vo = new VO();
				
				Vo.readFromBytes(vobytes);
				String enta = Vo.computeRootEnta(new Region(new double[]{ds[0],ds[1]},new double[]{ds[2],ds[3] }));
				System.out.println("Compute root's enta is:"+enta);

				long end = bean.getCurrentThreadCpuTime();
				double totalCpuTime = (end - start) / 1000000.0;
				
				verifyTime = totalCpuTime;

			} catch (Exception e) {
				System.err.println(e);
				error = true;

			}
			// Set after verification whether it succeeded or not, which releases the wait in
			// start.
			finished = true;
		}
	}
}
