/*
 * Interactive client for SRTreeServer: it connects, reads one query line x1,y1,x2,y2 from standard
 * input and sends the four values as doubles. A background RetrieveThread reads the
 * length-prefixed VO, rebuilds it, computes the root value and prints the VO size and the
 * verification CPU time. The main thread waits a fixed ten seconds and then closes the connection,
 * whether or not the receiver has finished.
 */
package gui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import spatialindex.rtree.VO;

public class SRTreeClient {
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private DataInputStream dis;
	private DataOutputStream dos;
	byte[] vobytes = null;
	String query = "";

	public static void main(String[] args) {
		if (args.length == 0)
			new SRTreeClient().start("127.0.0.1", 9999);
		else {
			try {
				// Arguments are host then port; a missing or non-numeric port prints the usage
				// line.
				new SRTreeClient().start(args[0], new Integer(args[1]));
			} catch (Exception e) {
				System.out.println("usage: +ip +port");
			}
		}
	}

	public void start(String url, int port) {
		try {
			socket = new Socket(url, port);
			is = socket.getInputStream();
			os = socket.getOutputStream();

			dis = new DataInputStream(new BufferedInputStream(is));
			dos = new DataOutputStream(os);

			System.out.println("socket established");
			// The receiver starts before the query is typed and blocks in readInt; the server
			// replies only after getting all four doubles, so query is set by the time the
			// receiver parses it.
			RetrieveThread receiveThread = new RetrieveThread();
			new Thread(receiveThread).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					System.in));
			System.out.print("Input:");
			query = in.readLine();
			String[] coord_str = query.split(",");
			dos.writeDouble(Double.parseDouble(coord_str[0]));
			dos.writeDouble(Double.parseDouble(coord_str[1]));
			dos.writeDouble(Double.parseDouble(coord_str[2]));
			dos.writeDouble(Double.parseDouble(coord_str[3]));

			// Ten seconds is the whole budget for the reply and verification; the streams are
			// closed afterwards regardless of the receiver's finished flag.
			Thread.sleep(10000);
			dis.close();
			dos.flush();
			dos.close();

			is.close();
			os.close();
			socket.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] readBytes(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		// Capacity is capped at 8192, so memory grows with the bytes received, not with the
		// declared length.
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

	private class RetrieveThread implements Runnable {

		public boolean finished = false;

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

			System.out.println("VO size:\t" + size + " bytes");
			try {
				ThreadMXBean bean = ManagementFactory.getThreadMXBean();
				long start = bean.getCurrentThreadCpuTime();

				String[] strs = query.split(",");
				double[] ds = new double[strs.length];
				for (int i = 0; i < strs.length; i++) {
					// Unlike SRTreeBatchQuery, coordinates are only trimmed, not cut to eight
					// characters, matching the values sent in start.
					ds[i] = new Double(strs[i].trim());
				}

				VO Vo = new VO();
				Vo.readFromBytes(vobytes);
				System.out.println("Compute root's enta is:"
						+ Vo.computeRootEnta(new Region(new double[] { ds[0],
								ds[1] }, new double[] { ds[2], ds[3] })));

				long end = bean.getCurrentThreadCpuTime();
				double totalCpuTime = (end - start) / 1000000.0;
				System.out.println("VO verification completed. Time used:\t"
						+ totalCpuTime + "ms");

			} catch (VOErrorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finished = true;
		}
	}
}
