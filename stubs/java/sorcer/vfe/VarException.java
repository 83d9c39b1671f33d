// Stand-in for SORCER's sorcer.vfe.VarException (only named in throws clauses here).
package sorcer.vfe;

public class VarException extends Exception {

	private static final long serialVersionUID = 1L;

	public VarException(String message) {
		super(message);
	}
}
