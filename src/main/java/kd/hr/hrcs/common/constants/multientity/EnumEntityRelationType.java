package kd.hr.hrcs.common.constants.multientity;

/** How a query entity's rows relate to its joined entity in the search index. */
public enum EnumEntityRelationType {
    ONE_TO_MANY("2");

    private final String type;

    EnumEntityRelationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
