// Stand-in for the kd.bos platform: the base of bill form plugins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugIn;

public abstract class AbstractBillPlugIn extends AbstractFormPlugIn {
}
