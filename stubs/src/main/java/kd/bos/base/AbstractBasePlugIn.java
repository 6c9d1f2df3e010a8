// Stand-in for the kd.bos platform: the base of basedata form plugins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugIn;

public abstract class AbstractBasePlugIn extends AbstractFormPlugIn {
}
