/*
 * Drives a console menu for building, loading and testing an R-tree paired with a SecurityTree,
 * and for timing the verification objects (VOs) that range queries return. main reads choices from
 * standard input. The build menu creates an R-tree from a fixed data file with a fanout the user
 * types, then builds a SecurityTree on it. The load menu reopens a stored tree through a disk
 * storage manager and buffer, then runs checkindex. The experiment menu dispatches to the
 * benchmarks and to the query and update experiments here. Every query goes through queryRTree,
 * which reads the static rtree field, so a tree must be built or loaded before any experiment
 * runs.
 */
package gui;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Scanner;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.IStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.rtree.RTree;
import spatialindex.rtree.SecurityNode;
import spatialindex.rtree.SecurityTree;
import spatialindex.rtree.SecurityVisitor;
import spatialindex.rtree.VO;
import spatialindex.setting.PropertySet;

import utility.SecurityUtility;

public class SRTreeShower
{
	//FOR DEMO
	int treeNumber=0;
	//FOR DEMO
	private static final long	serialVersionUID	= 1L;
	private static String	bufferLog		= "";
	private static boolean	autoscroll		= false;

	/**
	 * Shared by every static method here and, through queryRTree, by SRTreeVOBenchmarker. It stays
	 * null until a build or load choice assigns it, so starting an experiment first fails with a
	 * NullPointerException when the tree is used.
	 */
	private static RTree rtree;

	private static boolean NO_GUI = false;
	
	/**
	 * show usage when system start
	 */
	public static void printUsage()
	{
		String usage = "(a) build index\n(b) load index\n(c) do experiments\n(d) exit\n";
		System.out.println(usage);
	}

	public static void print_build()
	{
		String usage = "(a) build_ne\n(b) build_ca\n(c) build_ra\n(d) exit\n";
		System.out.println(usage);
	}

	public static void print_load()
	{
		String usage = "(a) load_ne\n(b) load_ca\n(c) load_ra\n(d) exit\n";
		System.out.println(usage);
	}

	public static void print_exp()
	{
		String usage = "(a) benchmark\n(b) benchmark-endless\n(c) do query experiemnt\n(d) do update experiment\n" +
				"(e) do banchmark from file\n" +
				"(f) do benchmark analyzation\n" +
				"(g) do banchmark from different csr\n" +
				"(h) use hilbert order\n" +
				"(I) use x-order\n" +
				"(J) exit\n";
		System.out.println(usage);
	}

	/**
	 * The main() method.
	 */
	public static void main(String[] args) throws IndexOutOfBoundsException, Exception
	{
		// The label lets the load submenu's exit option jump straight back here; a plain continue
		// there would only repeat the inner loop, because the path is still null.
		mainMenu:
		while(true)
		{
			printUsage();
			Scanner in = new Scanner(System.in);
			String choose = in.nextLine();
			if(choose.equals("a") || choose.equals("A"))
			{
				// A successful build breaks out after one tree and returns to the main menu; only
				// an unknown option shows this submenu again.
				while(true)
				{
					print_build();
					String ch = in.nextLine();
					//build ne
					if(ch.equals("a") || ch.equals("A"))
					{
						System.out.println("Input fanout:");
						String fanout = in.nextLine();
						// The typed fanout is passed on as text, together with the input file, the
						// output base path and the string intersection, in one argument array.
						rtree = RTree.createRTree(new String[]{"./test/NE/tmpData.dat",
						                                                 "./output/ne",
																		 fanout,
																		 "intersection"
						         });
						// The SecurityTree is built only for its side effect, which the next line
						// reports as saved; the reference itself is discarded.
						new SecurityTree(rtree, "./output/ne", false);
						System.out.println("saved SRTree");
						break;
					}
					else if(ch.equals("b") || ch.equals("B"))
					{
						System.out.println("Input fanout:");
						String fanout = in.nextLine();
						rtree = RTree.createRTree(new String[]{"./test/car/ca.dat",
						                                                 "./output/ca",
																		 fanout,
																		 "intersection"
						         });
						System.out.println("building SRTree");
						new SecurityTree(rtree, "./output/ca", false);
						System.out.println("saved SRTree");
						break;
					}
					else if(ch.equals("c") || ch.equals("C"))
					{
						System.out.println("Input fanout:");
						String fanout = in.nextLine();
						System.out.println("building SRTree");
						rtree = RTree.createRTree(new String[]{"./test/ra/ra.dat",
						                                                 "./output/ra",
																		 fanout,
																		 "intersection"
						         });
						new SecurityTree(rtree, "./output/ra", false);
						System.out.println("saved SRTree");
						break;
					}
					else if(ch.equals("d") || ch.equals("D"))
					{
						System.out.println("back to main menu...");
						break;
					}
					else
					{
						System.out.println("No such options");
					}
				}

			}
			else if(choose.equals("b") || choose.equals("B"))
			{
				String localRtreeFilePath = null;
				// Invalid input leaves the path null, so the menu repeats until a dataset is
				// picked or the user exits.
				while(null == localRtreeFilePath)
				{
					print_load();
					String ch = in.nextLine();
					if(ch.equals("a") || ch.equals("A"))
					{
						localRtreeFilePath = "./dataset/NE/ne";
					}
					else if(ch.equals("b") || ch.equals("B"))
					{
						localRtreeFilePath = "./dataset/CA/ca";
					}
					else if(ch.equals("c") || ch.equals("C"))
					{
						localRtreeFilePath = "./dataset/RA/ra";
					}
					else if(ch.equals("d") || ch.equals("D"))
					{
						System.out.println("Back to main menu...");
						continue mainMenu;
					}
					else
					{
						System.out.println("No such option!");
					}
				}

				// Opens the stored file under the chosen base path, puts a RandomEvictionsBuffer
				// in front of it and reopens the R-tree with index identifier 1 on top of that
				// buffer.
				PropertySet ps = new PropertySet();
				ps.setProperty("FileName", localRtreeFilePath);
				IStorageManager diskfile = new DiskStorageManager(ps);

				RandomEvictionsBuffer buffer = new RandomEvictionsBuffer(diskfile, 10, false);
				ps = new PropertySet();
				ps.setProperty("IndexIdentifier", 1);
				rtree = new RTree(ps, buffer);
				//check the integrity of SRTree file
				SecurityTree srtree = new SecurityTree(rtree, localRtreeFilePath, true);
				boolean check_result = srtree.checkindex();
				if(!check_result)
				{
					System.err.println("Check index failed!");
				}
				else
				{
					System.out.println("Check index sucessfully!");
				}
			}
			else if(choose.equals("c") || choose.equals("C"))
			{
				while(true)
				{
					print_exp();
					String ch = in.nextLine();
					if(ch.equals("a") || ch.equals("A"))
					{
						SRTreeVOBenchmarker.run(false);
					}
					else if(ch.equals("b") || ch.equals("B"))
					{
						SRTreeVOBenchmarker.run(true);
					}
					else if(ch.equals("c") || ch.equals("C"))
					{
						doExperiment();
					}
					else if(ch.equals("d") || ch.equals("D"))
					{
						doUpdateExperiment();
					}
					else if(ch.equals("e") || ch.equals("E"))
					{
						new BenchmarkFromFile(
								0.000625f,
								 0.08f,
								 100);
					}
					else if(ch.equals("f") || ch.equals("F"))
					{
						System.out.println("Input limits:");
						int lim = Integer.parseInt(in.nextLine());
						new BenchmarkAnalyzer(lim);
					}
					else if(ch.equals("g") || ch.equals("G"))
					{
						System.out.println("Input which part[1-7]:");
						int parts = Integer.parseInt(in.nextLine());
						// Part n starts at 0.000625 doubled n-1 times: part 3 gives v = 0.0025 and
						// the range 0.0025 to 0.005, while part 1 keeps 0.000625. The value is not
						// range-checked, and non-numeric input throws NumberFormatException out of
						// main.
						float v = 0.000625f;
						for(int i = 0; i < parts-1; i++)
							v *= 2;
						new BenchmarkFromFile(
								v,
								 v*2,
								 1000);
					}
					else if(ch.compareToIgnoreCase("h") == 0)
					{
						System.out.println("Now use hilbert order");
						// The two order flags are always set as a pair, so at most one is true;
						// either choice also leaves the experiment menu.
						SecurityNode.USE_HILBERT_ORDER = true;
						SecurityNode.USE_X_ORDER = false;
						break;
					}
					else if(ch.compareToIgnoreCase("i") == 0)
					{
						System.out.println("Now use x order");
						SecurityNode.USE_HILBERT_ORDER = false;
						SecurityNode.USE_X_ORDER = true;
						break;
					}
					else if(ch.compareToIgnoreCase("j") == 0)
					{
						System.out.println("back to main menu...");
						break;
					}
					else
					{
						System.out.println("no such option");
					}
				}
			}
			else if(choose.equals("d") || choose.equals("D"))
			{
				System.out.println("exit...");
				break;
			}
			else
			{
				System.out.println("No such option");
			}
		}




	}
	/**
	 * Measures update cost by inserting each recorded point and then deleting it again under the
	 * same id, so each pair leaves the tree's contents as they were. Exceptions are caught and
	 * printed per file, so a missing or unreadable file does not stop the files after it.
	 */
	private static void doUpdateExperiment() {
		String[] inputFileName = {
				"./movement/1.0E-4.dat",
				"./movement/0.0010.dat",
				"./movement/0.01.dat",
				"./movement/0.1.dat",
		};
		int i = 0;
			for (i = 0; i < inputFileName.length; i++) {
				try {
					String fileName = inputFileName[i];
					FileInputStream fis = new FileInputStream(fileName);
					ObjectInputStream ois = new ObjectInputStream(fis);
					// Each file is expected to hold one serialized ArrayList of Point objects.
					ArrayList<Point> pointList = (ArrayList)ois.readObject();
					ois.close();
					System.out.println("update file:" + fileName +", operations:" + pointList.size()*2);
					SecurityUtility.resetCount();
					long startTime = System.currentTimeMillis();
					long totalTime = 0;
					int counter = 0;
					int node_size = 0;
					for(Point p:pointList)
					{
						// Resetting before each pair makes the value read afterwards cover just
						// this insert and delete.
						rtree.setUpdate_node_size(0);
						startTime = System.currentTimeMillis();
						rtree.insertData(new byte[]{}, p , counter , true);
						rtree.deleteData(p, counter, true);
						// Only the insert/delete pair is timed; restarting the timer for each
						// point keeps the progress dots and bookkeeping out of the total.
						totalTime += (System.currentTimeMillis() - startTime);
						node_size += rtree.getUpdate_node_size();
						counter++;
						if (counter%50 == 0){
							System.out.print(".");
						}
						// The test comes after the increment, so at most 1001 points per file are
						// used however long the list is.
						if (counter > 1000){
							break;
						}
					}
					System.out.println("\nSecurityUtility.count:" + SecurityUtility.getCount());
					// Averages divide by counter, the number of points actually processed, not by
					// the operation count printed above; an empty list makes both results NaN.
					System.out.println("ave time used:" + (totalTime/1.0/counter) + " ms "
							+ "ave node size " + (node_size/2000.0/counter) + " KB");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
    /**
     * run a grid of range queries, build and verify a VO for each one
     * and print the averages per query size
     */
    private static void doExperiment() throws IndexOutOfBoundsException, Exception {
    	System.out.println("server: start experiment");
        // Query sides double each round: 0.00125, 0.0025, 0.005, 0.01, 0.02, 0.04. The next value,
        // 0.08, ends the loop, so six sizes are tested.
        double width = 0.00125;
        double height = 0.00125;
        while(width <= 0.04)
        {
            System.out.println("start testing at width=" + width +", height="+height);
            int totalVOSize = 0, totalBuildVOTime = 0, totalVerifyVOTime = 0, totalDataHits = 0;
            int count = 0;
            // Lower-left corners lie on a grid that starts at 0.1 and steps 0.06 while below 0.7
            // on each axis, so every size is tested at the same positions.
            for(double i = 0.1;i<0.7;i+=0.06)
            {
                for(double j = 0.1;j<0.7;j+=0.06) 
				{
                    Region query = new Region(new double[]{i,j}, new double[]{i+width,j+height});
                    count++;
					SecurityUtility.resetCount();
                    long start = System.currentTimeMillis();
					VO vo = queryRTree(query); //get query vo
                    long end = System.currentTimeMillis();
                    long totalCpuTime = end - start;
                    totalBuildVOTime += totalCpuTime;
                    try{
                        start = System.currentTimeMillis();
						// Recomputes the root value from the VO and the query, then checks it. A
						// failed check or a VOErrorException ends the whole experiment without
						// printing averages for the current size.
						String computed = vo.computeRootEnta(query);
                        if (!vo.is_veryfy(computed)) {
							return;
                        }
                        end = System.currentTimeMillis();
                        totalCpuTime = end - start;
                        totalVerifyVOTime += totalCpuTime;
                    } catch (VOErrorException e) {
                        e.printStackTrace();
                        return;
                    }
                    totalVOSize += vo.writeToBytes().length;
                    totalDataHits += vo.getHits();
					System.out.print(".");
              	}


            }
            // All sums are ints, so the averages are truncated; build and verify times are
            // wall-clock milliseconds.
            System.out.println("\navg hits:"+(totalDataHits/count)+
            		", avg VO size:"+(totalVOSize/count)+", avg VO build time:"+
            		(totalBuildVOTime/count) + ", avg VO verify time:" + (totalVerifyVOTime/count));
            width*= 2;
            height*= 2;
        }

        System.out.println("server: experiment terminated");
        return;
    }
    /**
     * query R-tree and get the query vo
     */
	public static VO queryRTree(Region r)
	{
		// The visitor collects what the intersection query touches and builds the VO from it;
		// rtree must already be set.
		SecurityVisitor v = new SecurityVisitor(r);
		rtree.intersectionQuery(r, v);
		return v.getVO();
	}
	
	public static void printLog(String message)
	{
		System.out.println(message);
	}

	/**
	 * Builds an R-tree from the given arguments, builds a SecurityTree over it with base path
	 * output/tree and logs that tree's root value.
	 */
	private RTree createRTree(String[] args) throws IndexOutOfBoundsException, Exception
	{
		RTree rtree = RTree.createRTree(args);
		// build the security tree on top of the R-tree
		SecurityTree stree = new SecurityTree(rtree, "output/tree", false);
		printLog("root's entaValue:" + stree.getRootEntaValue());
		return rtree;
	}
}
