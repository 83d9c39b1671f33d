// Stand-in for SORCER's sorcer.util.ObjectCloner; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.util;

public class ObjectCloner {

	public static Object cloneAnnotatedWithNewIDs(Object object) {
		throw new UnsupportedOperationException("ObjectCloner.cloneAnnotatedWithNewIDs: not implemented yet");
	}
}
