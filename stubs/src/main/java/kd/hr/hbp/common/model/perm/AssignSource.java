/*
 * Holds where an assignment came from. obType and relateId can be set, but this stub has no getter
 * for them.
 */
package kd.hr.hbp.common.model.perm;

/** Stand-in of the HR base layer's source of a role assignment: operation, page, source type and scheme. */
public class AssignSource {
    private String obType;
    private String pageSource;
    private String sourceType;
    private String schemeName;
    private long relateId;

    public void setObType(String obType) {
        this.obType = obType;
    }

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public void setRelateId(long relateId) {
        this.relateId = relateId;
    }
}
