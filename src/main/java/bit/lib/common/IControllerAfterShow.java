/*
 * Callback that BitController.afterShow runs when a data load ends.
 */
package bit.lib.common;

public interface IControllerAfterShow {
	void doAfterShow();
}
