/*
 * Averages the per-query results written by the benchmark runs. For each query-rectangle size from
 * 0.000625, doubled while below 0.08 (seven sizes, up to 0.04), it reads
 * ./batch_query/out/<size>.txt and skips one header line. It then sums the three tab-separated
 * columns of up to limits lines and writes their means as one space-separated line to answer.txt.
 */
package gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

public class BenchmarkAnalyzer {
	
	public BenchmarkAnalyzer(int limits) throws FileNotFoundException {
		System.out.println("BenchmarkAnalyzer");
		float max = 0.08f;
		String fileout = "./batch_query/out/";
		
		File inputFile = null;
		FileOutputStream fos = new FileOutputStream(new File(fileout+"answer.txt"));
		PrintWriter ps = new PrintWriter(fos);
		// The size is formatted with Float.toString, so 0.000625 names the file 6.25E-4.txt while
		// 0.00125 gives 0.00125.txt.
		for ( float step = 0.000625f; step < max; step *= 2 ) {
			inputFile = new File(fileout+step+".txt");
			
			try {
				LineNumberReader lr = new LineNumberReader(new FileReader(inputFile));
				// skip the header line
				String ll = lr.readLine();
				
				
				int count = 0;
				double sp_time = 0;
				double vo_size = 0;
				double cl_time = 0;
				while (count < limits) {
					try {
						ll = lr.readLine();
						if(ll!= null) {
							String[] str = ll.split("\t");
							sp_time += Double.parseDouble(str[0]);
							vo_size += Double.parseDouble(str[1]);
							cl_time += Double.parseDouble(str[2]);
							count++;
						}
						
						else {
							break;
						}
						
					} catch (Exception e) {
						System.out.println(count + "\terror occured");
						e.printStackTrace();
						System.exit(-1);
					}
				}
				
				// A file with no data lines gives count 0, and its three averages print as NaN.
				ps.println(sp_time/count+" "+vo_size/count+" "+cl_time/count);
				lr.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		ps.flush();
		ps.close();
		System.out.println("Analyzer finish!");
	}
}
