/*
 * Fluent builder that sets info and properties on one Contents; each setter returns the builder so
 * calls can be chained.
 */
package com.apple.its.asset.lsr.json;

public class Builders {

    public static class ContentsBuilder {

        private final Contents contents = new Contents();

        public ContentsBuilder info(Info info) {
            contents.info = info;
            return this;
        }

        public ContentsBuilder properties(Properties properties) {
            contents.properties = properties;
            return this;
        }

        /**
         * Returns the same instance, not a copy, so later setter calls still change a Contents
         * already built.
         */
        public Contents build() {
            return contents;
        }
    }
}
