package spatialindex.core;

/**
 * Called by a query for each node it reaches; the types are 0 outside the query, 1 intersecting,
 * 2 inside, -1 for the root once the walk is over.
 */
public interface IVisitor {
	public void visitNode(INode n);

	public void visitData(IData d);

	public void visitNode(INode n, int type);

	public void setParentNodeInside(boolean b);

	public void visitNode(INode n, int type, int[] childTypes, int maxOmitLength);
}
