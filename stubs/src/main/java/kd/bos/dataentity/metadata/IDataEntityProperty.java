package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's entity property. */
public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
