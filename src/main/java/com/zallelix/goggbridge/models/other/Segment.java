/*
 * Keeps a view segment's anchor string and its ordered blocks, and renders both as a multi-line
 * description.
 */
package com.zallelix.goggbridge.models.other;

import com.zallelix.goggbridge.models.blocks.Block;

import java.util.ArrayList;

/**
 * A view's segment: its anchor (top, middle, bottom) and its blocks in order.
 */
public class Segment {

	protected String anchor;
	protected ArrayList<Block> blocks = new ArrayList<Block>();

	public String getAnchor() {
		return this.anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	/**
	 * Returns the live list, so changes made through it change the segment.
	 */
	public ArrayList<Block> getBlocks() {
		return this.blocks;
	}

	public void addBlock(Block block) {
		this.blocks.add(block);
	}

	public String getDescription() {
		String desc = getClass().getSimpleName() + " anchor=\"" + anchor + "\"";
		for (Block block : blocks) {
			// Each block's description goes on its own indented line.
			desc += "\n   " + block.getDescription();
		}
		return desc;
	}
}
