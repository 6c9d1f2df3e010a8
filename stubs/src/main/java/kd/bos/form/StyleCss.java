// Stand-in for the kd.bos platform: a shown form's size, which the stand-in does not keep.
package kd.bos.form;

public class StyleCss {
	public void setWidth(String width) {
	}

	public void setHeight(String height) {
	}
}
