/*
 * Each constant pairs a parameter key string with a description; callers use getKey where the key
 * is needed, so renaming the constant leaves the key unchanged.
 */
package kd.macc.cad.common.enums;

/**
 * Background parameters of the app (cad_bgparam keys) that callers name through an enum.
 */
public enum BgParamEnum {
    RESOURCE_BATCH_SIZE("resourceCollBatch", "资源耗用归集分批数量");

    private final String key;

    private final String desc;

    BgParamEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }
}
