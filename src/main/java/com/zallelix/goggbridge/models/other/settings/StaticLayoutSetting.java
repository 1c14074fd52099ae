/*
 * Reads layout geometry for a static block from expanded attributes. Each getter returns -1 when
 * expandKey gives null and otherwise parses the value with Util.zeroIfNotValid. Cell sizes and
 * edge offsets are then converted by AppResource.getScaledDimension, while the rotations and
 * perspective depth are returned unscaled. Every getter calls expandKey twice for the same key.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class StaticLayoutSetting extends Setting {

	public StaticLayoutSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}
	public String getBlockId() {
		return expandKey("block") == null? null : expandKey("block");
	}
	
	public int getInstance() {
		// Overrides Setting.getInstance so that a null expanded instance gives -1 instead of
		// reaching Integer.parseInt.
		return expandKey("instance") == null? -1 : Util.zeroIfNotValid(expandKey("instance"));
	}
	
	public int cellWidth() {
		// Only an expanded null yields -1; an empty string is parsed by zeroIfNotValid and scaled
		// instead.
		return expandKey("cellWidth") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cellWidth")));
	}
	
	public int cellHeight() {
		return expandKey("cellHeight") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cellHeight")));
	}
	
	public int topOffset() {
		return expandKey("edgeConstraintsTop") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("edgeConstraintsTop")));
	}

	public int leftOffset() {
		return expandKey("edgeConstraintsLeft") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("edgeConstraintsLeft")));
	}
	
	public int rightOffset() {
		return expandKey("edgeConstraintsRight") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("edgeConstraintsRight")));
	}

	public int bottomOffset() {
		return expandKey("edgeConstraintsBottom") == null? -1 : AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("edgeConstraintsBottom")));
	}
	
	public int rotateX() {
		return expandKey("rotateX") == null? -1 : Util.zeroIfNotValid(expandKey("rotateX"));
	}
	
	public int rotateY() {
		return expandKey("rotateY") == null? -1 : Util.zeroIfNotValid(expandKey("rotateY"));
	}
	
	public int rotateZ() {
		return expandKey("rotateZ") == null? -1 : Util.zeroIfNotValid(expandKey("rotateZ"));
	}
	
	public int prespectiveDepth() {
		// Reads the key perspectiveDepth despite the method's spelling.
		return expandKey("perspectiveDepth") == null? -1 : Util.zeroIfNotValid(expandKey("perspectiveDepth"));
	}
	
}
