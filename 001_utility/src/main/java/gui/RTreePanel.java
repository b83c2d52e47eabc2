/*
 * setRTree swaps the tree and repaints. Each paint fetches all regions anew and maps them with one
 * scale per axis, so low y is drawn at the top.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

import spatialindex.core.Region;
import spatialindex.rtree.RTree;

/**
 * Draws the box of every node of an RTree and its points, scaled from the root's box to the panel.
 */
public class RTreePanel extends JPanel{
	private static final long serialVersionUID = 1L;
	private RTree rtree;

	public RTreePanel(RTree rtree){
		this.rtree=rtree;
		setPreferredSize(new Dimension(500,500));
		setBackground(Color.WHITE);
	}

	public void setRTree(RTree rtree){
		this.rtree=rtree;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		ArrayList<Region> regions=rtree.getAllRegions();
		// the root's box comes first
		Region root=regions.get(0);
		// Low above high on x marks the empty box Node.getRegion gives a tree with no points, so
		// there is nothing to draw.
		if(root.getLow(0)>root.getHigh(0)) return;
		// The 1e-9 floor avoids a division by zero when the root is one point wide; the 4 leaves a
		// 2-pixel margin on each side.
		double sx=(getWidth()-4)/Math.max(root.getHigh(0)-root.getLow(0),1e-9);
		double sy=(getHeight()-4)/Math.max(root.getHigh(1)-root.getLow(1),1e-9);
		for(Region r:regions){
			int x=2+(int)((r.getLow(0)-root.getLow(0))*sx);
			int y=2+(int)((r.getLow(1)-root.getLow(1))*sy);
			// A box of no size is a point, drawn as a 3x3 red square centred on it.
			if(r.getLow(0)==r.getHigh(0)&&r.getLow(1)==r.getHigh(1)){
				g.setColor(Color.RED);
				g.fillRect(x-1,y-1,3,3);
			}else{
				g.setColor(Color.BLUE);
				g.drawRect(x,y,(int)((r.getHigh(0)-r.getLow(0))*sx),(int)((r.getHigh(1)-r.getLow(1))*sy));
			}
		}
	}
}
