/*
 * Holds one dimension column for a user-role sheet. It has a fixed identity (id, number, name)
 * plus details filled in later through setters. Only the dimension id and the structure project
 * number count as its identity in equals and hashCode, so beans for the same dimension but
 * different structure projects stay apart in sets and maps.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Objects;

/**
 * A dimension column of a user-role sheet: the dimension, its type (data source), and for an org
 * team dimension the structure project it is split by; two beans are equal when dimension and
 * structure project are.
 */
public class DimBean {
    /**
     * The dimension id, number and name are fixed at construction.
     */
    private final Long dimId;
    private final String dimNumber;
    private final String dimName;
    /**
     * Holds the dimension's data source type; it stays null until set.
     */
    private String dimType;
    private Long otClassifyId;
    private String otClassifyName;
    /**
     * Stays null for a dimension that is not split by a structure project, and such beans compare
     * equal whenever their dimension ids match.
     */
    private String structProjectNumber;
    private String structProjectName;
    /**
     * The column position is not part of equality, so two beans for the same dimension at
     * different columns are equal.
     */
    private int columnIndex;

    public DimBean(Long dimId, String dimNumber, String dimName) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public void setOtClassifyId(Long otClassifyId) {
        this.otClassifyId = otClassifyId;
    }

    public void setOtClassifyName(String otClassifyName) {
        this.otClassifyName = otClassifyName;
    }

    public String getStructProjectNumber() {
        return structProjectNumber;
    }

    public void setStructProjectNumber(String structProjectNumber) {
        this.structProjectNumber = structProjectNumber;
    }

    public String getStructProjectName() {
        return structProjectName;
    }

    public void setStructProjectName(String structProjectName) {
        this.structProjectName = structProjectName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimBean)) {
            return false;
        }
        DimBean other = (DimBean) o;
        // Objects.equals treats two null values as equal. Type, names, classify fields and column
        // index are ignored.
        return Objects.equals(dimId, other.dimId) && Objects.equals(structProjectNumber, other.structProjectNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Because structProjectNumber can be changed, changing
        // it after the bean is put in a hash set or map makes it impossible to find there.
        return Objects.hash(dimId, structProjectNumber);
    }
}
