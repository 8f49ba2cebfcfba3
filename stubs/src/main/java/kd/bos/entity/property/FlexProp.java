package kd.bos.entity.property;

/**
 * Stand-in of the platform's flexible-dimension reference property. The data alone never shows a
 * field to be flexible, so the store does not create it; callers test for it by type.
 */
public class FlexProp extends BasedataProp {

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
