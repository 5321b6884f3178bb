/*
 * Receives load progress; BitController passes each primary step's label.
 */
package bit.lib.common;

public interface IProgressTracker {
	void nextPrimaryProgress(String step);
	void setSecondaryProgress(int value);
	void setSecondaryMax(int value);
}
