/*
 * Defines a single constant, FAILURE_REASON, whose getKey returns the fixed key string set in its
 * constructor.
 */
package beacon.data;

import org.jetbrains.annotations.NotNull;

public enum FailureReason {
        FAILURE_REASON;

        @NotNull
        private final String key;

        FailureReason() {
            this.key = "key.failure_reason";
        }

        public final String getKey() {
            return this.key;
        }

}
