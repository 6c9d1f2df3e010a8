// Stand-in for the kd.bos platform: gives loggers by name.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(String name) {
		return new Log(name);
	}

	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}
}
