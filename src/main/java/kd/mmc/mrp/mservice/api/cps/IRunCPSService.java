package kd.mmc.mrp.mservice.api.cps;

import java.util.List;

/**
 * 齐套分析服务
 */
public interface IRunCPSService {

    /**
     * 按齐套计划方案对选中的单据（单据ID、分录ID，分录ID为空时整张单据）运行齐套分析，返回运算日志ID
     */
    Long startCPS(Long planId, String entity, List<Long[]> ids);
}
