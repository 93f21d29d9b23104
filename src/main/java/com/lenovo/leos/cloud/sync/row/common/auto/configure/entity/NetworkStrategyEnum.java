package com.lenovo.leos.cloud.sync.row.common.auto.configure.entity;

/**
 * 网络策略枚举对象
 */
public enum NetworkStrategyEnum {

    /**
     * 2g网络
     */
    NW2G(1),
    /**
     * 3g网络
     */
    NW3G(2),

    /**
     * Wifi网络
     */
    WIFI(3);

    private Integer networkStrategy;

    NetworkStrategyEnum(Integer networkStrategy) {
        this.networkStrategy = networkStrategy;
    }

    /**
     * Null or 0 maps to WIFI. Any value other than 1, 2 or 3 returns null.
     */
    public static NetworkStrategyEnum getEnum(Integer networkStrategy) {
        NetworkStrategyEnum wordTypeEnum = null;
        if (networkStrategy == null || networkStrategy == 0) {
            networkStrategy = NetworkStrategyEnum.WIFI.getNetworkStrategy();
        }
        for (NetworkStrategyEnum nse : NetworkStrategyEnum.values()) {
            // Compared with equals, so the match works for any Integer instance, not just cached
            // ones.
            if (nse.getNetworkStrategy() != null && nse.getNetworkStrategy().equals(networkStrategy)) {
                wordTypeEnum = nse;
                break;
            }
        }
        return wordTypeEnum;
    }

    public Integer getNetworkStrategy() {
        return networkStrategy;
    }

    public void setNetworkStrategy(Integer networkStrategy) {
        this.networkStrategy = networkStrategy;
    }

}
