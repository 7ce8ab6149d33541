package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in of the platform's entity type. */
public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
