// Stand-in for the Kotlin standard library's default random that only unreachable library fragments use.
package app.random;

public class DefaultRandom {}
