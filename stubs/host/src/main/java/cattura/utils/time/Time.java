// Stand-in for the capture agent: time values.
package cattura.utils.time;

import lombok.Data;

public final class Time {

    public static final class VO {

        @Data
        public static class Timestamp {
            private final long                  _millis;

            public long                         toMillis() {
                return _millis;
            }
        }
    }
}
