// Stand-in for the kd.bos platform: the operation a form runs.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
	public FormOperate(String operateKey) {
		super(operateKey);
	}
}
