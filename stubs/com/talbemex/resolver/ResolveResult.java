/*
 * Stand-in for the resolver library's ResolveResult: the payload and the payoff it resolved to.
 */
package com.talbemex.resolver;

import com.talbemex.reader.Payload;

public class ResolveResult {

    public static class StandardPayoff {
        private final String mContent;
        private final String mActionToken;

        public StandardPayoff(String content, String actionToken) {
            mContent = content;
            mActionToken = actionToken;
        }

        public String getContent() {
            return mContent;
        }

        public String getActionToken() {
            return mActionToken;
        }
    }

    public static class RichPayoff {
        private final String mDescription;
        private final String mTemplate;

        public RichPayoff(String description, String template) {
            mDescription = description;
            mTemplate = template;
        }

        public String getDescription() {
            return mDescription;
        }

        /** The template page, as HTML. */
        public String getTemplate() {
            return mTemplate;
        }
    }

    private final Payload mPayload;
    private final StandardPayoff mStandardPayoff;
    private final RichPayoff mRichPayoff;

    public ResolveResult(Payload payload, StandardPayoff standardPayoff, RichPayoff richPayoff) {
        mPayload = payload;
        mStandardPayoff = standardPayoff;
        mRichPayoff = richPayoff;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public StandardPayoff getStandardPayoff() {
        return mStandardPayoff;
    }

    public RichPayoff getRichPayoff() {
        return mRichPayoff;
    }
}
