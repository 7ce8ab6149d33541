package kd.bos.entity.list;

/** Stand-in of the platform's join entity of a query entity: the joined entity's number and display name. */
public class JoinEntity {
    private String entityName;
    private String displayName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
