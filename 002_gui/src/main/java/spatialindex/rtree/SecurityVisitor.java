/*
 * Builds a verification object (VO) while a search walks the security tree, appending one cell per
 * visited node with that node's stored values, chosen by how the node lies against the query
 * region. The two-argument visitNode covers the root value (type -1), inside and outside nodes and
 * inner intersecting nodes; the four-argument overload covers intersecting leaves, whose children
 * are checked one by one. The caller sets parentNodeInside before a visit, and it decides whether
 * an inside node sends its own g value or its essential components. VO reads the cells back as a
 * parent followed by its childNum subtrees, so nodes must be visited in that order.
 */
package spatialindex.rtree;

import gui.SRTreeShower;

import java.util.ArrayList;

import spatialindex.core.IData;
import spatialindex.core.INode;
import spatialindex.core.IVisitor;
import spatialindex.core.Region;

/**
 * 
 * Visitor that collects the verification object (VO) for a query over the security tree.
 * The visitor pattern is described in: E. Gamma, R. Helm, R. Johnson, and
 * J. Vlissides. “Design Patterns: Elements of Reusable Object-Oriented Software”.
 * Addison-Wesley, Reading, USA, 1995.
 * 
 */


public class SecurityVisitor implements IVisitor {
	static int UNDEFINED_INT_VALUE = -1;
	static String UNDEFINED_STR_VALUE = null;
	
	private final static boolean DEBUG=false;
	/**
	 * When true, an inside node sends its own g value instead of components; VO.buildenta does the
	 * same by keeping the sent gValue when the parent cell was inside.
	 */
	private boolean parentNodeInside=false;
    private final Region queryShape;
    private final VO vo = new VO();
    /**
     * Counts data entries inside the query: every child of an inside leaf, plus each type 2 child
     * of an intersecting leaf.
     */
    private int queryHits=0;

    /**
     * Construct a SecurityVisitor
     * collecting the VO for the given query region
     */
    public SecurityVisitor(Region _queryShape) {
    	queryShape=_queryShape;
    }
    
    public VO getVO(){
    	// Hits are copied only when this is called, and the same VO instance is returned each
    	// time, so a call before the search ends gives a partial count.
    	vo.setHits( queryHits);
    	return vo;
    }

    // type codes: 0 outside the query, 1 intersecting, 2 inside, -1 carries the signed root value
    @Override public void visitNode(INode n,int type)
    {
    	SecurityNode currentNode=SecurityTree.getSecurityNode(n.getIdentifier());
    	// VO.computeRootEnta takes the last cell's entaValue as the signed root value, so this
    	// cell must be appended after all others.
    	if (type==-1){
    		vo.addNewContent(0, -1, currentNode.getrsaentaValue(),UNDEFINED_STR_VALUE,null, null,null,null, null,0);
    	}else{
    		if (n.isLeaf()){
    			if (type==2){
    				// An inside leaf adds all its entries, e.g. a leaf with 5 children adds 5.
    				queryHits+=n.getChildrenCount();
    				if (parentNodeInside){
    					vo.addNewContent(0, 2,currentNode.getEntaValue(),currentNode.getGValue(), null,null, currentNode.getChildGValues(), null,currentNode.getChildHashValues(),0);
    				}else{
    					vo.addNewContent(0, 2,currentNode.getEntaValue(), null,currentNode.getEssentialGComponents(2,queryShape), null, currentNode.getChildGValues(), null,currentNode.getChildHashValues(),0);
    				}
    			}
    			else if (type!=1){
    				vo.addNewContent(0,0, currentNode.getEntaValue(),currentNode.getGValue(), currentNode.getEssentialGComponents(0,queryShape),  null, null, null, null,0);
    			}

    		}else{	// not leaf
    			// Only inside and intersecting inner nodes pass childNum, so the verifier recurses
    			// into them; outside nodes get 0 and their children must not be appended.
    			int childNum=n.getChildrenCount();
    			if (type==2){
    				if (parentNodeInside){
    					vo.addNewContent(childNum,2, currentNode.getEntaValue(), currentNode.getGValue(),null,null, null,null,null,0);
    				}else{
    					vo.addNewContent(childNum,2, currentNode.getEntaValue(),null,currentNode.getEssentialGComponents(2,queryShape), null,null, null,null,0);
    				}
    			}
    			else if (type==1){
    				vo.addNewContent(childNum, 1, currentNode.getEntaValue(), null,
    									currentNode.getEssentialGComponents(1,queryShape),
    									null, null, null, null, 0);
    			}
    			else{
    				vo.addNewContent(0,0, currentNode.getEntaValue(),currentNode.getGValue(), currentNode.getEssentialGComponents(0,queryShape), null, null, null, null,0);
    			}
    		}
    	}
    }

    /**
     * For an intersecting leaf, childTypes gives each child's relation to the query; VO uses the
     * sent g values for the first maxOmitLength children and components for the rest. E.g.
     * childTypes {2,0,1} with maxOmitLength 1 sends child 0's g value and adds 1 hit.
     */
    public void visitNode(INode n,int type,int[] childTypes,int maxOmitLength)
    {
    	if (n.isLeaf() && type==1){
    		SecurityNode currentNode=SecurityTree.getSecurityNode(n.getIdentifier());
    		// only the first maxOmitLength child g values are sent directly
    		ArrayList<String> partialChildGValue=new ArrayList<String>();
    		// The loop runs over every child, not only the first maxOmitLength, so hits are
    		// counted for all of them.
    		for (int i=0;i<childTypes.length;i++){
    			if (i<maxOmitLength){
    				partialChildGValue.add(currentNode.getChildGValueById(i));
    			}
    			if (childTypes[i]==2){
    				queryHits++;
    			}
    		}
    		vo.addNewContent(0, 1, currentNode.getEntaValue(), null,
    				currentNode.getEssentialGComponents(1,queryShape,maxOmitLength), childTypes, partialChildGValue,
    				currentNode.getChildEssentialGValueComponents(childTypes,queryShape),
    				currentNode.getChildHashValues(), maxOmitLength);
    	}else{
    		// Any other case only logs, and no cell is appended.
    		System.err.println("visitNode(Node n, int type, int[] childTypes) must be invoked when node is leaf and intersects with Query! ");
    	}
    }

    @Override public void visitNode(INode n)
    {
    	System.err.println("must invoke visitNode(Node n, int type) instead!");
    }

    @Override public void visitData(IData d)
    {
    }

    private void println(String string){
    	SRTreeShower.printLog(string);
    }

    /**
     * Must be called before the visit it is meant to affect.
     */
    @Override public void setParentNodeInside(boolean b){
    	parentNodeInside=b;
    }

    public ArrayList<String> getVOStringArray(){
    	return null;
    }

    public void searchFinished(int hits){
    }

    public void setParentCellInside(boolean inside){
    }

    public void visitNode(INode n,int type,int[] childTypes){
    }
}
