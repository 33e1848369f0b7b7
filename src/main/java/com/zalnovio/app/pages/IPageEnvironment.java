/*
 * Pages hand their actions to the host with addAction, and the host drops them with clearActions
 * between pages. Each action carries an id, an icon, a priority and a responder, and cannot be
 * changed once built. The only way to make one is through its Builder.
 */
package com.zalnovio.app.pages;

/**
 * The host of the pages (the activity); pages add their actions to it.
 */
public interface IPageEnvironment {

	void addAction(Action action);

	/**
	 * Drops every action added so far, so the next page starts with none.
	 */
	void clearActions();

	class Action {

		public interface ActionResponder {
			void onActionPressed(IPageEnvironment.Action action);
		}

		private int mActionId;
		private int mActionIcon;
		private int mActionPriority;
		private ActionResponder mActionResponder;

		/**
		 * Private, so Builder.build is the only way to make an Action.
		 */
		private Action() {
		}

		public int getActionId() {
			return mActionId;
		}

		public int getActionIcon() {
			return mActionIcon;
		}

		public int getActionPriority() {
			return mActionPriority;
		}

		public ActionResponder getActionResponder() {
			return mActionResponder;
		}

		public static class Builder {

			private int mActionId;
			private int mActionIcon;
			private int mActionPriority;
			private ActionResponder mActionResponder;

			public Builder() {
			}

			public Builder setActionResponder(ActionResponder actionResponder) {
				mActionResponder = actionResponder;
				return this;
			}

			public Builder setActionId(int actionId) {
				mActionId = actionId;
				return this;
			}

			public Builder setActionIcon(int actionIcon) {
				mActionIcon = actionIcon;
				return this;
			}

			public Builder setActionPriority(int actionPriority) {
				mActionPriority = actionPriority;
				return this;
			}

			/**
			 * Each call makes a new Action from the builder's current values, so one builder can
			 * make several actions; values never set stay 0 and the responder null.
			 */
			public Action build() {
				Action action = new Action();
				action.mActionId = mActionId;
				action.mActionIcon = mActionIcon;
				action.mActionPriority = mActionPriority;
				action.mActionResponder = mActionResponder;
				return action;
			}
		}
	}
}
