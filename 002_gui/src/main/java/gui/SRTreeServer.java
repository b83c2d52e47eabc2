/*
 * Answers range queries over TCP, one client at a time. Each ServerThread binds the port, accepts
 * a single connection and reads four doubles as the low and high corners. It builds the VO through
 * SRTreeShower.queryRTree, checks it locally and sends it length-prefixed. It then closes
 * everything and starts the next ServerThread. The connection fields belong to the outer instance
 * and are reused by each ServerThread in turn, since a successor starts only after its predecessor
 * has closed them.
 */
package gui;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

public class SRTreeServer {
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private DataInputStream dis;
	private DataOutputStream dos;

	static int THREAD_ID = 0;
	private final int port;

	public static void main(String[] args) {
		SRTreeServer srTreeServer = new SRTreeServer(9999);
		srTreeServer.start();
	}

	public SRTreeServer(int _port) {
		port = _port;

	}

	public void start() {
		new Thread(new ServerThread()).start();
		println("server: Ready, waiting for client");
	}

	private class ServerThread implements Runnable {

		/**
		 * Field initializers run before the constructor body, so the first thread gets id 0 and
		 * the counter then moves to 1.
		 */
		int id = THREAD_ID;

		public ServerThread() {
			SRTreeServer.THREAD_ID++;
		}

		public void writeString(DataOutputStream dos, String str)
				throws IOException {
			if (str == null || str.length() == 0) {
				dos.writeInt(0);
				return;
			}
			dos.writeInt(str.length());
			dos.write(str.getBytes());
		}

		/**
		 * The frame is a four-byte length then the bytes, as the clients' readBytes expects; a
		 * null or empty array sends length 0.
		 */
		public void writeBytes(DataOutputStream dos, byte[] str)
				throws IOException {
			if (str == null || str.length == 0) {
				dos.writeInt(0);
				return;
			}
			dos.writeInt(str.length);
			dos.write(str);
		}

		public void printBytes(byte[] data) {
			for (int i = 0; i < data.length; i++) {
				System.out.print(data[i]);
			}
			System.out.println();
		}

		@Override
		public void run() {
			println(id + ":\tServerThread start:");
			// Each thread binds the port, serves exactly one client, closes it and starts a
			// successor. The port is released on every path, before the successor binds it.
			try (ServerSocket serverSocket = new ServerSocket(port)) {

				socket = serverSocket.accept();
				println(id + ":\tConnection established");

				os = socket.getOutputStream();
				dos = new DataOutputStream(os);
				is = socket.getInputStream();
				dis = new DataInputStream(new BufferedInputStream(is));

				double[] low = new double[] { dis.readDouble(),
						dis.readDouble() };
				double[] high = new double[] { dis.readDouble(),
						dis.readDouble() };
				Region queryRegion = new Region(low, high);

				ThreadMXBean bean = ManagementFactory.getThreadMXBean();
				// The timed span covers building and serializing the VO; the local verification
				// that follows is outside it.
				long startTime = bean.getCurrentThreadCpuTime();

				byte[] vo = null;

				VO Vo = analysisQuery(queryRegion);
				vo = Vo.writeToBytes();
				long endTime = bean.getCurrentThreadCpuTime();
				// Both checks here only log; the reply is sent whatever they report.
				String computed = Vo.computeRootEnta(queryRegion);
				if(Vo.is_veryfy(computed))
					println(id + ":\tverify successfully!");
				else
					println(id + ":\tverify failed!");
				
				println(id + ":\tVO construction completed. Time used:\t"
						+ (endTime - startTime) / 1000000
						+ "ms");

				if (vo != null) {
					System.out.println("VO size:" + vo.length);
					writeBytes(dos, vo);
					// Round-trips the serialized bytes through a fresh VO to confirm they still
					// verify, printing Yes! only on success.
					VO tmp = new VO();
					tmp.readFromBytes(vo);
					String str =tmp.computeRootEnta(queryRegion);
					if(tmp.is_veryfy(str))
						System.out.println("Yes!");
				} else {
					System.out.println("Query is invaild.");
				}

				Thread.sleep(1000);
				dis.close();
				dos.flush();
				dos.close();

				is.close();
				os.close();
				socket.close();
				serverSocket.close();

				// wait for the next client
				new Thread(new ServerThread()).start();

			} catch (BindException e) {
				println(id + "\tError:" + e);
			} catch (Exception e) {
				println(id + "\tError:" + e);
				try {
					if (socket != null)
						socket.close();
				} catch (IOException ce) {
				}
				// Other failures close the client socket and start a successor, so one bad request
				// does not stop the server.
				new Thread(new ServerThread()).start();
			}
		}
	}

	/**
	 * Server algorithm
	 * 
	 * @param queryRegion
	 * @return results
	 * @throws IOException
	 */
	private VO analysisQuery(Region queryRegion) throws IOException {
		return SRTreeShower.queryRTree(queryRegion);
	}

	private void println(String string) {
		SRTreeShower.printLog(string);
	}
}
