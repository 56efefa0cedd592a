package app.soap;

public interface RequestListener {

	/**
	 * called when a request to the server has finished.
	 */

	public void onFinish();

	/**
	 * Reports true while the request is still waiting for its response.
	 */
	public boolean isRunning();

	/**
	 * called when a request to the server has timed out.
	 */

	public void onTimeout();

	/**
	 * called when a request occured which returns error.
	 */

	public void onError(String error);
}
