// Stand-in for the kd.bos platform: a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
