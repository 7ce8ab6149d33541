package kd.bos.dataentity.entity;

/** Stand-in of the platform's multi-language text. */
public interface ILocaleString {
    String getLocaleValue();
}
