package kd.hr.hrcs.common.model.perminit;

/**
 * A value of a dimension in a user's or role's data range: the stored value (an id of the
 * dimension's base data, or of a dynamic condition when the value type is "2"), its code and name
 * for display, and whether it contains the sub-levels.
 */
public class DimValueBean {
    private Long dimId;
    private Long otClassifyId;
    private String dimVal;
    private String valueType;
    private boolean containsSub;
    private Long dynacondId;
    private String dimValCode;
    private String dimValName;

    public DimValueBean() {
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal, String valueType, boolean containsSub, Long dynacondId) {
        this.dimId = dimId;
        this.otClassifyId = otClassifyId;
        this.dimVal = dimVal;
        this.valueType = valueType;
        this.containsSub = containsSub;
        this.dynacondId = dynacondId;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public void setDynacondId(Long dynacondId) {
        this.dynacondId = dynacondId;
    }

    public String getDimValCode() {
        return dimValCode;
    }

    public void setDimValCode(String dimValCode) {
        this.dimValCode = dimValCode;
    }

    public String getDimValName() {
        return dimValName;
    }

    public void setDimValName(String dimValName) {
        this.dimValName = dimValName;
    }
}
