/*
 * Stand-in for the resolver library's RichPayoffActionListener: the actions of a rendered rich payoff.
 */
package com.talbemex.resolver;

public interface RichPayoffActionListener {
    void onFAQAction();

    void onInvalidAction(ResolveResult result);

    void onRedirectAction(ResolveResult result, String url, String actionToken);

    void onCallAction(ResolveResult result, String number, String actionToken);

    void onMapAction(ResolveResult result, String url, String actionToken);

    void onCalendarAction(ResolveResult result, long startTime, long endTime, String title,
            String location, String description, String actionToken);

    void onVideoAction(ResolveResult result, String url, String actionToken);

    void onEmailAction(ResolveResult result, String to, String subject, String message,
            String actionToken);

    void onShareAction(ResolveResult result, String message, String actionToken);

    void onNearestAction(ResolveResult result, String url, String actionToken);

    void onRichPayoffInjected(ResolveResult result);
}
