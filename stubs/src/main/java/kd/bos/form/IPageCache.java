package kd.bos.form;

/** Stand-in of the platform's page cache: text values kept per page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
