package kd.bos.entity.property;

/** Stand-in of the platform's multi-language field property. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name, kd.bos.dataentity.entity.ILocaleString.class);
    }
}
