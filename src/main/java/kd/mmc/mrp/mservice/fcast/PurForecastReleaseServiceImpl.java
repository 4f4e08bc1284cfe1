/*
 * Meets the purchase forecast release contract with a method that returns without acting on the
 * head ids.
 */
package kd.mmc.mrp.mservice.fcast;

import java.util.List;

import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

/**
 * 采购预测下达到采购：本产品没有采购侧的预测单据，已发布的分录即下达结果
 */
public class PurForecastReleaseServiceImpl implements PurForecastReleaseService {

    @Override
    public void releaseForecast2pm(List<Object> headIds) {
    }
}
