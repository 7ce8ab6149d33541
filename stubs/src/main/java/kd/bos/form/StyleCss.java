package kd.bos.form;

/** Stand-in of the platform's inline size of a shown form. */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWidth() {
        return width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return height;
    }
}
