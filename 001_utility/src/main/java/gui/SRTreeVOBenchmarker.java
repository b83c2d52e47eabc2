/*
 * Loads 100 query rectangles for each query size from text files, then lets 16 threads run them
 * against SRTreeShower's tree, writing each query's VO size and CPU time to a result file for that
 * size. The threads share one task list guarded by a lock. In endless mode, tasks are picked at
 * random and never removed, so the threads never stop.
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

public class SRTreeVOBenchmarker {
	public static void run(final boolean endless){
		System.out.println("Benchmark mode");
		
		// Query size doubles from 3.90625e-05 while it stays below 0.1, giving 12 sizes (the last
		// is 3.90625e-05 × 2048 = 0.08), which matches fileNum. The float's text names both the
		// query file and the result file.
		float step=3.90625e-05F;
		float max=0.1f;
		int fileNum=12;
		
		FileOutputStream[] oss=new FileOutputStream[fileNum];
		PrintStream[] pss=new PrintStream[fileNum];
		final ArrayList<String> taskList=new ArrayList<String>();
		 
		for(int id=0;step<max;step*=2,id++){
			File file=new File("./batch_query/benchmark/"+step+".txt");
			File queryFile=new File("./batch_query/query/"+step+".txt");
			try {
				oss[id]=new FileOutputStream(file);
				pss[id]=new PrintStream(oss[id]);
				LineNumberReader lr=new LineNumberReader(new FileReader(queryFile));
				pss[id].println("width and height of query region: "+step);
			    int count=0;
			    // Each query file must have at least 100 lines with a tab-separated second field;
			    // a short or malformed file exits the whole process.
			    while(count<100){
			    	try{
			    		String qrStr=lr.readLine().split("\t")[1];
			    		taskList.add(id+"\t"+qrStr);
			    		count++;
			    	}catch(Exception e){
			    		System.out.println(count+"\terror occured");
			    		e.printStackTrace();
			    		System.exit(-1);
			    	}
			    }
			    lr.close();
			    System.out.println(count+" tasks added from "+step);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		int threadNum=16;
		
		// A zero-length array used only as a monitor. Only the removal or random pick of a task
		// happens inside it, while the query itself runs outside the lock.
		final byte[] lock=new byte[0];
		for(int i=0;i<threadNum;i++){
			final int threadID=i;
			new Thread(new Runnable(){
			
				@Override
				public void run() {
					while(true){
						String taskStr;
						synchronized(lock){
							if(taskList.size()<=0)return;
							if(endless==false)
							  taskStr=taskList.remove(0);
							else
								taskStr=taskList.get(new Random().nextInt(taskList.size()));
						}
						
						int fileID=new Integer(taskStr.split("\t")[0]);
						String qrStr=taskStr.split("\t")[1];
						
						ThreadMXBean bean=ManagementFactory.getThreadMXBean();
						long start=bean.getCurrentThreadCpuTime();
						VO vo=processQuery(qrStr);
						long end=bean.getCurrentThreadCpuTime();
						// Per-thread CPU nanoseconds converted to whole milliseconds, so queries
						// that take under 1 ms report 0.
						long voBuildTime=(end-start)/1000000;
						
						int vosize=-1;
						try{
							// -1 marks either a malformed query (a null VO) or a failed
							// serialization.
							vosize=vo==null?-1:vo.writeToBytes().length;
						}catch(IOException e){
							e.printStackTrace();
						}
						String info=qrStr+"  \t"+vosize+"bytes\t"+voBuildTime+"ms";
						pss[fileID].println(info);
						pss[fileID].flush();
						int remainTask=taskList.size();
						System.out.println("Task remain:"+remainTask+"\tthread["+threadID+"] ->file["+fileID+"]\t"+info);
					}
				}}).start();
		}
	}

	/**
	 * Expects two low coordinates followed by two high coordinates, separated by commas. Any other
	 * field count returns null, and non-numeric fields throw.
	 */
	private static VO processQuery(String query) {
		String[] strs=query.split(",");
		if(strs.length!=4) return null;
		double[] low={new Double(strs[0]),new Double(strs[1])};
		double[] high={new Double(strs[2]),new Double(strs[3])};
		Region queryRegion=new Region(low,high);
		//search the rtree index
		return SRTreeShower.queryRTree(queryRegion);
		
	}

}
