/*
 * Holds the ordered cells a SecurityVisitor produced, turns them into bytes and back, and rebuilds
 * a root hash from them on the checking side. computeRootEnta walks the cells recursively from the
 * first one: each cell is followed by its childNum child subtrees, and buildenta turns a cell's g
 * components and its children's results into that cell's entaValue. The last cell's entaValue is
 * kept as the signed root value, which is_veryfy compares with the rebuilt root after passing it
 * through SecurityUtility.rsa.decrypt. writeToBytes writes a count followed by each cell's fields
 * in a fixed order, which readFromBytes must read in the same order.
 */
package spatialindex.rtree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;

import utility.SecurityUtility;
import utility.StringUtility;

public class VO implements Serializable{	

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only through setHits and not part of the writeToBytes output, so readFromBytes leaves it
	 * unchanged.
	 */
	private int queryHits;
	private String rsaEntaValue;
	private ArrayList<VOCell> VOContent =new ArrayList<VOCell>();
	/**
	 * Cursor into VOContent that verify advances as it consumes cells; computeRootEnta resets it
	 * to 0.
	 */
	private int dataIndex;
	
	/**
	 * Reads the ISO-8859-1 bytes of computed as a signed big-endian integer and reduces it mod n.
	 * computeRootEnta must run first, because rsaEntaValue is null before then and new
	 * BigInteger(null) throws.
	 */
	public boolean is_veryfy(String computed) throws UnsupportedEncodingException{
		return new BigInteger(computed.getBytes("ISO-8859-1")).mod(SecurityUtility.rsa.n).equals(SecurityUtility.rsa.decrypt(new BigInteger(rsaEntaValue)));
	}
	
	public String computeRootEnta(Region queryRegion ) throws IndexOutOfBoundsException, Exception{
		dataIndex=0;
		VOCell rootCell=verify(queryRegion, false);
		// The last cell is the one the visitor appends for type -1.
		rsaEntaValue=VOContent.get(VOContent.size()-1).entaValue;
		return rootCell.entaValue;
	}
	
	public String getrsaEntaValue(){
		return rsaEntaValue;
	}
	
	// cell types: 0 outside the query, 1 intersecting, 2 inside
	public void buildenta(VOCell cell, VOCell[] childCells, boolean parentNodeInside, Region queryRegion) throws IndexOutOfBoundsException, VOErrorException, Exception{
		if (cell.type==0){
			if (! StringUtility.compareString(cell.gValue,SecurityUtility.computeAndVerifyGValue(0,cell.gComponents, queryRegion), "ISO-8859-1"))
				throw new VOErrorException("error at checking OUTSIDE");
		}
		else if (cell.type==1){
			cell.gValue=SecurityUtility.computeAndVerifyGValue(1,cell.gComponents,queryRegion);
			if (cell.childTypes==null){
				String[] components=new String[cell.childNum+1];
				// A childNum of 0 only logs, and the hash then covers the g value alone.
				if (cell.childNum==0) System.err.println("childNum error!");
				components[0]=cell.gValue;
				for (int i=0;i<cell.childNum;i++){
					components[1+i]=childCells[i].entaValue;
				}
				cell.entaValue=SecurityUtility.computeHashValue(components);
			}else{
				// Leaf layout is [g, child g values, child hashes]: 3 children give 7 components,
				// with g values at 1..3 and hashes at 4..6.
				String[] components=new String[2*cell.childTypes.length+1];
				components[0]=cell.gValue;
				for (int i=0;i<cell.childTypes.length;i++){
					if (i<cell.maxOmitLength){
						components[1+i]=cell.childGValues.get(i);
					}else
					{
						// Each child past maxOmitLength has its g value rebuilt from its
						// components using its own type.
						components[1+i]=SecurityUtility.computeAndVerifyGValue(cell.childTypes[i],cell.childgComponents.get(i),queryRegion);
					}
					components[1+i+cell.childTypes.length]=cell.childHashValues.get(i);
				}
				cell.entaValue=SecurityUtility.computeHashValue(components);
			}
		}
		else if (cell.type==2){
			// When the parent was inside, the gValue sent by the visitor is used as it stands.
			if (! parentNodeInside)
				cell.gValue= SecurityUtility.computeAndVerifyGValue(2,cell.gComponents,queryRegion);
			// A null childGValues marks an inner inside node; an inside leaf carries its
			// children's g values and hashes.
			if (cell.childGValues==null){
				String[] components=new String[cell.childNum+1];
				components[0]=cell.gValue;
				for (int i=0;i<cell.childNum;i++){
					components[1+i]=childCells[i].entaValue;
				}
				cell.entaValue=SecurityUtility.computeHashValue(components);
			}else{
				String[] components=new String[2*cell.childGValues.size()+1];
				components[0]=cell.gValue;
				for (int i=0;i<cell.childGValues.size();i++){
					components[1+i]=cell.childGValues.get(i);
					components[1+i+cell.childGValues.size()]=cell.childHashValues.get(i);
				}
				cell.entaValue=SecurityUtility.computeHashValue(components);
			}
		}else 
			throw new VOErrorException("Type not found!");
		
	}
	
	private VOCell verify(Region queryRegion, boolean parentNodeInside) throws IndexOutOfBoundsException, Exception{
		VOCell cell=VOContent.get(dataIndex++);
		// Each child uses at least one cell, so childNum cannot exceed the cells left; with 5
		// cells and dataIndex 4, at most 1. This also rejects negative counts from read data.
		if (cell.childNum<0 || cell.childNum>VOContent.size()-dataIndex)
			throw new VOErrorException("Invalid child number: "+cell.childNum);
		VOCell[] childCells=new VOCell[cell.childNum];
		if (cell.childNum>0){
			for (int j=0;j<cell.childNum;j++){
				// Children are checked with parentNodeInside true only when this cell is inside.
				childCells[j]=verify(queryRegion, cell.type==2);
			}
		}
		// Children are built first because the parent's hash needs their entaValue.
		buildenta(cell, childCells, parentNodeInside,queryRegion);
		return cell;
	}
	
	
	public void addNewContent(int _childNum,int _type, String _entaValue,String _gValue,String[][] _gComponents,int[] _childTypes,ArrayList<String> _childGValues,ArrayList<String[][]> _childpComponents,ArrayList<String> _childHashValues,int maxOmitLength){
		VOContent.add(new VOCell(_childNum,_type, _entaValue,_gValue,_gComponents,_childTypes,_childGValues,_childpComponents,_childHashValues,maxOmitLength));
	}
	
	public byte[] writeToBytes() throws IOException{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		
		dos.writeInt(VOContent.size()); // save how many cell in this VO
		
		for (int i=0; i<VOContent.size();i++){
			VOContent.get(i).writeToFile(dos);
		}
		dos.flush();
		// Closing the stream does not affect the bytes toByteArray returns afterwards.
		dos.close();
		return baos.toByteArray();
	}
	
	public void readFromBytes(byte[] data) throws IOException{
		ByteArrayInputStream bais=new ByteArrayInputStream(data); 
		DataInputStream dis=new DataInputStream(bais);
		int len=dis.readInt();
		// Replaces any existing cells; computeRootEnta resets the cursor before the next check.
		VOContent=new ArrayList<VOCell>();
		for (int i=0;i<len;i++){
			VOCell vocell=new VOCell();
			vocell.readFromFile(dis);
			VOContent.add(vocell);
		}
		dis.close();
		bais.close();
	}

	public int getHits() {
		return queryHits;
	}
	
	protected void setHits(int h){
		queryHits=h;
	}
	
	public void printtype(){
		for (int i=0;i<VOContent.size();i++){
			System.out.println(VOContent.get(i).type);
		}
	}
	
	/**
	 * One node's entry in the VO; fields the visitor did not supply stay null and are written as
	 * length 0.
	 */
	private class VOCell implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private int childNum=0;
		private int type=-1;
		private String entaValue=null;
		private String gValue=null;
		private String[][] gComponents;
		private int[] childTypes;
		private ArrayList<String> childGValues;
		private ArrayList<String[][]> childgComponents;
		private ArrayList<String> childHashValues;
		/**
		 * Stays -1 only for cells built without values; the visitor passes 0 for every cell except
		 * intersecting leaves.
		 */
		private int maxOmitLength=-1;
		
		public VOCell(){}
		public VOCell(int _childNum, int _type, String _entaValue, String _gValue, String[][] _gComponents, int[] _childTypes, ArrayList<String> _childGvalues,ArrayList<String[][]> _childgComponents,ArrayList<String> _childHashValues,int _maxOmitLength){
			childNum=_childNum;
			type=_type;
			entaValue=_entaValue;
			gValue=_gValue;
			gComponents=_gComponents;
			childGValues=_childGvalues;
			childgComponents=_childgComponents;
			childHashValues=_childHashValues;
			childTypes=_childTypes;
			maxOmitLength=_maxOmitLength;
		}

		
		/**
		 * Null and zero-length outer arrays both write 0 and read back as null; null or empty rows
		 * also write 0 and read back as null rows.
		 */
		public void writeStringArray(DataOutputStream dos,String[][] strs) throws IOException{
			if (strs==null){
				dos.writeInt(0); // write length 0 for null array
				return;
			}
			
			int len=strs.length;
			dos.writeInt(len);
			
			for (int i=0;i<len;i++){
				if (strs[i]==null||strs[i].length==0){
					dos.writeInt(0);// write length 0 for null array
					continue;
				}
				dos.writeInt(strs[i].length);
				for (int j=0;j<strs[i].length;j++){
					StringUtility.writeString(dos,strs[i][j],"ISO-8859-1");
				}
			}
		}
		
		public String[][] readStringArray(DataInputStream dis) throws IOException{
			int len=dis.readInt();
			if (len==0) return null;
			// Each row needs at least 4 bytes for its length, so a larger len cannot fit the
			// remaining input and is rejected before allocation.
			if (len<0 || len>dis.available()/4)
				throw new IOException("Invalid array length: "+len);
			String ans[][]=new String[len][];
			for (int i=0;i<len;i++){
				int m=dis.readInt();
				if (m<0)
					throw new IOException("Invalid array length: "+m);
				if (m!=0){
					ArrayList<String> row=new ArrayList<String>();
					for (int j=0;j<m;j++){
						row.add(StringUtility.readString(dis,"ISO-8859-1"));
					}
					ans[i]=row.toArray(new String[row.size()]);
				}
			}
			return ans;
		}
		
		/**
		 * The order of writes here must match readFromFile exactly.
		 */
		public void writeToFile(DataOutputStream dos) throws IOException{
			dos.writeInt(childNum);
			dos.writeInt(type);
			StringUtility.writeString(dos,entaValue,"ISO-8859-1");
			StringUtility.writeString(dos,gValue,"ISO-8859-1");
			writeStringArray(dos, gComponents);

			if (childGValues!=null){
				dos.writeInt(childGValues.size());
				for (String x:childGValues){
					StringUtility.writeString(dos,x,"ISO-8859-1");
				}
			}else
				dos.writeInt(0);//write length 0
			
			if (childgComponents!=null){
				dos.writeInt(childgComponents.size());
				for (String[][] x:childgComponents){
					writeStringArray(dos, x);
				}
			}else
				dos.writeInt(0);//write length 0
			
			if (childHashValues!=null){
				dos.writeInt(childHashValues.size());
				for (String x:childHashValues){
					StringUtility.writeString(dos,x,"ISO-8859-1");
				}
			}else
				dos.writeInt(0);//write length 0
			
			if (childTypes!=null){
				dos.writeInt(childTypes.length);
				for (int x:childTypes){
					dos.writeInt(x);
				}
			}else
				dos.writeInt(0);//write length 0
			
			dos.writeInt(maxOmitLength);
		}
		
		public void readFromFile(DataInputStream dis) throws IOException{
			int len;
			childNum=dis.readInt();
			type=dis.readInt();
			entaValue=StringUtility.readString(dis,"ISO-8859-1");
			gValue=StringUtility.readString(dis,"ISO-8859-1");
			gComponents=readStringArray(dis);
			
			// A length of 0 leaves the list null, not empty, so a written empty childGValues comes
			// back null and buildenta then treats an inside cell as an inner node.
			if ((len=dis.readInt())!=0){ // if the array is not empty
				childGValues=new ArrayList<String>();
				for (int i=0;i<len;i++){
					childGValues.add(StringUtility.readString(dis,"ISO-8859-1"));
				}
			}
			
			if ((len=dis.readInt())!=0){ 
				childgComponents=new ArrayList<String[][]>();
				for (int i=0;i<len;i++){
					childgComponents.add(readStringArray(dis));
				}
			}
			
			if ((len=dis.readInt())!=0){ // if the array is not empty
				childHashValues=new ArrayList<String>();
				for (int i=0;i<len;i++){
					childHashValues.add(StringUtility.readString(dis,"ISO-8859-1"));
				}
			}
			
			// Same bound as in readStringArray: every int takes 4 bytes of the remaining input.
			if ((len=dis.readInt())!=0){ 
				if (len<0 || len>dis.available()/4)
					throw new IOException("Invalid array length: "+len);
				childTypes=new int[len];
				for (int i=0;i<len;i++){
					childTypes[i]=dis.readInt();
				}
			}
			
			maxOmitLength=dis.readInt();
			
		}
	}
}
