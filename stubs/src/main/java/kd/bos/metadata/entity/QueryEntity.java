package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;

/** Stand-in of the platform's query entity design: its id and the entities it joins. */
public class QueryEntity {
    private String id;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }
}
