package cz.dorvezo.data.call;

/**
 * A dial action with the text an option list shows for it.
 */
public class ActionWithTitle {
	private final Action mAction;
	private final String mTitle;

	public ActionWithTitle(Action action, String title) {
		mAction = action;
		mTitle = title;
	}

	public Action action() {
		return mAction;
	}

	/**
	 * A list that shows its items' toString() shows the title.
	 */
	@Override
	public String toString() {
		return mTitle;
	}
}
