package gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Writes args[0] random points in [0,1) to the file args[1], "id x y" a line, ids from 0.
 */
public class Generator{
	public static void main(String[] args){
		int n=Integer.parseInt(args[0]);
		File file=new File(args[1]);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Random random=new Random();
		try{
			PrintWriter pw=new PrintWriter(file);
			for(int i=0;i<n;i++){
				pw.println(i+" "+random.nextDouble()+" "+random.nextDouble());
			}
			pw.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
