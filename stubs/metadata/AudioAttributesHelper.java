// Stand-in for an emoji-font loader's metadata repository that only unreachable library fragments use.
package metadata;

public class AudioAttributesHelper {}
