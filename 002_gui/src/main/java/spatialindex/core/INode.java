/*
 * A visitor's view of a node: id, leaf flag, entry count.
 */
package spatialindex.core;

public interface INode {
	public int getIdentifier();

	public boolean isLeaf();

	public int getChildrenCount();
}
