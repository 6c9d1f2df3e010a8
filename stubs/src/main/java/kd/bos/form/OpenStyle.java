// Stand-in for the kd.bos platform: how a form opens; the stand-in lays nothing out, so it keeps none of it.
package kd.bos.form;

public class OpenStyle {
	public void setShowType(ShowType showType) {
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
	}
}
