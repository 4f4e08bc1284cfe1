/*
 * A plain ArrayList of row arrays whose inherited methods satisfy GridData.Grid.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;

/**
 * 压缩存储的数据网格（大数据量时使用）；本产品的运算数据表使用 GridData 的内存网格
 */
public class DiffZipMemoryGrid extends ArrayList<Object[]> implements GridData.Grid {

    private static final long serialVersionUID = 1L;
}
