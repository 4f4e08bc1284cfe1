/*
 * Holds a single shared id constant; the private constructor prevents instances.
 */
package kd.mmc.mrp.common.consts;

/**
 * 毛需求来源的常量
 */
public class GrossdemandConst {

    /** 物料基本分类标准（编码 JBFLBZ）的id：毛需求定义未指定分类标准时按它取物料分组 */
    public static final Long MATERIAL_JBFLBZ = 1L;

    private GrossdemandConst() {
    }
}
