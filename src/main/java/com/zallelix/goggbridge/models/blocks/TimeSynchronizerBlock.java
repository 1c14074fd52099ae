/*
 * Time synchronizer block model: names a data source, a target block, and in and out points as
 * ints. The data source comes from the raw attribute, while the other values go through expandKey.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Time Synchronizer
 */
public class TimeSynchronizerBlock extends Block {

    @Override
    public String getType() {
        return "timeSynchronizer";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public DataSourcePath getDataSource() {
        return new DataSourcePath(mAttributesMap.get("dataSource"));
    }

    public String getBlock() {
        return Util.blankIfNull(expandKey("block"));
    }

    public int getInPoint() {
        return Util.zeroIfNotValid(expandKey("inPoint"));
    }

    public int getOutPoint() {
        return Util.zeroIfNotValid(expandKey("outPoint"));
    }
}
