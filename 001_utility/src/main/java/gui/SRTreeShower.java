/*
 * Runs a spatial-index demo in a mode chosen by the first command-line argument: with none it
 * opens a Swing window; the build_* modes build or load an RTree, wrap it in a SecurityTree and
 * write it to an output path; any other value loads the NE tree from disk and then benchmarks,
 * runs a query-grid experiment or starts a server on port 9999. The static rtree field is the one
 * tree every query goes through via queryRTree, so it must be set before any query. Log lines go
 * through printLog, which prints to the console when NO_GUI is set, buffers them before the text
 * area exists, and appends to the area afterwards.
 */
package gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import spatialindex.core.Region;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.IBuffer;
import spatialindex.io.IStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.rtree.RTree;
import spatialindex.rtree.SecurityTree;
import spatialindex.rtree.SecurityVisitor;
import spatialindex.rtree.VO;
import spatialindex.setting.PropertySet;

public class SRTreeShower extends JPanel implements ItemListener,ActionListener,ChangeListener{
	
	  /**
	   * Counter appended to output paths, so each tree built in this window is written to a new
	   * location: tree1, tree2 and so on.
	   */
	  int treeNumber=0;
	  
	    private static final long serialVersionUID = 1L;
	 	protected JCheckBox autoscrollButton;
	    protected static JTextArea textArea;
	    protected static JSlider dataNumSlider;
	    protected static JLabel dataNumber;
	    
	    protected static JSlider capacityNumSlider;
	    protected static JLabel capacityNumber;
	 
	    /**
	     * Collects log lines written before the text area exists. The constructor copies it into
	     * the area and then sets it to null, which is the signal printLog uses to switch to
	     * appending directly.
	     */
	    private static String bufferLog="";
	    private JButton generateRandomDataButton;
	    private JButton loadNEButton;

		private final JScrollPane scrollPane;
	 
	    private static boolean autoscroll = false;
	 	private static RTree rtree;
	    private static RTreePanel rtreePanel;
	    /**
	     * Set only in the headless branch of main. While it is false, queryRTree repaints
	     * rtreePanel and printLog writes to textArea, and both of these exist only once the window
	     * is built.
	     */
	    private static boolean NO_GUI=false;
	    
		public static void main(String[] args) throws IOException
		{

		       if(args.length==0){
						SwingUtilities.invokeLater(new Runnable() {
				          public void run() {
				              createAndShowGUI();
				          }
				      });
			}else if(args[0].compareTo("build_ne")==0){
				
						// The build modes need a second argument, passed to createRTree in the
						// position where the GUI passes the capacity label; without it, args[1]
						// throws.
						System.out.println("building SRTree");
						rtree=RTree.createRTree(new String[]{"./test/NE/tmpData.dat","./output/ne",args[1],"intersection"});
						SecurityTree srtree=new SecurityTree(rtree);
						System.out.println("saving SRTree");
						srtree.writeToFile("./output/ne");
			}else if(args[0].compareTo("build_ra")==0){
				
						System.out.println("building SRTree");
						rtree=RTree.createRTree(new String[]{"./test/ra/ra.dat","./output/ra",args[1],"intersection"});
						SecurityTree srtree=new SecurityTree(rtree);
						System.out.println("saving SRTree");
						srtree.writeToFile("./output/ra");
			}else if(args[0].compareTo("build_ca")==0){
					rtree=RTree.createRTree(new String[]{"./test/car/ca.dat","./output/ca",args[1],"intersection"});
					System.out.println("building SRTree");
					SecurityTree srtree=new SecurityTree(rtree);
					System.out.println("saving SRTree");
					srtree.writeToFile("./output/ca");
			}else if(args[0].compareTo("build_ca_srtree")==0){
				// Unlike the other build modes, this one reads a tree already stored on disk,
				// using index identifier 1 behind a RandomEvictionsBuffer of size 10, instead of
				// building from a data file.
				String localRtreeFilePath="./dataset/CA/ca";
				
			    PropertySet ps=new PropertySet();
			 	ps.setProperty("FileName", localRtreeFilePath);
			    IStorageManager diskfile=new DiskStorageManager(ps);
			 	IBuffer file=new RandomEvictionsBuffer(diskfile,10,false);
			 	PropertySet ps2=new PropertySet();
				ps2.setProperty("IndexIdentifier", 1);
				rtree=new RTree(ps2,file);
				System.out.println("building SRTree");
				SecurityTree srtree=new SecurityTree(rtree);
				System.out.println("saving SRTree");
				srtree.writeToFile("./output/ca");
		}else{
			// Headless from here on, and set first, because the benchmark, experiment and server
			// all reach queryRTree and printLog, which would otherwise touch GUI fields that are
			// still null.
			NO_GUI=true;

			  //load the index file using the disk storage manager
			String localRtreeFilePath="./dataset/NE/tree0";
			
		    PropertySet ps=new PropertySet();
		 	ps.setProperty("FileName", localRtreeFilePath);
		    IStorageManager diskfile=new DiskStorageManager(ps);
		 	IBuffer file=new RandomEvictionsBuffer(diskfile,10,false);
		 	PropertySet ps2=new PropertySet();
			ps2.setProperty("IndexIdentifier", 1);
			rtree=new RTree(ps2,file);
			
			new SecurityTree(rtree,localRtreeFilePath);
			
			//use the srtree 
			if(args[0].compareTo("benchmark")==0){
				SRTreeVOBenchmarker.run(false);
			}else if(args[0].compareTo("benchmark-endless")==0){
				SRTreeVOBenchmarker.run(true);
			}else if(args[0].compareTo("exp")==0){
				doExperiment();
			}else{
				// Any unrecognized first argument falls through to serving on port 9999.
				new SRTreeServer(9999).start();
			}
		}
	}

	/**
	 * Sweeps a 0.016 by 0.032 query window from 0.1 to just under 0.9 in steps of 0.008 on both
	 * axes, about 100 positions each and so roughly 10,000 queries. Each query prints its hits,
	 * its serialized VO size and its wall-clock time; the positions accumulate as doubles, so the
	 * last one may drift slightly.
	 */
	private static void doExperiment() {
		System.out.println("server: start experiment");
		double width=0.016;
		double height=0.032;
		int count=0;
		for(double i=0.1;i<0.9;i+=0.008){
			for(double j=0.1;j<0.9;j+=0.008){
				Region query=new Region(new double[]{i,j},new double[]{i+width,j+height});
				System.out.println(count+"\tQuery range:"+query);
				long start=System.currentTimeMillis();
				VO vo=queryRTree(query);
				long end=System.currentTimeMillis();
				long totalCpuTime=end-start;
				count++;
				// Stays -1 in the printed line when serialization fails.
				int vosize=-1;
				try{
					vosize=vo.writeToBytes().length;
				}catch(IOException e){
					e.printStackTrace();
				}
				System.out.println("Data hits:"+vo.getHits()+", vo size="+vosize+", total time:"+totalCpuTime+"ms used");
			}
		}
		System.out.println("server: experiment terminated");
		
	}

	/**
	 * Builds the window top to bottom: the control panel spans the full row, then a tree built
	 * from the debug data with capacity 5 is shown in an RTreePanel, then the log area follows.
	 * Building the tree logs before textArea exists, which is why bufferLog is copied in first and
	 * only then nulled. The constructor also starts the server on port 9999, so an open window
	 * serves queries too.
	 */
	public SRTreeShower() {
		super(new GridBagLayout());
		
		GridBagConstraints c=new GridBagConstraints();
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.fill=GridBagConstraints.HORIZONTAL;
		add(createControlPanel(),c);
		
		c.fill=GridBagConstraints.VERTICAL;
		c.weightx=1.0;
		c.weighty=1.0;
		rtree=createRTree(new String[]{"./test/debug_data/data","./output/tree"+(++treeNumber),"5","intersection"});

		add(rtreePanel=new RTreePanel(rtree));
		textArea=new JTextArea(8,40);
		textArea.setText(bufferLog);
        bufferLog=null;
        textArea.setEditable(false);
        
	    scrollPane = new JScrollPane(textArea);
	    
	    add(scrollPane,c);
	    
	    new SRTreeServer(9999).start();
	}
	
	
	 /**
	  * Each button builds on a new thread so the event thread stays responsive while data is
	  * generated and indexed. The result replaces the static rtree and is handed to the panel.
	  * Label texts are trimmed because stateChanged pads them with spaces.
	  */
	 public void actionPerformed(ActionEvent e) {
		 Object source=e.getSource();
		 if(source==generateRandomDataButton){
			 textArea.setText("");
			 new Thread(new Runnable(){
				 public void run(){
					 printLog("generating new dataset ");
					 Generator.main(new String[]{dataNumber.getText().trim(),"./temp/tmpData.dat"});
					 printLog("loading new dataset ");
					 rtree=createRTree(new String[]{"./temp/tmpData.dat","./output/tree"+(++treeNumber),capacityNumber.getText().trim(),"intersection"});
						rtreePanel.setRTree(rtree);
				 }
				 }).start();
		 }else if(source==loadNEButton){
			 textArea.setText("");
			 new Thread(new Runnable(){
				 public void run(){
					 printLog("loading NE dataset ");
					 rtree=createRTree(new String[]{"./test/NE/tmpData.dat","./output/tree"+(++treeNumber),capacityNumber.getText().trim(),"intersection"});
						rtreePanel.setRTree(rtree);
						
					 
				 }
				 }).start();
			 
		 }
	 }
	 
	 public void stateChanged(ChangeEvent e) {
		 Object source=e.getSource();
		 if(source==dataNumSlider){
			 // The data slider is logarithmic: a value of 20 gives 10^2.0 = 100, and 25 gives
			 // 10^2.5, truncated to 316. The text is padded with trailing spaces to five
			 // characters, so 100 becomes "100  " while 10000 needs no padding.
			 double v=dataNumSlider.getValue()/10.0;
			 int num=(int)Math.pow(10,v);
			 String s=num+"";
			 int j=5-s.length();
			 for(int i=0;i<j;i++)
				 	{s+=" ";}
			 dataNumber.setText(s);
		 }else if(source==capacityNumSlider){
			 capacityNumber.setText(capacityNumSlider.getValue()+"");
		 }
	 }
	 
	 /**
	  * Runs an intersection query on the shared tree, and the SecurityVisitor gathers the VO as it
	  * visits. The repaint is skipped in headless mode because rtreePanel is never created there.
	  */
	 public static VO queryRTree(Region r){
		 SecurityVisitor v=new SecurityVisitor(r);
		 rtree.intersectionQuery(r,v);
		 if(!NO_GUI) rtreePanel.repaint();
		 return v.getVO();
	 }
	   public static void printLog(String str){
			 if(NO_GUI){
				 System.out.println(str);
			 }else{
			    if(bufferLog!=null){
			    	SRTreeShower.bufferLog+=str+"\n";
			    }else{
			    	SRTreeShower.textArea.append(str+"\n");
			    	// With autoscroll on, the caret moves to the end of the document so the newest
			    	// line stays visible.
			    	if(autoscroll)
			    		SRTreeShower.textArea.setCaretPosition(textArea.getDocument().getLength());
			    }
			}
		   }
	    private static void createAndShowGUI() {
	        //Create and set up the window.
	    	JFrame f=new JFrame("Authenticated Query: RTree Demo");
	        // EXIT_ON_CLOSE ends the JVM, which also stops the server thread started by the
	        // constructor.
	        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    	SRTreeShower srt=new SRTreeShower();
	    	 //Add content to the window.
	        f.add(srt);

	        //Display the window.
	        f.pack();
	        f.setVisible(true);
	        f.setResizable(false);
	    }

	  
	  /**
	   * Builds the tree from args, then wraps it in a SecurityTree only to log its root value. The
	   * SecurityTree is not kept; callers store the plain RTree that is returned.
	   */
	  private RTree createRTree(String[] args){
		  RTree rtree=RTree.createRTree(args);
		  SecurityTree stree=new SecurityTree(rtree);
		  printLog("root's entaValue:"+stree.getRootEntaValue());
		  return rtree;
	  }
	

	  /**
	* Create the control panel: the NE button, the capacity and data number
	* sliders with their labels, the "Generate RTree" button and the
	* "Autoscroll" check box.
	*/
	private Component createControlPanel(){
		
		loadNEButton=new JButton("NE");
		loadNEButton.addActionListener(this);
		
		autoscrollButton = new JCheckBox("Autoscroll");
        autoscrollButton.addItemListener(this);
        // itemStateChanged toggles autoscroll rather than reading the box, so both must start
        // equal.
        autoscrollButton.setSelected(autoscroll);
        
        generateRandomDataButton= new JButton("Generate RTree");
        generateRandomDataButton.addActionListener(this);
        
        // Initial values line up with the labels: a slider value of 20 maps to 10^2 = 100, and
        // capacity starts at its maximum of 200. The ranges 10..40 and 4..200 match the end labels
        // added below.
        dataNumSlider=new JSlider(JSlider.HORIZONTAL,10,40,20);
        dataNumSlider.addChangeListener(this);
        dataNumber=new JLabel("100");
        
        capacityNumSlider=new JSlider(JSlider.HORIZONTAL,4,200,200);
        capacityNumSlider.addChangeListener(this);
        capacityNumber=new JLabel("200");
        
        
        JPanel controls=new JPanel();
        controls.setLayout(new FlowLayout());
        
        
        
        controls.add(loadNEButton);
        
        controls.add(new JLabel("Capacity:"));
        
        
        controls.add(capacityNumber);
        controls.add(new JLabel("4"));
        controls.add(capacityNumSlider);
        controls.add(new JLabel("200,"));
        
        controls.add(new JLabel("Data Number:"));
        
        controls.add(dataNumber);
        controls.add(new JLabel("10"));
        controls.add(dataNumSlider);
        controls.add(new JLabel("10000,"));
        
        controls.add(generateRandomDataButton);
        controls.add(autoscrollButton);
        
	    return controls;
	}


	  /*
	   * Toggle auto scrolling of the log text area.
	   */
	public void itemStateChanged(ItemEvent e) {
		ItemSelectable source=e.getItemSelectable();
		if(source==autoscrollButton){
			autoscroll=!autoscroll;
		}
	}
}
