// Stand-in for a media library's audio attributes that only unreachable library fragments use.
package media;

public class AudioSource {
    public Attributes getAttributes() {
        return new Attributes();
    }

    public static class Attributes {
        public Object audioAttributes;
    }
}
