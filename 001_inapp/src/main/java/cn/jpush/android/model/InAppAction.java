/*
 * Holds an in-app action's URL, set through its Builder, which returns the same instance it wrote.
 * BannerBindingWrapper uses the action object as the key to find its click listener.
 */
package cn.jpush.android.model;

public class InAppAction {
    private String actionUrl;

    public static Builder builder() {
        return new Builder();
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public static class Builder {
        private final InAppAction action = new InAppAction();

        public Builder setActionUrl(String actionUrl) {
            action.actionUrl = actionUrl;
            return this;
        }

        public InAppAction build() {
            return action;
        }
    }
}
