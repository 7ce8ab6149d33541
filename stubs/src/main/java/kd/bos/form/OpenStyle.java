package kd.bos.form;

/** Stand-in of the platform's open style: how a form is shown. */
public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
