// Stand-in for the Kotlin standard library's per-thread random slot that only unreachable library fragments use.
package app.random;

public class RandomThreadLocal extends ThreadLocal<Object> {}
