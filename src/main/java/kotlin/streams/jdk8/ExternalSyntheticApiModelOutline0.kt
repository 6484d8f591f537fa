/*
 * Wraps three JDK calls as static overloads of m: a ClassValue lookup, a StringJoiner constructor
 * and a new, still-incomplete CompletableFuture.
 */
package kotlin.streams.jdk8

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture

class `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m(o: ClassValue<*>, c: Class<*>): Any? {
            return o.get(c)
        }

        @JvmStatic
        fun m(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
            return StringJoiner(delimiter, prefix, suffix)
        }

        @JvmStatic
        fun m(): CompletableFuture<Any> {
            // The future is not completed here, so whoever receives it must complete it.
            return CompletableFuture<Any>()
        }

        // Intentionally empty.
        @JvmStatic
        fun m_2() {}
    }
}
