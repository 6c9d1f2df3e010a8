// Stand-in for the kd.bos platform: a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final String number;

	public CodeRuleInfo(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
