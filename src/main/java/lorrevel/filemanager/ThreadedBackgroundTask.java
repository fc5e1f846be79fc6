/*
 * Declares a task with one background step and one UI-thread step.
 */
package lorrevel.filemanager;

public interface ThreadedBackgroundTask {
	
	public void onBackground();

	public void onUIThread();

}
