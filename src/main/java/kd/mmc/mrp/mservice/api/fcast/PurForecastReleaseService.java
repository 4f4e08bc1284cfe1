package kd.mmc.mrp.mservice.api.fcast;

import java.util.List;

/**
 * 采购预测下达到采购
 */
public interface PurForecastReleaseService {

    /** 下达已发布的采购预测（表头id） */
    void releaseForecast2pm(List<Object> headIds);
}
