package kd.hr.hbp.common.enums.query;

/** Stand-in of the HR base layer's search-index sync states of a release record. */
public enum EnumQueryEntityReleaseStatus {
    NONE("0"), BATCH_IMPORTING("1"), INCREMENT_SYNCING("2");

    private final String status;

    EnumQueryEntityReleaseStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
