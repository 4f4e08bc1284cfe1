/*
 * Mutable parameter holder whose fields are all null until set. Setters store the given
 * collections and dates by reference with no copy or check, so later changes the caller makes to a
 * passed list, map or set show through the getters.
 */
package kd.mmc.mrp.common.entity.forecast;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 采购预测的参数：表头与分录共用的日期列、废料仓库与快照版本
 */
public class PurParam {

    private Date startDateTime;
    private List<String> dateCols;
    /**
     * Keys and values are both strings; this class only stores the map and does no lookup itself.
     */
    private Map<String, String> firstDay2DateCol;
    /**
     * A Set, so each warehouse id appears at most once.
     */
    private Set<Long> warehouseIds;
    private Set<Long> orgIds;
    /**
     * Boxed Long, so it stays null until a version is set.
     */
    private Long versionId;
    private List<String> dateInfo;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public List<String> getDateCols() {
        return dateCols;
    }

    public void setDateCols(List<String> dateCols) {
        this.dateCols = dateCols;
    }

    public Map<String, String> getFirstDay2DateCol() {
        return firstDay2DateCol;
    }

    public void setFirstDay2DateCol(Map<String, String> firstDay2DateCol) {
        this.firstDay2DateCol = firstDay2DateCol;
    }

    public Set<Long> getWarehouseIds() {
        return warehouseIds;
    }

    public void setWarehouseIds(Set<Long> warehouseIds) {
        this.warehouseIds = warehouseIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public List<String> getDateInfo() {
        return dateInfo;
    }

    public void setDateInfo(List<String> dateInfo) {
        this.dateInfo = dateInfo;
    }
}
