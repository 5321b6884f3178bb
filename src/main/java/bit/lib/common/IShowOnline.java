/*
 * Notified by BitController.setOnline only when the online state changes.
 */
package bit.lib.common;

public interface IShowOnline {
	void ShowOnlineStatus(boolean flag);
}
