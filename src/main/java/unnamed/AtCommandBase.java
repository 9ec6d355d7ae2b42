package unnamed;

/**
 * Base representation of an AT Command record.
 */
public class AtCommandBase 
{
	/**
	 * Stays false unless a subclass sets it after writing a new value to NV memory.
	 */
	protected boolean applied = false;
	
	public AtCommandBase() {
		super();
	}

	/**
	 * Checks whether the command was applied.
	 * 
	 * Derived classes are responsible to set/reset this flag properly during
	 * method calls.
	 * 
	 * @return true if the command have been really set.
	 */
	public final boolean isApplied() {
		return applied;
	}
}
