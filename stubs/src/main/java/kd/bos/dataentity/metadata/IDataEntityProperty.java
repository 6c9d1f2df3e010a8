// Stand-in for the kd.bos platform: a field, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
