package kd.bos.form;

/** Stand-in of the platform's inline size of a shown form. */
public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
