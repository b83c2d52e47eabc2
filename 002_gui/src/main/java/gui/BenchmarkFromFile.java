/*
 * Runs batches of range queries against the local R-tree and records the cost of each query. For
 * each rectangle size, doubled from step while below max, it reads up to limits tab-separated
 * lines from ./batch_query/in/<size>.txt and takes the second field as x1,y1,x2,y2. It builds the
 * VO through SRTreeShower.queryRTree, then deserializes and verifies it as a client would. Each
 * query writes server milliseconds, VO size in kB and client milliseconds to the output file, and
 * the averages for the size go to the console.
 */
package gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;

import spatialindex.core.Region;
import spatialindex.rtree.SecurityNode;
import spatialindex.rtree.VO;

/*
 * 批量执行客户的查询，并把结果输出到文件中。
 * 
 * 构造函数:
 * BenchmarkFromFile ( step, max, limits)
 * 
 * step : 查询矩形的初始尺寸，每轮乘以 2
 * max : 查询矩形的最大尺寸。
 * limits : 每种矩形运行多少次。
 * 
 */
public class BenchmarkFromFile {

	String filein = "./batch_query/in/";
	String fileout = "./batch_query/out/";

	public static void main(String[] args) throws IndexOutOfBoundsException, Exception {
	}
	
	public BenchmarkFromFile(float step, float max, int limits) throws IndexOutOfBoundsException, Exception {
		for ( ; step < max; step *= 2 ) {
			File answerFile = null;
			// The output name carries a suffix for the ordering flag set in SecurityNode: _hil for
			// Hilbert order, _x for X order, none otherwise; BenchmarkAnalyzer reads only the
			// unsuffixed name.
			if (SecurityNode.USE_HILBERT_ORDER) answerFile = new File(fileout+step+"_hil.txt");
			else if (SecurityNode.USE_X_ORDER) answerFile = new File(fileout+step+"_x.txt");
			else answerFile = new File(fileout+step+".txt");
			File queryFile = new File(filein+step+".txt");
			
			FileOutputStream os = new FileOutputStream(answerFile);
		    PrintStream ps = new PrintStream(os);
			LineNumberReader lr = new LineNumberReader(new FileReader(queryFile));
			
			Region queryRegion;
			double[] low ;
			double[] high ;
			int count = 0;
			long time_SP = 0, time_CL = 0;
			long vo_size = 0;
			
			/**
			 * 客户端与服务器端稍有不同的计算时间
			 * 
			 * 服务器端:
			 * 开始时间 
			 * 获取查询矩形
			 * 生成 VO
			 * 获取 VO 大小
			 * 记录计算时间
			 * 
			 * 客户端:
			 * 开始时间
			 * 计算 RootEnta
			 * 计算完成。查看结果
			 * 记录计算时间
			 * 
			 * */
			
			
			
			while ( count < limits) {
				String line = "";
				String ll = lr.readLine();
				// A blank line, end of file or a line without a tab ends this size's batch early.
				if(ll!=null&&!ll.equals("")) {
					String[] str = ll.split("\t");
					if(str.length<2)break;
					count++;
					String[] tokens = str[1].split(",");
					
					// Each coordinate is trimmed and cut to its first eight characters, so
					// 0.123456789 becomes 0.123456, the same truncation SRTreeBatchQuery applies.
					for ( int i = 0; i < tokens.length; ++ i ) {
						if (tokens[i].trim().length() > 8)
							tokens[i] = tokens[i].trim().substring(0, 8);
					}
					
					low = new double[]{Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1])};
					high = new double[]{Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3])};
					
					queryRegion = new Region(low,high);
					long start = System.currentTimeMillis();// 开始时间
					VO VoServerReturned = SRTreeShower.queryRTree(queryRegion);
					byte[] vo = VoServerReturned.writeToBytes();
					long end = System.currentTimeMillis();
					time_SP += (end - start);// 查询所需时间
					vo_size += vo.length;
					line = (end - start) / 1.0 + "\t" + vo.length / 1000.0;
					
					// Client time covers deserializing, recomputing the root value, verifying it
					// and printing the progress mark: a dot on success, an x on stderr otherwise,
					// with a line break every 25 queries.
					VO VoClientReceived = new VO();
					start = System.currentTimeMillis();
					VoClientReceived.readFromBytes(vo);
					String clientComputed = VoClientReceived.computeRootEnta(queryRegion);
					if (VoClientReceived.is_veryfy(clientComputed))
						System.out.print(".");
					else System.err.print("x");
					if (count % 25 == 0) System.out.println();
					end = System.currentTimeMillis();
					time_CL += (end - start);
					line += "\t" + (end-start)/1.0;
					ps.println(line);// write in file
				}
				else {
					break;
				}
			}
			// With a count of 0 the averages print as NaN.
			System.out.println(
				"Time for SP : "+ ( time_SP / 1.0 / count ) + "ms\n" +
				"Vo size : "+ ( vo_size / 1000.0 / count) + "kB\n" +
				"Time for Cilent : " + (time_CL / 1.0 / count) + "ms\n"
			);
			ps.close();
			os.close();
			lr.close();
		}
	}

}
