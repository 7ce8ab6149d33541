package kd.bos.inte.api;

/** Stand-in of the platform's enabled language: its number (e.g. zh_CN) and name. */
public class EnabledLang {
    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
