/*
 * Runs a multithreaded benchmark of VO building over stored range queries. run reads 100 queries
 * from each query file, one file per query size, into a shared task list, tagging each with its
 * file index. It then starts 16 threads that take tasks under a lock, build each VO through
 * SRTreeShower.queryRTree and append its size and CPU time to the matching benchmark file. In
 * endless mode tasks are picked at random and never removed, so the threads keep running.
 */
package gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Random;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

public class SRTreeVOBenchmarker
{
	public static void run(final boolean endless)
	{
		System.out.println("Benchmark mode");
		// Sizes double from 0.000625 while below 0.05: 0.000625, 0.00125, 0.0025, 0.005, 0.01,
		// 0.02, 0.04. That uses seven of the twelve stream slots and queues 700 tasks.
		float step = 0.000625f;
		float max = 0.05f;
		final int fileNum = 12;
		final FileOutputStream[] oss = new FileOutputStream[fileNum];
		final PrintStream[] pss = new PrintStream[fileNum];
		final ArrayList<String> taskList = new ArrayList<String>();
		for(int id = 0; ; id++)
		{
			if(!(step<max)) break;
			System.out.println("step : " + step);
			File file = new File("./batch_query/benchmark/"+step+".txt");
			File queryFile = new File("./batch_query/query/"+step+".txt");
			try
			{
				oss[id] = new FileOutputStream (file);
				pss[id] = new PrintStream(oss[id]);
				LineNumberReader lr = new LineNumberReader(new FileReader(queryFile));

				pss[id].println("width and height of query region: " + step);
				int count = 0;
				while(count < 100)
				{
					try
					{
						// Each line must have a tab with the region as its second field; a short
						// file or a malformed line ends the program.
						String qrStr = lr.readLine().split("\t")[1];
						taskList.add(id+"\t"+qrStr);
						count++;
					}
					catch(Exception e)
					{
						System.out.println(count + "\terror occured");
						e.printStackTrace();
						System.exit(-1);
					}
				}
				lr.close();
				System.out.println(count + " tasks added from " + step);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			step *= 2;
		}
		int threadNum = 16;
		final byte[] lock = new byte[]{};
		for(int i = 0; i < threadNum; i++)
		{
			final int threadID = i;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while(true)
					{
						String taskStr;
						synchronized (lock)
						{
							if(taskList.size() <= 0) break;
							if(!endless)
								taskStr = taskList.remove(0);
							else
								taskStr = taskList.get(new Random().nextInt(taskList.size()));
						}
						// The index before the tab routes each result to the stream for its query
						// size.
						int fileID = new Integer(taskStr.split("\t")[0]);
						String qrStr = taskStr.split("\t")[1];
					ThreadMXBean bean = ManagementFactory.getThreadMXBean();

					long start = bean.getCurrentThreadCpuTime();
						VO vo = processQuery(qrStr);
						long end = bean.getCurrentThreadCpuTime();
						// Thread CPU time is in nanoseconds, so dividing by 1000000 gives whole
						// milliseconds.
						long voBuildTime = (end - start) / 1000000;
					// Stays -1 when the query is invalid or serialization fails.
					int vosize = -1;
					try
					{
						vosize = vo == null ? -1 : vo.writeToBytes().length;
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					String info = qrStr + "  \t"+vosize+"bytes\t" + voBuildTime + "ms";
					pss[fileID].println(info);
					pss[fileID].flush();
					int remainTask = taskList.size();
					System.out.println("Task remain:" + remainTask + "\tthread[" + threadID + "] ->file[" + fileID +"]\t"+ info);
					}
				}
			}).start();
		}

	}

	private static VO processQuery(String query)
	{
		// Expects x1,y1,x2,y2: the first pair forms the low corner and the second pair the high
		// corner. Any other field count returns null, which the caller logs as -1 bytes.
		String []strs = query.split(",");
		if(strs.length != 4)
		{
			return null;
		}
		double[] low = new double[]{new Double(strs[0]), new Double(strs[1])};
		double[] high = new double[]{new Double(strs[2]), new Double(strs[3])};
		Region queryRegion = new Region(low, high);
		return SRTreeShower.queryRTree(queryRegion);
	}
}
